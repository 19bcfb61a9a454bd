package io.apis.ai.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Placement math for a popup, as a [PopupPositionProvider]: anchor its left edge
 * to the anchor's left edge (clamped to the window) and open it *above* the
 * anchor by [gapPx]. If there's not enough headroom above — the anchor sits near
 * the screen top — it flips to open *below* instead.
 *
 * [anchorRect] is the anchor's bounds in window coordinates, or `null` before it
 * has been laid out, in which case the popup is placed at the origin.
 */
class AboveAnchorPopupPositionProvider(
    private val anchorRect: Rect?,
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val anchor = anchorRect ?: return IntOffset.Zero
        val left = anchor.left.roundToInt()
        val top = anchor.top.roundToInt()
        val width = anchor.width.roundToInt()
        val height = anchor.height.roundToInt()
        val menuWidth = popupContentSize.width
        val menuHeight = popupContentSize.height
        // Example: window 1080 wide, popup 300 gives x in 0..780, so an anchor at 900 lands at
        // 780. The max(0, …) keeps the range valid when the popup is wider than the window,
        // pinning it to 0.
        val x = left.coerceIn(0, max(0, windowSize.width - menuWidth))
        // Example: anchor top 500, gap 8, popup height 200 gives yAbove 292; a negative result
        // means the popup would be cut off at the top.
        val yAbove = top - gapPx - menuHeight
        // Not enough headroom above the anchor: open below it instead.
        val y = if (yAbove >= 0) {
            // The below position is only clamped at the bottom edge, so a tall popup can end up
            // overlapping the anchor.
            yAbove
        } else {
            (top + height + gapPx).coerceAtMost(max(0, windowSize.height - menuHeight))
        }
        return IntOffset(x, y)
    }
}
