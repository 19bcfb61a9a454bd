package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.mcp.McpConnectionStatus
import io.apis.ai.mcp.McpManager
import io.apis.ai.mcp.McpServerStatus
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.CustomScript
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.Workflow
import io.apis.ai.speech.SpeechController
import io.apis.ai.storage.SettingsStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import io.apis.ai.update.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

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
            policy = { settings.shellSandboxPolicy },
            commands = { settings.shellSandboxCommands },
            timeoutSeconds = { settings.shellCommandTimeoutSeconds.toLong() },
            writeFolders = { settings.allowedFolders }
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
        SpeechController(getSettings = { settings }, onTranscript = { text -> handleSpeechText(text) })

    // --- Ergebnisse geplanter Workflow-Läufe ---
    /** Lauf-ID → Titel der geplanten Läufe. */
    private val scheduledRunTitles = ConcurrentHashMap<String, String>()

    /** Callback nach Abschluss eines geplanten Workflow-Laufs. */
    var onScheduledRunFinished: ((String, String, Boolean) -> Unit)? = null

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
        private set

    /** Laufzustände der Workflows je Lauf-ID. */
    var workflowRuns: Map<String, WorkflowRunState> by mutableStateOf(emptyMap())
        private set
    var activeWorkflowId: String? by mutableStateOf<String?>(null)
        private set
    var activeWorkflowRunId: String? by mutableStateOf<String?>(null)
        private set
    var pendingNodeInsert: String? by mutableStateOf<String?>(null)
        private set
    var currentConversationId: String? by mutableStateOf<String?>(null)
        private set
    var pendingRewindDraft: String? by mutableStateOf<String?>(null)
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
                mcpFailures.joinToString(", ") { it.config.name + if (it.error != null) " (${it.error})" else "" }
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
     * These maps are keyed by provider ID, and the set in each pair holds model IDs. LinkedHashMap
     * is not synchronized, so access must stay on one thread or be guarded.
     */
    private val modelsWithoutToolsCache: MutableMap<String, Pair<Long, Set<String>>> = LinkedHashMap()
    private val modelsWithVisionCache: MutableMap<String, Pair<Long, Set<String>>> = LinkedHashMap()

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

}
