package io.apis.ai.engine

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.apis.ai.diff.SessionDiff
import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.llm.createProvider
import io.apis.ai.mcp.McpManager
import io.apis.ai.mcp.McpServerStatus
import io.apis.ai.model.Conversation
import io.apis.ai.model.CustomScript
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.speech.SpeechController
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.RunStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools

class ChatController {
    private val mcpManager: McpManager
    private val localTools: LocalFolderTools
    private val shellTools: SecureShellTools
    private val scriptTools: ScriptTools
    private val workflowRunner: WorkflowRunner
    private val workflowScheduler: WorkflowScheduler
    private val speech: SpeechController
    private val sessions: SnapshotStateMap<String, ChatSession>
    private val modelCache: ModelListCache

    // Je Provider: Zeitpunkt der Ermittlung + Modellnamen
    private val modelsWithoutToolsCache: MutableMap<String, Pair<Long, Set<String>>>
    private val modelsWithVisionCache: MutableMap<String, Pair<Long, Set<String>>>

    /**
     * Lädt die Modellliste eines Providers. Die Listen ohne Tool-Unterstützung bzw. mit
     * Vision gelten 5 Minuten; `force` umgeht alle Caches.
     */
    private suspend fun loadModels(provider: ProviderConfig = chatProvider(), force: Boolean = false) {
        // The id is captured once so that the loading flag is set and cleared for the same
        // provider, even if the chat provider changes while loading.
        val targetProviderId = chatProvider().id
        if (!modelCache.needsLoad(provider.id, force)) {
            log.debug("Modellliste Cache-Hit (provider={}, modelle={})", provider.name, modelCache.models(provider.id).size)
            return // Cache-Treffer: kein Netz-Roundtrip
        }
        // Läuft für diesen Provider schon ein Ladevorgang, keinen zweiten starten
        if (!force && provider.id in loadingProviders) {
            log.debug("Modellliste: Ladevorgang für '{}' läuft bereits – übersprungen", provider.name)
            return
        }
        log.info("Modellliste Cache-Miss – wird geladen (provider={}, force={})", provider.name, force)
        // Dropping both entries makes the age checks below always refetch on a forced load.
        if (force) {
            modelsWithoutToolsCache.remove(provider.id)
            modelsWithVisionCache.remove(provider.id)
        }
        if (provider.id == targetProviderId) modelsLoading = true

        // Concurrent non-forced calls for this provider return early while it is in this set; the
        // finally block removes it again, even after a failure.
        loadingProviders = loadingProviders + provider.id
        try {
            val client = createProvider(provider)
            modelCache.getOrLoad(provider.id, force, modelSource(provider)) { client.listModels() }
            // 5 * 60_000 ms is 5 minutes: an entry fetched at t=0 is refetched on a call at
            // t=300000 or later.
            if (modelsWithoutToolsCache[provider.id] == null ||
                System.currentTimeMillis() - modelsWithoutToolsCache[provider.id]!!.first >= 5 * 60_000
            ) {
                modelsWithoutToolsCache[provider.id] = System.currentTimeMillis() to client.modelsWithoutTools()
            }
            if (modelsWithVisionCache[provider.id] == null ||
                System.currentTimeMillis() - modelsWithVisionCache[provider.id]!!.first >= 5 * 60_000
            ) {
                modelsWithVisionCache[provider.id] = System.currentTimeMillis() to client.modelsWithVision()
            }
            detectAndPersistContext(provider)
        } catch (e: Exception) {
            log.warn("Modellliste nicht ladbar (provider={}): {}", provider.name, e.message)
        } finally {
            loadingProviders = loadingProviders - provider.id
            if (provider.id == targetProviderId) modelsLoading = false
        }
    }

    /** Stoppt Planer, Sessions, Workflows, MCP-Server, lokalen Llama-Server und Sprachserver. */
    suspend fun shutdown() {
        // If any step throws, the later ones are skipped, because nothing here catches exceptions.
        workflowScheduler.stop()
        sessions.values.forEach { it.shutdown() }
        workflowRunner.shutdown()
        mcpManager.closeAll()
        LocalLlamaServer.stop()
        speech.server.stop()
    }

    /** Erzeugt die Chat-Session für eine Konversation. */
    private fun createSession(conv: Conversation): ChatSession = ChatSession(
        conversation = conv,
        settings = { settings },
        activeProvider = { activeProvider() },
        modelsWithoutToolsLookup = { providerId -> modelsWithoutToolsFor(providerId) },
        modelsWithVisionLookup = { providerId -> modelsWithVisionFor(providerId) },
        mcpManager = mcpManager,
        localTools = localTools,
        shellTools = shellTools,
        scriptTools = scriptTools,
        refreshConversations = { refreshConversations() },
        skillsProvider = { skills },
        rulesProvider = { rules },
    )

    private fun refreshConversations() {
        conversations = ConversationStore.list()
    }

    /** Anzeige eines fehlgeschlagenen MCP-Servers: Name und Fehlermeldung. */
    private fun mcpErrorLabel(status: McpServerStatus): CharSequence =
        "${status.config.name} (${status.errorMessage ?: "unbekannter Fehler"})"

    private fun scriptById(id: String): CustomScript? = scripts.firstOrNull { it.id == id }

    /** Erkannter Sprachtext wird als Chat-Nachricht gesendet. */
    private fun onSpeechText(text: String) {
        sendMessage(text)
    }

    private fun onWorkflowRunFinished(state: WorkflowRunState) {
        // A run with the same runId replaces the earlier state.
        workflowRuns = workflowRuns + (state.runId to state)
        // Gespeichert wird nur ein Lauf ohne laufenden Denk-Text
        if (state.liveThinking.isBlank()) {
            RunStore.save(state.copy(liveThinking = ""))
        }
        notifyScheduledRunFinished(state)
    }

    /** Zwischengespeicherter Session-Diff samt den Eingaben, aus denen er berechnet wurde. */
    private data class SessionDiffCache(
        val messages: List<StoredMessage>,
        val liveSize: Int,
        val liveFinished: Int,
        val value: SessionDiff,
    )
}
