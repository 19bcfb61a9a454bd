package io.apis.ai.ui.components

/**
 * A base with an optional superscript and subscript, each placed at its own offsets from the
 * box's top-left corner.
 */
internal class LScript(
    val base: Laid,
    val baseY: Double,
    val sup: Laid?,
    val supX: Double,
    val supY: Double,
    val sub: Laid?,
    val subX: Double,
    val subY: Double,
    override val w: Double,
    override val h: Double,
    override val b: Double,
) : Laid
