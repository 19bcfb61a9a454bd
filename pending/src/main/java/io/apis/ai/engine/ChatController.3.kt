package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.apis.ai.diff.DiffToolCall
import io.apis.ai.diff.FileChangeHunk
import io.apis.ai.diff.FileDiffDetailCollector
import io.apis.ai.diff.SessionDiff
import io.apis.ai.diff.SessionDiffCollector
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.Conversation
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.RuleStore
import io.apis.ai.storage.RunStore
import io.apis.ai.storage.ScriptStore
import io.apis.ai.storage.SkillStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.util.EdtMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatController(
    private val mcpManager: McpManager,
    private val scope: CoroutineScope,
    private val workflowRunner: WorkflowRunner,
    private val workflowScheduler: WorkflowScheduler,
    private val sessions: SnapshotStateMap<String, ChatSession>,
) {
    var diffPreviewPath: String? by androidx.compose.runtime.mutableStateOf(null as String?)
        private set

    /** Cache, um die komplette Session-Diff-Berechnung nicht bei jedem Recompose erneut
     *  ausführen zu müssen. Key ist (Konversations-Messages, Anzahl Tool-Calls, Anzahl Tool-Results).
     *  Wird ungültig, sobald der Chat nachrückt. */
    private var sessionDiffCache: SessionDiffCache? = null

    /** Session-Diff über alle Datei-Änderungen der aktuellen Chat-Session — berechnet aus
     *  den gespeicherten Nachrichten und evtl. noch nicht persistierten Tool-Results im Live-State. */
    fun getSessionDiff(): SessionDiff {
        val conv = currentConversation
        val persisted = conv?.messages ?: emptyList()
        val live = liveMessage?.toolCalls
        val liveCount = live?.size ?: 0
        val liveResults = live?.count { it.result != null } ?: 0
        val cached = sessionDiffCache
        // The cache hit needs the same list instance by reference, so any newly built message list
        // misses. Live progress is tracked only by the number of tool calls and how many of them
        // have a result.
        if (cached != null && cached.messages === persisted && cached.liveSize == liveCount && cached.liveFinished == liveResults) {
            return cached.value
        }
        val calls = (live ?: emptyList()).map { t ->
            DiffToolCall(
                id = t.id,
                name = t.name,
                argumentsJson = t.argumentsJson,
                isFinished = t.result != null,
                isError = t.isError,
                resultText = t.result,
            )
        }
        val result = SessionDiffCollector.collect(persisted, calls)
        sessionDiffCache = SessionDiffCache(persisted, liveCount, liveResults, result)
        return result
    }

    fun openDiffPreview(path: String) {
        log.debug("Diff-Overlay geöffnet: {}", path)
        diffPreviewPath = path
    }

    fun closeDiffPreview() {
        val closing = diffPreviewPath
        if (closing != null) {
            log.debug("Diff-Overlay geschlossen: {}", closing)
        }
        diffPreviewPath = null
    }

    /** Diff-Hunks für die angegebene Datei, aus Persist + Live. */
    fun fileDiff(path: String): List<FileChangeHunk> {
        val persisted = currentConversation?.messages ?: emptyList()
        // This is the same mapping as in getSessionDiff, but it is not cached.
        val calls = (liveMessage?.toolCalls ?: emptyList()).map { t ->
            DiffToolCall(
                id = t.id,
                name = t.name,
                argumentsJson = t.argumentsJson,
                isFinished = t.result != null,
                isError = t.isError,
                resultText = t.result,
            )
        }
        return FileDiffDetailCollector.collect(persisted, calls, path)
    }

    /** IDs aller Konversationen, für die aktuell noch Tokens gestreamt werden. */
    val runningConversationIds: Set<String> get() = sessions.values.filter { it.isGenerating() }.map { it.id }.toSet()

    /**
     * A null id always gives false.
     */
    fun isWorkflowRunRunning(conversationId: String?): Boolean =
        conversationId != null && workflowRuns.values.any { it.conversationId == conversationId && it.status == WorkflowRunStatus.RUNNING }

    fun init() {
        EdtMonitor.start()
        conversations = ConversationStore.list()
        workflows = WorkflowStore.list()
        scripts = ScriptStore.list()
        skills = SkillStore.list()
        rules = RuleStore.list()
        // Runs still RUNNING or PENDING from an earlier process are marked CANCELLED on load. An
        // existing finishedAt is kept, otherwise it is set to now. These changes are not saved
        // here.
        workflowRuns = RunStore.list().associateBy { it.runId }.mapValues { (_, run) ->
            if (run.status == WorkflowRunStatus.RUNNING || run.status == WorkflowRunStatus.PENDING)
                run.copy(status = WorkflowRunStatus.CANCELLED, finishedAt = run.finishedAt ?: System.currentTimeMillis())
            else run
        }
        // The map is replaced, not mutated, so observers of workflowRuns see a new value. Only
        // finished states are written to RunStore, while running and pending states stay in
        // memory.
        workflowRunner.onRunStateChanged = { run ->
            workflowRuns = workflowRuns + (run.runId to run)
            if (run.status != WorkflowRunStatus.RUNNING && run.status != WorkflowRunStatus.PENDING)
                RunStore.save(run)
        }
        workflowScheduler.start { nowMillis, catchUpPass -> handleScheduledWorkflows(nowMillis, catchUpPass) }
        scope.launch {
            mcpConnecting = true
            // The finally block clears mcpConnecting even when connectAll throws. In that case
            // refreshMcpStatus is skipped.
            try { mcpManager.connectAll(settings.mcpServers); refreshMcpStatus() } finally { mcpConnecting = false }
        }
        // Opens the first stored conversation, or creates a new one when the list is empty.
        val last = conversations.firstOrNull()
        if (last != null) loadConversation(last.id) else newConversation()
        scope.launch { refreshCurrentAndLlamaModels() }
        // The update check runs 1200 ms after startup.
        if (settings.checkForUpdatesOnStartup) scope.launch { delay(1200); checkForUpdates() }
    }

    /**
     * The provider is the one matching activeProviderId, else the first configured one, else a
     * built-in local default. This never fails, even with no providers.
     */
    fun activeProvider(): ProviderConfig =
        settings.providers.firstOrNull { it.id == settings.activeProviderId }
            ?: settings.providers.firstOrNull()
            ?: ProviderConfig("ollama", "Ollama", ProviderKind.OPENAI_COMPATIBLE, "http://localhost:11434/v1")

    /** Provider used by the currently visible chat/conversation. Falls back to the active provider. */
    fun chatProvider(): ProviderConfig = currentSession?.chatProvider() ?: activeProvider()

}
