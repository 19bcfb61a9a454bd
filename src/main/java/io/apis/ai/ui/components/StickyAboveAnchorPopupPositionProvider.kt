/*
 * Delegates the first placement to AboveAnchorPopupPositionProvider, stores the resulting offset
 * and returns it from every later calculatePosition call.
 */
package io.apis.ai.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions the popup above the anchor and freezes the computed position after the first calculation,
 * so later calculations return the same position.
 */
internal class StickyAboveAnchorPopupPositionProvider(
    private val anchorRect: Rect?,
    private val gapPx: Int
): PopupPositionProvider {
    /**
     * Stays null until the first calculatePosition call and is never reset, so one instance keeps
     * a single position for its lifetime.
     */
    private var cached: IntOffset? = null
    val lastPosition: IntOffset? get() = cached

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // On later calls, new anchor bounds, window size or popup size are ignored.
        cached?.let { return it }

        val provider = AboveAnchorPopupPositionProvider(
            anchorRect = anchorRect,
            gapPx = gapPx
        )

        return provider.calculatePosition(
            anchorBounds = anchorBounds,
            windowSize = windowSize,
            layoutDirection = layoutDirection,
            popupContentSize = popupContentSize
        ).also { cached = it }
    }
}
