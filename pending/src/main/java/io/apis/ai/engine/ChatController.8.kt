package io.apis.ai.engine

import io.apis.ai.model.ProviderConfig
import io.apis.ai.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatController(
        private val scope: CoroutineScope,
    ) {

    // ── Kontextfenster-Erkennung ──────────────────────────────────────────────

    /** Löst Kontextfenster-Erkennung im Hintergrund aus und speichert den Wert. */
    fun autoDetectContextWindow(providerId: String) {
        scope.launch {
            // An unknown id ends the job without any effect.
            val provider = settings.providers.find { it.id == providerId } ?: return@launch
            detectAndPersistContext(provider, force = true)
        }
    }

    private val contextWindowCache = mutableMapOf<String, Int>()

    private suspend fun detectAndPersistContext(provider: ProviderConfig, force: Boolean = false) {
        // The model is part of the key, so switching a provider's model triggers detection again.
        val cacheKey = "${provider.id}:${provider.model}"
        if (!force && contextWindowCache.containsKey(cacheKey)) return
        // Nur erkennen wenn konkretes Modell bekannt, oder lokaler Provider
        if (provider.model.isBlank() && !provider.isLocalProvider()) return
        val detected = try {
            io.apis.ai.llm.createProvider(provider).detectContextWindow()
        } catch (e: Exception) {
            log.debug("Kontextgröße für '{}' nicht ermittelbar: {}", provider.name, e.message)
            null
        }
        // A failed detection is cached as -1, so later non-forced calls skip this provider and
        // model until the cache is cleared or force is set.
        contextWindowCache[cacheKey] = detected ?: -1
        // Settings are saved only for a positive value that differs from the stored one, so
        // detecting an unchanged size writes nothing.
        if (detected != null && detected > 0 && detected != provider.contextWindow) {
            settings = settings.copy(providers = settings.providers.map {
                if (it.id == provider.id) it.copy(contextWindow = detected) else it
            })
            SettingsStore.save(settings)
            log.info("Kontextgröße für '{}' auto-erkannt: {} Tokens", provider.name, detected)
        }
    }

    /** Löscht den Kontextgrößen-Cache. */
    fun clearContextCache() = contextWindowCache.clear()

    /** Ermittelt die Kontextgröße des Providers; null, wenn unbekannt oder nicht positiv. */
    suspend fun detectContextWindow(provider: ProviderConfig): Int? =
        try {
            io.apis.ai.llm.createProvider(provider).detectContextWindow()
        } catch (e: Exception) {
            log.debug("Kontextgröße für '{}' nicht ermittelbar: {}", provider.name, e.message)
            null
        }?.takeIf { it > 0 }

    // ── Modellliste ───────────────────────────────────────────────────────────

    private suspend fun refreshCurrentAndLlamaModels() {
        val primary  = chatProvider()
        val llama    = settings.providers.firstOrNull { it.isLlamaProvider() }
        // If the chat provider is also the llama provider, distinctBy keeps its models from
        // loading twice.
        val toFetch  = listOfNotNull(primary, llama).distinctBy { it.id }
        toFetch.forEach { pc -> loadModels(pc) }
    }

    private fun modelSource(provider: ProviderConfig): String =
        if (provider.isLlamaProvider()) "llama" else provider.kind.name.lowercase()
}
