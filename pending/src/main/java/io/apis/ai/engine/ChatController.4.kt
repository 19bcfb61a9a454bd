package io.apis.ai.engine

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.llm.createProvider
import io.apis.ai.llm.modelSupportsVision
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.newConversation
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.RunStore
import io.apis.ai.storage.SettingsStore
import io.apis.ai.storage.ToolResultStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part of the ChatController class: the per-conversation controls,
// creating, loading and deleting conversations, and applying updated settings.
// Members used here but declared in other parts of the class:
//   var settings: AppSettings (private set)
//   private var mcpConnecting: Boolean
//   private suspend fun refreshMcpStatus()
//   val conversations: List<Conversation>
//   var workflowRuns: Map<String, WorkflowRunState> (private set)
//   var currentConversationId: String? (private set)
//   private fun setPendingRewindDraft(draft: RewindDraft?)
//   val currentSession: ChatSession?
//   val currentConversation: Conversation?
//   private fun setDiffPreviewPath(path: String?)
//   val runningConversationIds: Set<String>
//   fun activeProvider(): ProviderConfig
//   fun chatProvider(): ProviderConfig
//   fun refreshModels()
//   private fun createSession(conv: Conversation): ChatSession
//   private fun refreshConversations()
/**
 * Steuert ALLE Sessions. Verwaltet laufende Generationen über die [sessions]-Map (conversationId → [ChatSession]).
 */
class ChatController(
    private val mcpManager: McpManager,
    private val scope: CoroutineScope,
    private val sessions: SnapshotStateMap<String, ChatSession>,
    /**
     * App-wide cache for provider model listings (see [ModelListCache]).
     */
    private val modelCache: ModelListCache,
    /**
     * Cache der Modelle mit bestätigter Vision-Fähigkeit, pro Provider-ID (Zeitstempel, Modell-IDs).
     * Wird ausgewertet, bevor die Fähigkeit per Modellname bestimmt wird.
     */
    private val modelsWithVisionCache: MutableMap<String, Pair<Long, Set<String>>>,
) {

    // ===== CONVERSATION MANAGEMENT ===========================================

    /**
     * Switches the active chat's provider / model. Overrides the global active-provider for this
     * conversation only.
     */
    fun setConversationProvider(providerId: String, model: String) {
        // Without an active session nothing is changed, but refreshModels still runs.
        currentSession?.setConversationProvider(providerId, model)
        refreshModels()
    }

    /**
     * Aktueller Reasoning-/Thinking-Toggle für den aktiven Chat. Ohne aktive Session gilt die
     * Einstellung des Chat-Providers ([ProviderConfig.thinkingEnabled]).
     */
    fun chatThinking(): Boolean = currentSession?.chatThinking() ?: chatProvider().thinkingEnabled
    fun setConversationThinking(enabled: Boolean) {
        currentSession?.setConversationThinking(enabled)
    }

    /** Effektiver Shell-Sandbox-Status für den aktiven Chat (Per-Chat-Override, Fallback: globaler Default). */
    fun chatShellSandboxEnabled(): Boolean = currentSession?.effectiveShellSandboxEnabled() ?: settings.shellSandboxEnabled
    fun setConversationShellSandbox(enabled: Boolean?) {
        currentSession?.setConversationShellSandbox(enabled)
    }

    /** Effektiver Status der open_tasks-Reminder-Forcierung (Per-Chat-Override, Fallback: globaler Default). */
    fun chatOpenTasksReminderEnabled(): Boolean = currentSession?.effectiveOpenTasksReminderEnabled() ?: settings.openTasksReminderEnabled
    fun setConversationOpenTasksReminder(enabled: Boolean?) {
        currentSession?.setConversationOpenTasksReminder(enabled)
    }

    /** Per-Chat-Plan-Mode (siehe [Conversation.planMode]). */
    fun chatPlanMode(): Boolean = currentSession?.chatPlanMode() ?: (currentConversation?.planMode ?: false)
    fun setConversationPlanMode(enabled: Boolean) {
        currentSession?.setConversationPlanMode(enabled)
    }

    /**
     * True wenn das für den Text-Chat konfigurierte Modell Reasoning / Thinking unterstützt
     * (siehe [createProvider]).
     */
    fun currentModelSupportsThinking(): Boolean = createProvider(chatProvider()).supportsThinking()

    /**
     * True wenn das aktuell für den Chat konfigurierte Modell Bilder erkennen kann. Liegen für den
     * Provider bestätigte Vision-Modelle im Cache, entscheidet dieser; sonst der Namens-Check.
     */
    fun currentModelSupportsVision(): Boolean {
        val provider = chatProvider()
        // With no model name configured, neither the cache nor the name check is consulted.
        if (provider.model.isBlank()) return false
        val probed = modelsWithVisionCache[provider.id]?.second
        // A non-empty probed set is authoritative: a model missing from it counts as having no
        // vision, even if its name would pass the name check. A missing or empty entry falls back
        // to the name check. The cache timestamp is not examined here.
        return if (!probed.isNullOrEmpty()) {
            provider.model in probed
        } else {
            modelSupportsVision(provider)
        }
    }

    /**
     * Anzahl offener Tasks im aktiven Chat. 0, wenn keine Session aktiv ist.
     */
    fun openTaskCount(): Int = currentSession?.openTaskCount() ?: 0

    /**
     * Erzeugt einen neuen Chat mit dem aktiven Provider und wechselt sofort in ihn.
     */
    fun newConversation() {
        // Uses the global active provider, not the per-chat provider of the current conversation.
        val conv = newConversation(settings.activeProviderId, activeProvider().model)
        val session = createSession(conv)
        // The session is registered before its id becomes current.
        sessions[conv.id] = session
        currentConversationId = conv.id
        setPendingRewindDraft(null)
        refreshConversations()
        refreshModels()
    }

    /**
     * Erzeugt einen neuen Learning-Chat und wechselt sofort in ihn.
     */
    fun newLearningConversation() {
        val conv = newConversation(settings.activeProviderId, activeProvider().model, ConversationType.LEARNING)
        val session = createSession(conv)
        sessions[conv.id] = session
        currentConversationId = conv.id
        setPendingRewindDraft(null)
        refreshConversations()
        refreshModels()
    }

    /**
     * Stellt sicher, dass der aktive Chat den gewünschten Konversationstyp hat. Wenn schon
     * eine gleiche-getypte Konversation existiert, wird sie geladen; sonst wird eine neue
     * angelegt.
     */
    fun ensureActiveConversationOfType(type: ConversationType) {
        // WORKFLOW-Konversationen werden hier weder angelegt noch geladen.
        if (type == ConversationType.WORKFLOW) return

        val current = currentConversation
        // Also no-op when the current chat already has this type. With no current conversation the
        // check fails and the search continues.
        if (current?.type == type) return
        // Suche in den bereits geladenen Sessions.
        val existing = sessions.values.firstOrNull { it.conversation.type == type }
        if (existing != null) {
            loadConversation(existing.id)
            return
        }
        // Then in the conversation list.
        val onDisk = conversations.firstOrNull { it.type == type }
        if (onDisk != null) {
            loadConversation(onDisk.id)
            return
        }
        // Nichts vorhanden → neue Konversation erzeugen.
        if (type == ConversationType.LEARNING) {
            newLearningConversation()
        } else {
            newConversation()
        }
    }

    fun loadConversation(id: String) {
        // The diff preview is cleared even if the load below fails.
        setDiffPreviewPath(null)
        val existing = sessions[id]
        if (existing != null) {
            // A session already in memory is reused as is and is not reloaded from
            // ConversationStore.
            currentConversationId = id; setPendingRewindDraft(null); refreshModels()
            return
        }
        // For an unknown id or a failed load, return without changing the current conversation.
        val loaded = ConversationStore.load(id) ?: return
        val session = createSession(loaded)
        sessions[id] = session
        currentConversationId = id; setPendingRewindDraft(null)
        refreshModels()
    }

    fun deleteConversation(id: String) {
        // Both guards return before any state is touched, so a refused delete leaves the session,
        // runs and stored files intact.
        if (id in runningConversationIds) {
            log.warn("Conversation {} wird gerade generiert – Löschen abgelehnt", id); return
        }
        val runForConversation = workflowRuns.values.firstOrNull { it.conversationId == id }
        if (runForConversation != null && runForConversation.status == WorkflowRunStatus.RUNNING) {
            log.warn("Conversation {} gehört zu einem laufenden Workflow-Run – Löschen abgelehnt", id); return
        }
        // The session is shut down before it leaves the map. An id with no live session only gets
        // its stored data removed.
        sessions[id]?.shutdown()
        sessions.remove(id)
        // Clears the current id so the deleted chat is no longer treated as active.
        if (currentConversationId == id) currentConversationId = null
        // Mit der Konversation werden alle an sie gebundenen Run-Records entfernt.
        val ownedRunIds = workflowRuns.values
            .filter { it.conversationId == id }
            .map { it.runId }
        if (ownedRunIds.isNotEmpty()) {
            // Removes the map entries whose keys are these run ids, then deletes each stored run
            // record.
            workflowRuns = workflowRuns - ownedRunIds.toSet()
            ownedRunIds.forEach { RunStore.delete(it) }
        }
        ConversationStore.delete(id)
        ToolResultStore.deleteConversation(id)
        refreshConversations()
    }

    /**
     * Swaps in new settings: persists them, invalidates the cached model list of every provider
     * which was removed, re-applies the local-inference idle-stop timeout, refreshes all live
     * session system prompts, and reconnects MCP servers asynchronously.
     */
    fun updateSettings(newSettings: AppSettings) {
        // Capture the old provider ids before settings is replaced. Example: old {a, b, c} and new
        // {b, c, d} gives removedIds {a}, so only a's model list is invalidated and d's is left as
        // it is.
        val oldProvidersById = settings.providers.associateBy { it.id }
        val oldProviders = oldProvidersById.keys
        settings = newSettings
        SettingsStore.save(newSettings)
        // Provider, die in newSettings nicht mehr vorkommen: gecachte Modellliste verwerfen.
        val newProviderIds = newSettings.providers.map { it.id }
        val removedIds = oldProviders.minus(newProviderIds.toSet())
        removedIds.forEach { modelCache.invalidate(it) }
        // Idle-Stop-Zeit des lokalen llama.cpp-Servers aus den Settings übernehmen.
        newSettings.providers.firstOrNull { it.isLlamaProvider() }?.let {
            LocalLlamaServer.idleStopMinutes = it.llamaServerIdleStopMinutes
        }
        // Runs after the new settings have been assigned to settings.
        sessions.values.forEach { it.updateSystemPrompt() }
        // The reconnect runs asynchronously, so updateSettings returns before MCP servers are
        // connected. The finally block clears mcpConnecting even if connectAll throws or the
        // coroutine is cancelled. In that case refreshMcpStatus is skipped.
        scope.launch {
            mcpConnecting = true
            try {
                mcpManager.connectAll(newSettings.mcpServers)
                refreshMcpStatus()
            } finally {
                mcpConnecting = false
            }
        }
    }
}
