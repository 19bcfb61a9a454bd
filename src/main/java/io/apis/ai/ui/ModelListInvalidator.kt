package io.apis.ai.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import io.apis.ai.engine.ChatController
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ProviderConfig

/**
 * Invalidates the cached model list for every provider whose
 * model-listing config differs between the controller's persisted
 * settings and the `currentDraft` snapshot, compared at dispose time.
 */
class ModelListInvalidator(
    private val controller: ChatController,
    private val currentDraft: State<AppSettings>
) : DisposableEffectResult {
    override fun dispose() {
        // The persisted settings, keyed by provider id, are the "before" side of the comparison.
        val snapshot = controller.settings.providers.associateBy { it.id }
        // A provider that exists only in the draft has no persisted entry and is skipped.
        currentDraft.value.providers.forEach { p ->
            val before = snapshot[p.id] ?: return@forEach
            if (modelListConfigChanged(before, p)) controller.invalidateModelsFor(p.id)
        }
    }
}

/**
 * Whether the change from [before] to [after] touches what the provider's model list is loaded
 * from: the API, its address and key, or the listed models and model folders.
 */
internal fun modelListConfigChanged(before: ProviderConfig, after: ProviderConfig): Boolean =
    before.kind != after.kind || before.baseUrl != after.baseUrl || before.apiKey != after.apiKey ||
        before.manualModels != after.manualModels || before.manualFolders != after.manualFolders
