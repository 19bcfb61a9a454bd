package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import io.apis.ai.engine.ChatController
import io.apis.ai.model.ProviderConfig

/**
 * Asks the controller for the provider's real context window and, if one is
 * reported, stores it in the provider config. Only the token budget is
 * updated. A `null` result leaves the manual Slider value untouched.
 */
internal suspend fun runDetectContextWindow(
    controller: ChatController,
    provider: ProviderConfig,
    onUpdate: (ProviderConfig) -> Unit,
    detectingContext: MutableState<Boolean>
) {
    // The flag is raised before the suspending call so the busy state shows for the whole
    // detection.
    detectingContext.value = true
    val detected = controller.detectContextWindow(provider)
    detectingContext.value = false
    // A null result changes nothing; `copy` keeps every other provider field as it was.
    if (detected != null) onUpdate(provider.copy(contextWindow = detected))
}
