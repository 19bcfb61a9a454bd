package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import io.apis.ai.engine.ChatController
import kotlinx.coroutines.delay

/**
 * Polls whether the locally-managed llama-server is running, once a
 * second, until the calling coroutine is cancelled.
 */
internal suspend fun pollLlamaRunning(controller: ChatController, llamaRunning: MutableState<Boolean>) {
    while (true) {
        llamaRunning.value = controller.isLocalLlamaServerRunning()
        // The loop ends only through cancellation, which `delay` raises, so one check runs per
        // second.
        delay(1000)
    }
}
