package io.apis.ai.ui.components

/**
 * Children laid side by side on one baseline, each with its x offset from the row's left edge.
 */
internal class LRow(
    val items: List<Pair<Laid, Double>>,
    override val w: Double,
    override val h: Double,
    override val b: Double,
) : Laid
