package io.apis.ai.ui.components

/**
 * Numerator and denominator boxes stacked around a fraction bar, each with its placement offsets.
 */
internal class LFrac(
    val num: Laid,
    val numX: Double,
    val numY: Double,
    val den: Laid,
    val denX: Double,
    val denY: Double,
    val barX: Double,
    val barY: Double,
    val barW: Double,
    val barThickness: Double,
    override val w: Double,
    override val h: Double,
    override val b: Double,
) : Laid
