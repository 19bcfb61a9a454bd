package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.apis.ai.diff.DiffToolCall
import io.apis.ai.diff.FileChangeHunk
import io.apis.ai.diff.FileDiffDetailCollector
import io.apis.ai.diff.SessionDiff
import io.apis.ai.diff.SessionDiffCollector
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.llm.createProvider
import io.apis.ai.llm.modelSupportsVision
import io.apis.ai.mcp.McpConnectionStatus
import io.apis.ai.mcp.McpManager
import io.apis.ai.mcp.McpServerStatus
import io.apis.ai.model.AppSettings
import io.apis.ai.model.BackgroundNotifications
import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.CustomScript
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.RewindDraft
import io.apis.ai.model.Rule
import io.apis.ai.model.ScriptRunState
import io.apis.ai.model.ScriptRunStatus
import io.apis.ai.model.Skill
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.TaskList
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.isContinuable
import io.apis.ai.model.newConversation
import io.apis.ai.model.newScript as createScript
import io.apis.ai.speech.SpeechController
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.RuleStore
import io.apis.ai.storage.RunStore
import io.apis.ai.storage.ScriptStore
import io.apis.ai.storage.SettingsStore
import io.apis.ai.storage.SkillStore
import io.apis.ai.storage.ToolResultStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import io.apis.ai.ui.ChatTab
import io.apis.ai.ui.TabKind
import io.apis.ai.ui.components.ArtifactExtractor
import io.apis.ai.update.UpdateChecker
import io.apis.ai.update.UpdateState
import io.apis.ai.util.EdtMonitor
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatController")

/**
 * 300_000 ms is five minutes.
 */
private const val capabilityCacheTtlMs = 300_000L

/**
 * Stored-conversation artifacts come first; live artifacts are appended after them.
 */
private fun collectArtifacts(messages: List<StoredMessage>, live: LiveMessageState?): List<ChatArtifact> {
    val result = ArtifactExtractor.extractFromConversation(messages).toMutableList()
    if (live != null) {
        for (tc in live.toolCalls) {
            val png = tc.chartPngBase64
            if (!png.isNullOrBlank()) {
                // Live images are keyed by the tool call id, and blank chart data is skipped.
                result += ChatArtifact.Image("img-live-${tc.id}", "Chart", png)
            }
        }
        // Live code blocks that repeat sources already written by tool calls are skipped.
        if (live.content.isNotBlank() && live.toolCalls.isEmpty()) {
            val liveBlocks = ArtifactExtractor.extractCodeBlocks(live.content, "live")
            val historicalSources = ArtifactExtractor.writtenSources(messages)
            result += ArtifactExtractor.withoutToolCallRepeats(liveBlocks, historicalSources)
        }
    }
    return result
}

// Rules and skills are ordered by name, case-insensitively.
private val ruleNameOrder = compareBy<Rule> { it.name.lowercase() }
/**
 * Names differing only in case compare as ties.
 */
private val skillNameOrder = compareBy<Skill> { it.name.lowercase() }

/**
 * Provider failures propagate to the caller.
 */
private suspend fun loadModels(llm: LLMProvider): List<String> = llm.listModels()

private suspend fun appendChunk(
    controller: ChatController,
    outputBuilder: StringBuilder,
    scriptId: String,
    state: ScriptRunState,
    chunk: String,
) {
    outputBuilder.append(chunk)
    // Each chunk republishes the full accumulated output, not just the new chunk.
    controller.scriptRuns += (scriptId to state.copy(output = outputBuilder.toString()))
}

/**
 * App-wide cache for provider model listings, keyed by provider id. An entry is reloaded once it is
 * older than [capabilityCacheTtlMs] or when a load is forced. Held in Compose state, so a model list
 * shown in the UI appears as soon as it is loaded.
 */
class ModelListCache {
    private val entries = mutableStateMapOf<String, CachedModels>()

    fun get(providerId: String): CachedModels? = entries[providerId]

    /** Cached model ids of the provider; empty when nothing is cached. */
    fun models(providerId: String): List<String> = entries[providerId]?.models ?: emptyList()

    fun needsLoad(providerId: String, force: Boolean = false): Boolean {
        val cached = entries[providerId] ?: return true
        return force || System.currentTimeMillis() - cached.loadedAt >= capabilityCacheTtlMs
    }

    /** Returns the cached list, or loads, stores and returns a fresh one. Loader failures propagate. */
    suspend fun getOrLoad(
        providerId: String,
        force: Boolean,
        source: String,
        loader: suspend () -> List<String>,
    ): List<String> {
        if (!needsLoad(providerId, force)) return models(providerId)
        val models = loader()
        entries[providerId] = CachedModels(models, System.currentTimeMillis(), source)
        return models
    }

    fun invalidate(providerId: String) {
        entries.remove(providerId)
    }
}

/**
 * Controller for the multi-conversation chat bot.
 * Steuert ALLE Sessions. Verwaltet laufende Generationen über die [sessions]-Map (conversationId → [ChatSession]).
 * Hält den UI-beobachtbaren Zustand des App-Layers und behandelt Nutzeraktionen.
 */
class ChatController(
    private val mcpManager: McpManager
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and every sibling,
     * including scheduled workflow runs. Dispatchers.Default keeps the work off the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Settings are loaded synchronously when the controller is constructed. Replacing the whole
     * object triggers recomposition.
     */
    var settings: AppSettings by mutableStateOf(SettingsStore.load())
        private set

    /** Laufzeit-Status aller MCP-Server. */
    var mcpServerStatuses: List<McpServerStatus> by mutableStateOf(emptyList())
        private set

    /** IDs der MCP-Server, die gerade neu verbunden werden. */
    var mcpReloadingServerIds: Set<String> by mutableStateOf(emptySet())
        private set

    /** IDs der MCP-Server, deren Autorisierung gerade läuft. */
    var mcpAuthorizingIds: Set<String> by mutableStateOf(emptySet())
        private set

    /** Letzte Fortschrittsmeldung der Autorisierung pro Server-ID. */
    var mcpAuthProgress: Map<String, String> by mutableStateOf(emptyMap())
        private set

    /** Läuft gerade noch der Verbindungsaufbau zu MCP-Servern? */
    var mcpConnecting: Boolean by mutableStateOf(false)
        private set

    /** Aktuell fehlgeschlagene MCP-Server (abgeleitet aus den Laufzeit-Status). */
    var mcpFailures: List<McpServerStatus> by mutableStateOf(emptyList())
        private set

    /** Hat der Benutzer den MCP-Warnhinweis weggeklickt? */
    var isMcpWarningDismissed: Boolean by mutableStateOf(false)
        private set

    /** Wurde ein Rendering-Fallback gemeldet? */
    var renderFallbackActive: Boolean by mutableStateOf(false)
        private set

    /** Pfad zum Absturzbericht, solange der Render-Safe-Mode gemeldet ist; sonst `null`. */
    var renderSafeModeReport: String? by mutableStateOf(null)
        private set

    /**
     * The tools take suppliers rather than values, so each call sees the current settings after
     * they are replaced, without rebuilding the tools.
     */
    private val localTools =
        LocalFolderTools { settings.allowedFolders }
    private val shellTools =
        SecureShellTools(
            policyMode = { settings.shellSandboxPolicy },
            policyCommands = { settings.shellSandboxCommands },
            commandTimeoutSeconds = { settings.shellCommandTimeoutSeconds.toLong() },
            allowedRootPaths = { settings.allowedFolders }
        )
    private val scriptRunner = ScriptRunner()
    private val scriptTools = ScriptTools({ scripts }, scriptRunner)

    /**
     * The lambdas here read their fields only when called. modelsWithoutToolsCache is declared
     * further down and is still unset while this constructor runs, so the runner must not call
     * that lookup during construction. A provider with no cache entry gets an empty set.
     */
    private val workflowRunner =
        WorkflowRunner(
            { settings },
            { activeProvider() },
            { providerId -> modelsWithoutToolsCache[providerId]?.second ?: emptySet() },
            mcpManager,
            localTools,
            shellTools,
            scriptTools,
            { id -> scripts.firstOrNull { it.id == id } },
            { skills },
            { rules }
        )

    private val workflowScheduler = WorkflowScheduler(scope)

    /** Sprach-Controller. */
    val speech =
        SpeechController(getSettings = { settings }, sendMessage = { text -> onSpeechText(text) })

    // --- Ergebnisse geplanter Workflow-Läufe ---
    /** Lauf-ID → Titel der geplanten Läufe. */
    private val scheduledRunTitles = ConcurrentHashMap<String, String>()

    /** Callback nach Abschluss eines geplanten Workflow-Laufs. */
    private var onScheduledRunFinished: ((title: String, message: String, error: Boolean) -> Unit)? = null

    /** Setzt den Callback nach Abschluss eines geplanten Workflow-Laufs (Titel, Text, Fehler). */
    fun setOnScheduledRunFinished(callback: ((title: String, message: String, error: Boolean) -> Unit)?) {
        onScheduledRunFinished = callback
    }

    /**
     * The snapshot-state map lets Compose observe sessions being added and removed by conversation
     * ID.
     */
    private val sessions = mutableStateMapOf<String, ChatSession>()
    var conversations by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var workflows by mutableStateOf<List<Workflow>>(emptyList())
        private set
    var scripts by mutableStateOf<List<CustomScript>>(emptyList())
        private set
    var skills by mutableStateOf<List<Skill>>(emptyList())
        private set
    var rules by mutableStateOf<List<Rule>>(emptyList())
        private set

    /** ID des aktiven Skripts (`null` = keines). */
    var activeScriptId: String? by mutableStateOf<String?>(null)
        private set

    /** Laufzustände der Skripte je Lauf-ID. */
    var scriptRuns: Map<String, ScriptRunState> by mutableStateOf(emptyMap())
        internal set

    /** Laufzustände der Workflows je Lauf-ID. */
    var workflowRuns: Map<String, WorkflowRunState> by mutableStateOf(emptyMap())
        private set
    var activeWorkflowId: String? by mutableStateOf<String?>(null)
        private set
    var activeWorkflowRunId: String? by mutableStateOf<String?>(null)
        private set
    var pendingNodeInsert: WorkflowNodeType? by mutableStateOf<WorkflowNodeType?>(null)
        private set
    var currentConversationId: String? by mutableStateOf<String?>(null)
        private set
    var pendingRewindDraft: RewindDraft? by mutableStateOf<RewindDraft?>(null)
        private set
    var rewindScrollToken: Int by mutableStateOf(0)
        private set

    /**
     * The count is recomputed on every read from the current statuses, so it never goes stale.
     */
    val connectedMcpServerCount: Int
        get() = mcpServerStatuses.count { it.status == McpConnectionStatus.CONNECTED }

    /** Aktualisiert die MCP-Status- und Fehlerliste aus dem Manager. */
    private suspend fun refreshMcpStatus() {
        mcpServerStatuses = mcpManager.serverStatuses()
        // Failures are derived from the status list assigned just above, so both lists always come
        // from the same snapshot.
        mcpFailures = mcpServerStatuses.filter { it.status == McpConnectionStatus.FAILED }
        // Ohne Fehler wird die Warnung beim nächsten Fehler wieder angezeigt.
        if (mcpFailures.isEmpty()) isMcpWarningDismissed = false
        // The warning is logged on every refresh while failures remain, even after the user
        // dismissed the banner.
        if (mcpFailures.isNotEmpty()) {
            log.warn(
                "MCP-Server ohne Verbindung: {}",
                mcpFailures.joinToString(", ") { it.config.name + if (it.errorMessage != null) " (${it.errorMessage})" else "" }
            )
        }
    }

    /**
     * The flag stays true until a refresh finds no failures, which resets it.
     */
    fun dismissMcpWarning() {
        isMcpWarningDismissed = true
    }

    /** Meldet, dass ein Rendering-Fallback aktiv ist. */
    fun notifyRenderFallback() { renderFallbackActive = true }

    /** Blendet den Rendering-Fallback-Hinweis aus. */
    fun dismissRenderFallback() { renderFallbackActive = false }

    /** Meldet den Render-Safe-Mode mit dem Pfad zum Absturzbericht. */
    fun notifyRenderSafeMode(reportPath: String) { renderSafeModeReport = reportPath }

    /** Blendet den Safe-Mode-Hinweis aus. */
    fun dismissRenderSafeMode() { renderSafeModeReport = null }

    /** Versucht erneut, alle fehlgeschlagenen Server zu verbinden. */
    fun retryFailedMcpServers() {
        // This iterates the list held at call time. If a reload replaces mcpFailures, the loop
        // still finishes over the original entries.
        mcpFailures.forEach { reloadMcpServer(it.config.id) }
    }

    private val modelCache = ModelListCache()
    var modelsLoading: Boolean by mutableStateOf(false)
        private set
    var loadingProviders: Set<String> by mutableStateOf(emptySet())
        private set

    /** Aktueller App-Update-Status. */
    var updateState: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    /** Hat der Benutzer den Update-Hinweis ausgeblendet? */
    var isUpdateDismissed: Boolean by mutableStateOf(false)
        private set
    private var updateJob: Job? = null

    /**
     * These maps are keyed by provider ID, and the set in each pair holds model IDs. They are
     * concurrent maps, so loads on different threads may read and write them at the same time.
     */
    private val modelsWithoutToolsCache: MutableMap<String, Pair<Long, Set<String>>> = ConcurrentHashMap()
    private val modelsWithVisionCache: MutableMap<String, Pair<Long, Set<String>>> = ConcurrentHashMap()

    // Änderungsvorschau
    private var sessionDiffCache: SessionDiffCache? = null

    /** Dateipfad, dessen Vorschau gerade geöffnet ist. */
    var diffPreviewPath: String? by mutableStateOf(null)
        private set

    /** ID des fortgesetzten Laufs. */
    private var continuedRunId: String? = null

    /** Konversation des fortgesetzten Laufs. */
    private var continuedConversationId: String? = null

    /** Konversation, zu der nach der Fortsetzung zurückgekehrt wird. */
    private var continuationReturnConversationId: String? = null

    private val contextWindowCache: MutableMap<String, Int> = LinkedHashMap()


    fun requestNodeInsert(type: WorkflowNodeType) {
        pendingNodeInsert = type
    }

    /**
     * mutableStateOf compares values structurally by default, so the same node type requested
     * twice in a row only notifies observers if the request was cleared in between.
     */
    fun consumeNodeInsert() {
        pendingNodeInsert = null
    }

    fun checkForUpdates(force: Boolean = false) {
        // A second non-forced call while a check is running is dropped, so only one check runs at
        // a time.
        if (updateState is UpdateState.Checking && !force) return
        // Cancelling the earlier job on a forced check stops a stale result from landing after the
        // new one and overwriting it.
        updateJob?.cancel()
        updateState = UpdateState.Checking
        updateJob = scope.launch {
            val state = UpdateChecker.checkForUpdates(currentVersion = "0.1.45")
            updateState = state
            // The dismissed flag is reset only when an update is found, so a failed or up-to-date
            // result leaves the user's earlier dismissal in place.
            if (state is UpdateState.UpdateAvailable) {
                isUpdateDismissed = false
            }
        }
    }

    fun dismissUpdate() {
        isUpdateDismissed = true
    }

    /** Get available models for the current provider */
    fun getAvailableModels(): List<String> = modelsForProvider(chatProvider().id)

    /** Get available models for a specific provider */
    fun modelsForProvider(providerId: String): List<String> = modelCache.models(providerId)

    /** Check if models are loading for a specific provider */
    fun isModelsLoadingFor(providerId: String): Boolean = providerId in loadingProviders || (modelsLoading && providerId == chatProvider().id)

    /** Get models that don't support tool calling */
    fun modelsWithoutToolsFor(providerId: String): Set<String> {
        // A provider with no entry yields an empty set, so no model is treated as lacking tool
        // support.
        return modelsWithoutToolsCache[providerId]?.second ?: emptySet()
    }

    /** Get models that support vision input. */
    fun modelsWithVisionFor(providerId: String): Set<String> {
        return modelsWithVisionCache[providerId]?.second ?: emptySet()
    }

    /** Get the current active session */
    val currentSession: ChatSession?
        get() {
            // The id is read once so the null check and the map lookup see the same value; an id with
            // no session gives null.
            val conversationId = currentConversationId
            return conversationId?.let { sessions[it] }
        }

    /** Get the current conversation */
    val currentConversation: Conversation? get() = currentSession?.conversation

    /** Get chat conversations */
    val chatConversations: List<Conversation> get() = conversations.filter { it.type == ConversationType.CHAT }

    /** Get workflow conversations */
    val workflowConversations: List<Conversation> get() = conversations.filter { it.type == ConversationType.WORKFLOW }

    /** Get learning mode conversations */
    val learningConversations: List<Conversation> get() = conversations.filter { it.type == ConversationType.LEARNING }

    /** Get the live message state for current session */
    val liveMessage: LiveMessageState? get() = currentSession?.liveMessage

    /** Check if the current session is generating */
    val isGenerating: Boolean get() = currentSession?.isGenerating ?: false

    /** Check if compression is pending */
    val compressionPending: Boolean get() = currentSession?.compressionPending ?: false

    /** Get compression summary */
    val compressionSummary: String? get() = currentSession?.compressionSummary

    /** Get status text */
    val statusText: String? get() = currentSession?.statusText

    /** Get error */
    val error: String? get() = currentSession?.error

    /** Get pending approval request */
    val approvalRequest: ApprovalRequest? get() = currentSession?.approvalRequest

    /** Get pending follow-up question request */
    val questionRequest: QuestionRequest? get() = currentSession?.questionRequest

    /** Get rate limit remaining */
    val rateLimitRemaining: Long? get() = currentSession?.rateLimitRemaining

    val rateLimitAttempt: Int get() = currentSession?.rateLimitAttempt ?: 0

    /** Get context percentage */
    val contextPercentage: Int? get() = currentSession?.contextPercentage

    /** Get current task list */
    val taskList: TaskList get() = currentSession?.taskList ?: TaskList()

    /** Get current plan list */
    val planList: TaskList get() = currentSession?.planList ?: TaskList()

    /** Get artifacts for the current conversation, including the in-flight message. */
    val currentArtifacts: List<ChatArtifact>
        // With no current conversation the stored message list is empty and only the live message
        // can contribute artifacts.
        get() = collectArtifacts(currentConversation?.messages.orEmpty(), liveMessage)

    /** Session-Diff über alle Datei-Änderungen der aktuellen Chat-Session — berechnet aus
     *  den gespeicherten Nachrichten und evtl. noch nicht persistierten Tool-Results im Live-State. */
    val sessionDiff: SessionDiff
        get() {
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
                    finished = t.result != null,
                    failed = t.isError,
                    result = t.result,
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
                finished = t.result != null,
                failed = t.isError,
                result = t.result,
            )
        }
        return FileDiffDetailCollector.collect(persisted, calls, path)
    }

    /** IDs aller Konversationen, für die aktuell noch Tokens gestreamt werden. */
    val runningConversationIds: Set<String> get() = sessions.values.filter { it.isGenerating }.map { it.id }.toSet()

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
            if (run.status != WorkflowRunStatus.RUNNING && run.status != WorkflowRunStatus.PENDING) {
                RunStore.save(run)
                // The runner writes the run's chat itself; the list takes it in for the workflow history.
                refreshConversations()
            }
            notifyScheduledRunFinished(run)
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
        pendingRewindDraft = null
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
        pendingRewindDraft = null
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
        diffPreviewPath = null
        val existing = sessions[id]
        if (existing != null) {
            // A session already in memory is reused as is and is not reloaded from
            // ConversationStore.
            currentConversationId = id; pendingRewindDraft = null; refreshModels()
            return
        }
        // For an unknown id or a failed load, return without changing the current conversation.
        val loaded = ConversationStore.load(id) ?: return
        val session = createSession(loaded)
        sessions[id] = session
        currentConversationId = id; pendingRewindDraft = null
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
        newSettings.providers.firstOrNull { it.isLlamaProvider }?.let {
            LocalLlamaServer.setIdleStopMinutes(it.llamaServerIdleStopMinutes)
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

    fun reloadMcpServer(serverId: String) {
        // The id is marked before the coroutine starts, so a repeated request during a running
        // reconnect returns here.
        if (serverId in mcpReloadingServerIds) return
        val cfg = settings.mcpServers.find { it.id == serverId && it.enabled } ?: return
        mcpReloadingServerIds = mcpReloadingServerIds + serverId
        scope.launch {
            // The finally block refreshes the status and clears the reloading mark even if the
            // reconnect throws. Without it, the server would stay blocked from further reloads.
            try { mcpManager.reconnectServer(cfg) } finally {
                refreshMcpStatus()
                mcpReloadingServerIds = mcpReloadingServerIds - serverId
            }
        }
    }

    fun authorizeMcpServer(config: McpServerConfig) {
        if (config.id in mcpAuthorizingIds) return
        mcpAuthorizingIds = mcpAuthorizingIds + config.id
        mcpAuthProgress = mcpAuthProgress + (config.id to "Starte Anmeldung…")
        scope.launch {
            try {
                mcpManager.authorize(config) { phase ->
                    mcpAuthProgress = mcpAuthProgress + (config.id to phase)
                }
            } finally {
                // Progress and the authorizing mark are removed even when authorization fails. A
                // later attempt can then pass the guard.
                refreshMcpStatus()
                mcpAuthorizingIds = mcpAuthorizingIds - config.id
                mcpAuthProgress = mcpAuthProgress - config.id
            }
        }
    }

    // ================= Workflows =================

    fun setActiveWorkflow(id: String?) { activeWorkflowId = id; activeWorkflowRunId = null }
    fun setActiveWorkflowRun(runId: String?) { activeWorkflowRunId = runId }

    fun newWorkflow() {
        val wf = io.apis.ai.model.newWorkflow()
        workflows = listOf(wf) + workflows
        WorkflowStore.save(wf)
        activeWorkflowId = wf.id
        activeWorkflowRunId = null
    }

    /**
     * Dupliziert einen vorhandenen Workflow unter neuem Titel und liefert die neue Id.
     * Ein vorhandener Zeitplan wird deaktiviert übernommen.
     */
    fun duplicateWorkflow(sourceId: String, newTitle: String): String? {
        val src = workflows.find { it.id == sourceId } ?: return null
        val now = System.currentTimeMillis()
        // The schedule is copied disabled with lastRunAt reset, so the copy never fires alongside
        // its source. A blank title such as "  " falls back to the source title.
        val dup = src.copy(
            id = "wf-$now",
            title = newTitle.trim().ifEmpty { src.title },
            schedule = src.schedule?.copy(enabled = false),
            lastRunAt = null,
            createdAt = now,
            updatedAt = now,
        )
        workflows = listOf(dup) + workflows
        WorkflowStore.save(dup)
        log.info("Workflow '{}' als '{}' dupliziert", src.title, dup.title)
        return dup.id
    }

    fun loadWorkflows() { workflows = WorkflowStore.list() }

    /** Alle im Workflow-Editor wählbaren KI-Tools (lokal + Shell + Scripte + MCP). */
    fun getWorkflowToolNames(): List<String> {
        val names = localTools.definitions().map { it.name } +
            shellTools.definitions().map { it.name } +
            scriptTools.definitions().map { it.name } +
            mcpManager.allTools().map { it.name }
        // Zusätzliche, nicht aus dem KI-Tool-Katalog kommende Aktionen:
        val taskActions = listOf(
            "create_chart", "task_create", "task_toggle", "task_delete", "task_set_status",
        )
        // A tool name may come from several catalogs. distinct keeps one entry, and sorting gives
        // the editor a fixed order.
        return (names + taskActions).distinct()
            .sorted()
    }

    /** Id des MCP-Servers, der das Tool bereitstellt, oder `null`. */
    fun mcpServerIdOfTool(name: String): String? = mcpManager.serverIdOfTool(name)

    fun saveWorkflow(workflow: Workflow) {
        val updated = workflow.copy(updatedAt = System.currentTimeMillis())
        // Only an id already in the list is replaced. An unknown workflow is still saved to the
        // store but only appears after loadWorkflows.
        workflows = workflows.map { if (it.id == updated.id) updated else it }
        WorkflowStore.save(updated)
    }

    fun deleteWorkflow(id: String) {
        // Workflows mit laufendem Run werden nicht gelöscht.
        if (workflowRuns.values.any { it.workflowId == id && it.status == WorkflowRunStatus.RUNNING }) {
            log.warn("Workflow {} hat einen laufenden Run – Löschen abgelehnt", id)
            return
        }
        workflows = workflows.filter { it.id != id }
        WorkflowStore.delete(id)
        // The run selection belonged to the deleted workflow, so it is cleared too.
        if (activeWorkflowId == id) {
            activeWorkflowId = null; activeWorkflowRunId = null
        }
    }

    fun startWorkflow(workflowId: String, inputText: String) {
        val wf = workflows.firstOrNull { it.id == workflowId } ?: return
        val runId = workflowRunner.start(wf, inputText)
        saveWorkflow(wf.copy(lastRunAt = System.currentTimeMillis()))
        activeWorkflowRunId = runId
    }

    private fun startScheduledWorkflow(
        workflow: io.apis.ai.model.Workflow,
        schedule: io.apis.ai.model.WorkflowSchedule,
        nowMs: Long,
    ) {
        val runId = workflowRunner.start(workflow, schedule.inputText)
        // notifyScheduledRunFinished relies on this entry, so runs started without it never
        // notify.
        scheduledRunTitles[runId] = workflow.title
        log.info("Workflow '{}' per Zeitplan gestartet (run {})", workflow.title, runId)
        advanceScheduleNextRun(workflow.copy(lastRunAt = nowMs), schedule, nowMs)
    }

    /** Nächsten Lauf über den Cron-Ausdruck berechnen und speichern. */
    private fun advanceScheduleNextRun(
        workflow: io.apis.ai.model.Workflow,
        schedule: io.apis.ai.model.WorkflowSchedule,
        nowMs: Long,
    ) {
        val next = schedule.nextRunAfter(nowMs)
        // A null result means the cron expression could not be parsed.
        if (next == null) {
            // Ungültiger Cron: Zeitplan abschalten.
            log.warn(
                "Workflow '{}': ungültiger Cron-Ausdruck '{}' – Zeitplan deaktiviert",
                workflow.title, schedule.cronExpression,
            )
            // The schedule is disabled and nextRunMs is reset to 0 so it is no longer due.
            saveWorkflow(
                workflow.copy(schedule = schedule.copy(enabled = false, nextRunAt = 0)),
            )
        } else {
            saveWorkflow(
                workflow.copy(schedule = schedule.copy(nextRunAt = next)),
            )
        }
    }

    /** Fällige Schedules auslösen. [catchUpPass] = Nachhol-Durchlauf. */
    private suspend fun handleScheduledWorkflows(nowMs: Long, catchUpPass: Boolean) {
        val due = scheduledDueWorkflows(workflows, nowMs)
        if (due.isEmpty()) return
        for (workflow in due) {
            val schedule = workflow.schedule ?: continue
            // Ohne Catch-up verpasste Läufe nicht nachholen, nur den nächsten Termin setzen.
            if (catchUpPass && !schedule.catchUpMissed) {
                advanceScheduleNextRun(workflow, schedule, nowMs)
                continue
            }
            // Läuft noch ein Run dieses Workflows, nicht erneut starten.
            val stillRunning = workflowRuns.values.any {
                it.workflowId == workflow.id && it.status == WorkflowRunStatus.RUNNING
            }
            if (stillRunning) {
                continue
            }
            // A failing start is logged and the loop continues with the other workflows. Because
            // advancing happens after the start, a throwing start leaves the schedule due.
            try {
                startScheduledWorkflow(workflow, schedule, nowMs)
            } catch (e: Exception) {
                log.error("Geplanter Start von Workflow '{}' fehlgeschlagen", workflow.title, e)
            }
        }
    }

    /** Meldet das Ende eines geplanten Runs gemäß den Benachrichtigungs-Einstellungen. */
    private fun notifyScheduledRunFinished(runState: WorkflowRunState) {
        // Runs without a stored title were not started by a schedule and produce no notification.
        val title = scheduledRunTitles[runState.runId] ?: return
        val terminal = when (runState.status) {
            WorkflowRunStatus.DONE,
            WorkflowRunStatus.ERROR,
            WorkflowRunStatus.CANCELLED,
                 -> true

            else -> false
        }
        if (!terminal) return
        // The entry is removed on the first terminal status, so each run notifies at most once.
        scheduledRunTitles.remove(runState.runId)
        val mode = settings.backgroundNotifications
        if (mode == BackgroundNotifications.OFF) return
        val isError = runState.status == WorkflowRunStatus.ERROR
        // ERRORS_ONLY suppresses DONE and CANCELLED.
        if (mode == BackgroundNotifications.ERRORS_ONLY && !isError) return
        val notifTitle = when {
            isError -> "$title fehlgeschlagen"
            runState.status == WorkflowRunStatus.CANCELLED -> "$title abgebrochen"
            else -> "$title fertig"
        }
        val text = if (isError) {
            runState.errorMessage ?: "Der geplante Workflow ist fehlgeschlagen."
        } else {
            "Der geplante Workflow wurde ausgeführt."
        }
        onScheduledRunFinished?.invoke(notifTitle, text, isError)
    }

    fun cancelWorkflowRun(runId: String) {
        workflowRunner.cancel(runId)
    }

    /** Öffnet einen Workflow im Editor. */
    fun openWorkflow(id: String) = setActiveWorkflow(id)

    /** Zeigt die Detailansicht eines Runs oder blendet sie aus. */
    fun setWorkflowRunDetailVisible(runId: String, visible: Boolean) {
        if (visible) activeWorkflowRunId = runId
        else if (activeWorkflowRunId == runId) activeWorkflowRunId = null
    }

    /** Beim Verlassen der Run-Ansicht: das Fortsetzen-Binding des Runs lösen (der Run selbst läuft weiter). */
    fun stopWorkflow(runId: String) = exitWorkflowRunContinuation(runId)

    /** Offene Tabs (Chats und Workflow-Runs) in der Reihenfolge ihres Öffnens. */
    var openTabs: List<ChatTab> by mutableStateOf(emptyList())
        private set

    /** Öffnet (oder wählt) den Tab einer Konversation bzw. eines Workflow-Runs. */
    fun openConversationTab(
        conversationId: String,
        title: String,
        kind: TabKind = TabKind.CONVERSATION,
        workflowRunId: String? = null,
        workflowId: String? = null,
    ) {
        if (openTabs.none { it.conversationId == conversationId }) {
            openTabs = openTabs + ChatTab(conversationId, title, kind, workflowRunId, workflowId)
        }
        when (kind) {
            TabKind.CONVERSATION -> loadConversation(conversationId)
            TabKind.WORKFLOW_RUN -> activeWorkflowRunId = workflowRunId
        }
    }

    /** Schließt den Tab; die Konversation selbst bleibt erhalten, ist aber nicht mehr die aktuelle. */
    fun closeConversationTab(conversationId: String) {
        openTabs = openTabs.filterNot { it.conversationId == conversationId }
        if (currentConversationId == conversationId) currentConversationId = null
    }

    /** Workflow-Run in seinem Chat öffnen. */
    fun openWorkflowRunAsConversation(runId: String) {
        val run = workflowRuns[runId] ?: return
        val conversationId = run.conversationId ?: return
        // Als Chat geöffnet, gehört die Conversation nicht mehr der Run-Ansicht, die sie beim Verlassen sonst schließt.
        exitWorkflowRunContinuation(runId)
        loadConversation(conversationId)
    }

    /** Ob der Chat eines Workflow-Runs fortgesetzt werden kann. */
    fun canContinueWorkflowRun(runId: String): Boolean {
        val run = workflowRuns[runId] ?: return false
        // A run is not continuable while isWorkflowRunRunning reports its conversation as running.
        return run.isContinuable && !isWorkflowRunRunning(run.conversationId)
    }

    /** Chat auf die Workflow-Conversation umbinden; true, wenn sie danach geöffnet ist. */
    fun enterWorkflowRunContinuation(runId: String): Boolean {
        val run = workflowRuns[runId] ?: return false
        if (!canContinueWorkflowRun(runId)) {
            log.warn(
                "Fortsetzen von Workflow-Run {} abgelehnt (status={}, conversation={})",
                runId, run.status, run.conversationId,
            )
            return false
        }
        val convId = run.conversationId ?: return false
        // alreadyBound only suppresses the log line. The binding is still refreshed and the
        // conversation reloaded.
        val alreadyBound = continuedRunId == runId
        // Rückkehrpunkt merken, falls gerade eine andere Conversation offen ist.
        if (currentConversationId != convId) continuationReturnConversationId = currentConversationId
        continuedRunId = runId
        continuedConversationId = convId
        if (!alreadyBound) log.info("Workflow-Chat von Run {} wird fortgesetzt (Conversation {})", runId, convId)
        // Nicht generierende Session verwerfen, damit die Conversation frisch geladen wird.
        sessions[convId]?.takeIf { !it.isGenerating }?.let {
            it.shutdown()
            sessions.remove(convId)
            log.info("Veraltete Session der Workflow-Conversation {} verworfen", convId)
        }
        loadConversation(convId)
        // Reports whether loadConversation actually switched to the workflow conversation. Callers
        // must not assume the switch happened.
        return currentConversationId == convId
    }

    /** Fortsetzen-Binding lösen und zur vorher geöffneten Conversation zurückkehren. */
    fun exitWorkflowRunContinuation(runId: String) {
        // Calls for a run that is not the current binding are ignored, so a stale exit cannot
        // clear another run's binding.
        if (continuedRunId != runId) return
        val boundConvId = continuedConversationId
        val returnTo = continuationReturnConversationId
        // The binding is cleared whether or not the bound conversation is still shown.
        continuedRunId = null
        continuedConversationId = null
        continuationReturnConversationId = null
        // Navigates only if the bound conversation is still open. If the user already moved
        // elsewhere, the view is left alone.
        if (boundConvId != null && currentConversationId == boundConvId) {
            // The stored return target is used only if it still exists in conversations. A deleted
            // one falls through to no open conversation.
            val target = returnTo?.let { stored -> conversations.firstOrNull { it.id == stored } }
            if (target != null) {
                loadConversation(target.id)
            } else {
                // Keine Rückkehr-Conversation vorhanden.
                currentConversationId = null
            }
            log.info("Fortsetzen des Workflow-Chats von Run {} beendet", runId)
        }
    }

    // ─────── Custom Scripts ───────

    /** Aktives Script setzen (null = keins). */
    fun setActiveScript(id: String?) {
        activeScriptId = id
    }

    fun scriptById(id: String?): CustomScript? = scripts.firstOrNull { it.id == id }

    fun newScript() {
        val s = createScript()
        // New scripts go to the front of the list and become the active script.
        scripts = listOf(s) + scripts
        ScriptStore.save(s)
        activeScriptId = s.id
    }

    fun saveScript(script: CustomScript) {
        val stored = script.copy(updatedAt = System.currentTimeMillis())
        // A failed save leaves the list as it was, so the editor keeps its unsaved changes.
        if (!ScriptStore.save(stored)) return
        scripts = if (scripts.any { it.id == stored.id }) {
            scripts.map { if (it.id == stored.id) stored else it }
        } else {
            listOf(stored) + scripts
        }
    }

    fun deleteScript(id: String) {
        scripts = scripts.filterNot { it.id == id }
        ScriptStore.delete(id)
        scriptRuns = scriptRuns - id // Run-Zeile mit dem Script entfernen
        if (activeScriptId == id) activeScriptId = null
    }

    // ─────── Skills und Rules ───────

    fun saveSkill(skill: Skill) {
        // meta.id is forced to match skill.id, and updatedAt is stamped on the stored copy only.
        val stored = skill.copy(
            meta = skill.meta.copy(id = skill.id, updatedAt = System.currentTimeMillis()),
        )
        skills = if (skills.any { it.id == stored.id }) {
            skills.map { if (it.id == stored.id) stored else it }
        } else {
            (skills + stored).sortedWith(skillNameOrder)
        }
        SkillStore.save(stored)
        // Skill-Änderung → Prompts der Sessions neu bauen.
        refreshSessionPrompts()
    }

    fun deleteSkill(id: String) {
        skills = skills.filterNot { it.id == id }
        SkillStore.delete(id)
        // Gelöschten Skill aus den aktiven Skills der Sessions entfernen.
        for (session in sessions.values) {
            if (id in session.conversation.activeSkillIds) {
                session.setActiveSkills(session.conversation.activeSkillIds - id)
            }
        }
        refreshSessionPrompts()
    }

    fun saveRule(rule: Rule) {
        val stored = rule.copy(updatedAt = System.currentTimeMillis())
        rules = if (rules.any { it.id == stored.id }) {
            rules.map { if (it.id == stored.id) stored else it }
        } else {
            (rules + stored).sortedWith(ruleNameOrder)
        }
        RuleStore.save(stored)
        // Regel-Änderung → Prompts der Sessions neu bauen.
        refreshSessionPrompts()
    }

    fun deleteRule(id: String) {
        // The rule is removed from memory and from storage, then every session's system prompt is
        // rebuilt so the deleted rule drops out of open conversations.
        rules = rules.filter { it.id != id }
        RuleStore.delete(id)
        refreshSessionPrompts()
    }

    /** Schaltet einen Skill für die aktuelle Konversation an oder aus. */
    fun toggleActiveSkill(skillId: String) {
        currentSession?.toggleActiveSkill(skillId)
    }

    val activeSkillIds: List<String> get() = currentSession?.conversation?.activeSkillIds ?: emptyList()
    val activeSkills: List<Skill>
        get() {
            val ids = activeSkillIds.toSet()
            // The result follows the order of skills. Unknown ids are dropped.
            return skills.filter { it.id in ids }
        }
    /**
     * A skill counts only when it is both enabled and marked manual.
     */
    val manualSkills: List<Skill> get() = skills.filter { it.meta.enabled && it.meta.manual }

    /** Aktualisiert den System-Prompt aller Sessions. */
    private fun refreshSessionPrompts() = sessions.values.forEach { it.updateSystemPrompt() }

    /**
     * Führt ein benutzerdefiniertes Skript **manuell** aus und hält den Lauf
     * inkl. bash-Befehl und Ergebnis in [scriptRuns] fest.
     */
    fun runScript(scriptId: String, arguments: List<String>) {
        val script = scripts.find { it.id == scriptId } ?: return
        // Each argument is wrapped in single quotes, and every quote inside it becomes '\''
        // (close, escaped quote, reopen), so it's is recorded as 'it'\''s' and spaces or $ stay
        // literal in the displayed command.
        val command = "bash " + script.path +
            arguments.joinToString("") { " '" + it.replace("'", "'\\''") + "'" }
        val state = ScriptRunState(
            scriptId = scriptId,
            command = command,
        )
        // The run is recorded before the coroutine starts, so observers see it at once. Any
        // earlier run with the same scriptId is replaced.
        scriptRuns = scriptRuns + (scriptId to state)
        scope.launch {
            // Sammelt die Ausgabe live; result.output dient als Fallback, falls nichts ankam.
            val live = StringBuilder()
            val result = try {
                // Each increment is copied from the initial state, so the status stays unfinished
                // until the final entry is written.
                scriptRunner.run(script, arguments) { increment ->
                    appendChunk(this@ChatController, live, scriptId, state, increment)
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that stopping the scope is not recorded as a script
                // error.
                throw ce
            } catch (e: Exception) {
                ScriptRunner.Result("Fehler bei der Skript-Ausführung: ${e.message}", -1)
            }
            // Streamed output takes precedence. result.output is used only when nothing but
            // whitespace arrived.
            val output = live.toString().trim().ifBlank { result.output }
            // error carries the output only for failed runs and is null otherwise.
            val finished = state.copy(status = if (result.isError) ScriptRunStatus.ERROR else ScriptRunStatus.DONE,
                output = output, finishedAt = System.currentTimeMillis(), errorMessage = if (result.isError) output else null)
            scriptRuns = scriptRuns + (scriptId to finished)
            log.info("Skript '{}' manuell ausgeführt: exit={}", script.name, result.exitCode)
        }
    }

    /** Merkt/entmerkt [model] als Favorit und persistiert die Liste. Leere Werte werden ignoriert. */
    fun toggleFavoriteModel(model: String) {
        if (model.isBlank()) return
        val current = settings.favoriteModels
        // A model already in the list is removed, otherwise it is added.
        val next = if (model in current) current - model else current + model
        settings = settings.copy(favoriteModels = next)
        SettingsStore.save(settings)
    }

    fun sendMessage(
        text: String,
        attachments: List<FileAttachment> = emptyList(),
        images: List<ImageAttachment> = emptyList(),
        documents: List<DocumentAttachment> = emptyList(),
    ) {
        currentSession?.sendMessage(text, attachments, images, documents)
    }

    fun consumeRewindDraft() {
        pendingRewindDraft = null
    }

    /**
     * Setzt die aktuelle Konversation auf [messageId] zurück und übernimmt den zurückgegebenen Entwurf.
     */
    fun rewindToMessage(messageId: String) {
        val session = currentSession ?: return
        // A rewind is refused while a reply is being generated or while a workflow run uses this
        // conversation.
        if (session.isGenerating) {
            log.warn("Rewind abgelehnt: aktive Konversation generiert gerade")
            return
        }
        if (isWorkflowRunRunning(session.id)) {
            log.warn("Rewind abgelehnt: laufender Workflow-Run referenziert die Konversation {}", session.id)
            return
        }
        val draft = session.rewindToMessage(messageId) ?: return
        pendingRewindDraft = draft
        // The token changes on every successful rewind, so observers scroll again even when the
        // draft looks the same as before.
        rewindScrollToken += 1
    }

    fun renameCurrentConversation(title: String) {
        currentSession?.renameConversation(title)
    }

    fun interrupt() {
        currentSession?.interrupt()
    }

    fun dismissError() {
        currentSession?.dismissError()
    }

    fun approveApproval() {
        currentSession?.approveApproval()
    }

    fun rejectApproval() {
        currentSession?.rejectApproval()
    }

    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        currentSession?.submitQuestionAnswers(answers)
    }

    /** Antworten auf den offenen Fragen-Dialog senden. */
    fun answerQuestion(answers: List<QuestionAnswer>) = submitQuestionAnswers(answers)

    /** Fragen-Dialog überspringen: die übergebenen Antworten gehen ebenso an den Agenten zurück. */
    fun skipQuestion(answers: List<QuestionAnswer>) = submitQuestionAnswers(answers)

    fun refreshModels() {
        scope.launch { refreshCurrentAndLlamaModels() }
    }

    fun refreshModelsFor(provider: ProviderConfig, force: Boolean = false) {
        scope.launch { loadModels(provider, force) }
    }

    /**
     * Lädt die Modellliste des Chat-Providers erzwungen neu.
     */
    fun reloadModels() {
        val provider = chatProvider()
        log.info("Modellliste erzwungen neu geladen (provider={})", provider.name)
        scope.launch { loadModels(provider, force = true) }
    }

    /**
     * Invalidiert den Modell-Cache des [providerId] für den nächsten regulären Aufruf.
     */
    fun invalidateModelsFor(providerId: String) {
        // This only logs when an entry exists. Invalidation happens either way.
        if (modelCache.get(providerId) != null) {
            log.info("Modellliste-Cache invalidiert (provider={})", providerId)
        }
        modelCache.invalidate(providerId)
    }

    /** Ob der lokale llama.cpp-Server gerade läuft. */
    fun isLocalLlamaServerRunning(): Boolean = LocalLlamaServer.isRunning

    /** Beendet den lokalen llama.cpp-Server manuell. */
    fun stopLocalLlamaServer() {
        LocalLlamaServer.stopManually()
    }

    // ── Kontextfenster-Erkennung ──────────────────────────────────────────────

    /** Löst Kontextfenster-Erkennung im Hintergrund aus und speichert den Wert. */
    fun autoDetectContextWindow(providerId: String) {
        scope.launch {
            // An unknown id ends the job without any effect.
            val provider = settings.providers.find { it.id == providerId } ?: return@launch
            detectAndPersistContext(provider, force = true)
        }
    }

    private suspend fun detectAndPersistContext(provider: ProviderConfig, force: Boolean = false) {
        // The model is part of the key, so switching a provider's model triggers detection again.
        val cacheKey = "${provider.id}:${provider.model}"
        if (!force && contextWindowCache.containsKey(cacheKey)) return
        // Nur erkennen wenn konkretes Modell bekannt, oder lokaler Provider
        if (provider.model.isBlank() && !provider.isLocalProvider) return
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
        val llama    = settings.providers.firstOrNull { it.isLlamaProvider }
        // If the chat provider is also the llama provider, distinctBy keeps its models from
        // loading twice.
        val toFetch  = listOfNotNull(primary, llama).distinctBy { it.id }
        toFetch.forEach { pc -> loadModels(pc) }
    }

    private fun modelSource(provider: ProviderConfig): String =
        if (provider.isLlamaProvider) "llama" else provider.kind.name.lowercase()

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
            modelCache.getOrLoad(provider.id, force, modelSource(provider)) { loadModels(client) }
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
        speech.release()
        speech.server.stop()
    }

    /** Erzeugt die Chat-Session für eine Konversation. */
    private fun createSession(conv: Conversation): ChatSession = ChatSession(
        initialConversation = conv,
        getSettings = { settings },
        getActiveProvider = { activeProvider() },
        getModelsWithoutTools = { providerId -> modelsWithoutToolsFor(providerId) },
        getModelsWithVision = { providerId -> modelsWithVisionFor(providerId) },
        mcpManager = mcpManager,
        localTools = localTools,
        shellTools = shellTools,
        scriptTools = scriptTools,
        onConversationChanged = { refreshConversations() },
        getSkills = { skills },
        getRules = { rules },
    )

    private fun refreshConversations() {
        conversations = ConversationStore.list()
    }

    /** Anzeige eines fehlgeschlagenen MCP-Servers: Name und Fehlermeldung. */
    private fun mcpErrorLabel(status: McpServerStatus): CharSequence =
        "${status.config.name} (${status.errorMessage ?: "unbekannter Fehler"})"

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
