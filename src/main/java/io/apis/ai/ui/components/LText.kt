/*
 * Records a run of text in one AWT font together with its laid-out box.
 */
package io.apis.ai.ui.components

import java.awt.Font

internal class LText(
    val text: String,
    val font: Font,
    override val w: Double,
    override val h: Double,
    override val b: Double,
) : Laid
