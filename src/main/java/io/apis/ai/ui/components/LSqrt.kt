/*
 * Records a laid-out square root: radical, body and optional index boxes with their offsets, the
 * overline geometry, and its own Laid box.
 */
package io.apis.ai.ui.components

internal class LSqrt(
    val radical: Laid,
    val radicalY: Double,
    val body: Laid,
    val bodyX: Double,
    val bodyY: Double,
    val overlineX: Double,
    val overlineY: Double,
    val overlineW: Double,
    val overlineThickness: Double,
    val index: Laid?,
    val indexX: Double,
    val indexY: Double,
    override val w: Double,
    override val h: Double,
    override val b: Double,
) : Laid
