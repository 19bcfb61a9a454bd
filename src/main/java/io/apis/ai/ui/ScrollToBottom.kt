/*
 * Suspending wrapper that animates the list to its bottom, so it must be called from a coroutine.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyListState

import io.apis.ai.ui.components.animateScrollToBottom

internal suspend fun scrollToBottom(listState: LazyListState) { listState.animateScrollToBottom() }
