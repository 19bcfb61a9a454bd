package io.apis.ai.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Anchors a popup above [fieldBounds] (window coordinates), flipping below when there is no room.
 */
internal class AboveTextFieldPopupPositionProvider(
    private val fieldBounds: Rect?,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val bounds = fieldBounds ?: return IntOffset.Zero
        val gapPx = 8 // 8px gap between field and popup
        // The coerceAtLeast(0) keeps the range valid when the popup is wider than the window.
        // Otherwise coerceIn would throw.
        val x = bounds.left.roundToInt().coerceIn(
            0,
            (windowSize.width - popupContentSize.width).coerceAtLeast(0),
        )
        // Example: field top 300, popup height 100 gives 300 - 8 - 100 = 192. A field top of 50
        // gives -58, which triggers the flip.
        val yAbove = bounds.top.roundToInt() - gapPx - popupContentSize.height
        val y = if (yAbove >= 0) {
            yAbove
        } else {
            // Flip: just below the field when there is no room above.
            bounds.top.roundToInt() + (bounds.bottom - bounds.top).roundToInt() + gapPx
        }
        return IntOffset(x, y)
    }
}
