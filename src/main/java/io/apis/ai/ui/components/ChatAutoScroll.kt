/*
 * Keeps a chat list pinned to its newest item until the user scrolls away from the bottom.
 * isAtBottom checks whether the last item's bottom edge sits within a tolerance of the viewport
 * end. The scroll helpers first bring the last item into view, then scroll by the gap left between
 * its bottom edge and the viewport end. rememberChatAutoFollow runs three effects that share one
 * autoFollow flag: one turns it on and jumps down when the key changes, one turns it off on upward
 * scrolls and back on at the bottom, and one re-pins the list when the flag or counts change. It
 * returns the flag to the caller.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Slack, so a last item ending up to 24 dp below the viewport end still counts as at bottom.
 */
private val BottomTolerance = 24.dp

fun LazyListState.isAtBottom(tolerancePx: Float = 0f): Boolean {
    val layout = layoutInfo
    // An empty list counts as at bottom, so following stays on until content arrives.
    if (layout.totalItemsCount == 0) return true

    val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return true
    // Any item after the last visible one means the view is above the end.
    if (lastVisible.index < layout.totalItemsCount - 1) return false

    val bottomEdge = lastVisible.offset + lastVisible.size
    // Example: offset 900 plus size 150 gives 1050; with viewport end 1000 and tolerance 60, this
    // is at bottom.
    return bottomEdge <= layout.viewportEndOffset + tolerancePx
}

suspend fun LazyListState.scrollToBottom() {
    scrollToBottomInternal(animated = false)
}

suspend fun LazyListState.animateScrollToBottom() {
    scrollToBottomInternal(animated = true)
}

private suspend fun LazyListState.scrollToBottomInternal(animated: Boolean) {
    if (layoutInfo.totalItemsCount == 0) return
    val target = layoutInfo.totalItemsCount - 1

    // Bring the last item into view first, then align its bottom edge with the viewport end.
    var targetItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == target }
    if (targetItem == null) {
        if (animated) {
            animateScrollToItem(target)
        } else {
            scrollToItem(target)
        }
        // scrollToItem puts the item at the viewport start; if it is still not laid out, nothing
        // more is done.
        targetItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == target } ?: return
    }

    // A tall item at offset 0 with size 1500 and viewport end 1000 gives 500 px still to scroll.
    val distance = (targetItem.offset + targetItem.size - layoutInfo.viewportEndOffset).toFloat()
    if (distance == 0f) return
    if (animated) {
        animateScrollBy(distance)
    } else {
        scrollBy(distance)
    }
}

@Composable
fun rememberChatAutoFollow(
    listState: LazyListState,
    itemCount: Int,
    contentVersion: Int,
    jumpToBottomKey: Any? = Unit
): Boolean {
    val bottomTolerancePx = with(LocalDensity.current) { BottomTolerance.toPx() }
    // Shared by all three effects and returned, so a write in one effect is seen by the others.
    var autoFollow by remember { mutableStateOf(true) }
    // The pinning effect below outlives recompositions, so it reads the latest counts through these.
    val currentItemCount by rememberUpdatedState(itemCount)
    val currentContentVersion by rememberUpdatedState(contentVersion)

    // Re-enable following and jump to the bottom once the list has content.
    LaunchedEffect(listState, jumpToBottomKey) {
        autoFollow = true
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it > 0 }
        listState.scrollToBottom()
    }

    // Stop following when the user scrolls up; resume when the bottom is reached again.
    LaunchedEffect(listState, bottomTolerancePx) {
        // Baseline for telling the direction of the next scroll change.
        var lastIndex = listState.firstVisibleItemIndex
        var lastOffset = listState.firstVisibleItemScrollOffset

        snapshotFlow {
            Triple(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                listState.isAtBottom(bottomTolerancePx)
            )
        }
            .distinctUntilChanged()
            .collect { (firstIndex, firstOffset, atBottom) ->
                val userScrolledUp = firstIndex < lastIndex ||
                    (firstIndex == lastIndex && firstOffset < lastOffset)

                // Being at the bottom is checked first, so it turns following back on even when
                // the last move was upward.
                when {
                    atBottom -> autoFollow = true
                    userScrolledUp -> autoFollow = false
                }

                lastIndex = firstIndex
                lastOffset = firstOffset
            }
    }

    // Keep the list pinned to the bottom while following and the user isn't scrolling.
    LaunchedEffect(listState) {
        snapshotFlow {
            // laidOutCount makes the pin run again once layout catches up with newly added items.
            AutoScrollSignal(
                autoFollow = autoFollow,
                itemCount = currentItemCount,
                contentVersion = currentContentVersion,
                laidOutCount = listState.layoutInfo.totalItemsCount
            )
        }.collect { state ->
            if (state.itemCount <= 0 || !state.autoFollow) return@collect
            // Skipped while a drag or animation is running, so pinning does not fight the user's
            // scroll.
            if (listState.isScrollInProgress) return@collect

            listState.scrollToBottom()
        }
    }

    return autoFollow
}
