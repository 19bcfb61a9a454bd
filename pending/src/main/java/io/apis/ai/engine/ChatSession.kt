package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ModelToolProfile
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.TaskList
import io.apis.ai.model.toolProfileForModels
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/**
 * Owns everything one chat needs: the conversation, its protocol history, the
 * observable UI state, the single running generation, persistence.
 */
class ChatSession(
    initialConversation: Conversation,
    private val getSettings: () -> AppSettings,
    private val getActiveProvider: () -> ProviderConfig,
    private val getModelsWithoutTools: (String) -> Set<String> = { emptySet() },
    private val getModelsWithVision: (String) -> Set<String> = { emptySet() },
    private val mcpManager: McpManager = McpManager(),
    private val localTools: LocalFolderTools = LocalFolderTools { emptyList() },
    private val shellTools: SecureShellTools = SecureShellTools { emptyList() },
    private val scriptTools: ScriptTools = ScriptTools({ emptyList() }),
    private val onConversationChanged: () -> Unit = {},
    providerFactory: ((ProviderConfig) -> LLMProvider)? = null,
    private val getSkills: () -> List<Skill> = { emptyList() },
    private val getRules: () -> List<Rule> = { emptyList() },
) {
    // A SupervisorJob means one failed child coroutine does not cancel the scope or its other
    // children. Dispatchers.Default keeps this work off the main thread.
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val saveMutex = Mutex()
    private var shellHintTurn = -1

    var conversation by mutableStateOf(initialConversation)
        private set
    val id get() = conversation.id

    // With no factory given, the second call leaves providerFactory out, so ChatEngine's own
    // default for it applies.
    private val engine = if (providerFactory != null)
        // ::chatProvider is passed as a function reference, so the engine asks for the provider on
        // each call instead of keeping one captured at construction.
        ChatEngine(getSettings, ::chatProvider, mcpManager, localTools, shellTools, providerFactory = providerFactory, scriptTools = scriptTools, getSkills = getSkills, isMainChat = true, getModelsWithVision = getModelsWithVision)
    else
        ChatEngine(getSettings, ::chatProvider, mcpManager, localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills, isMainChat = true, getModelsWithVision = getModelsWithVision)

    // Generation state this session publishes.
    var liveMessage by mutableStateOf<LiveMessageState?>(null)
        private set
    var isGenerating by mutableStateOf(false)
        private set
    var compressionPending by mutableStateOf(false)
        private set
    var compressionSummary by mutableStateOf<String?>(null)
        private set
    var statusText by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var approvalRequest by mutableStateOf<ApprovalRequest?>(null)
        private set
    var questionRequest by mutableStateOf<QuestionRequest?>(null)
        private set
    var rateLimitRemaining by mutableStateOf<Long?>(null)
        private set
    /** Consecutive retries of the current API call. */
    var rateLimitAttempt by mutableStateOf(0)
        private set
    var contextPercentage by mutableStateOf<Int?>(null)
        private set

    // The mutable task list this chat works through.
    var taskList by mutableStateOf(TaskList(chatId = id))
        private set
    // Plan tasks, seeded from [initialConversation].
    var planTasks by mutableStateOf(initialConversation.planTasks)
        private set
    // Throttle for open-task reminders.
    private var todoReminderTracker = OpenTasksReminderTracker(0)
    // Whether the fallback open-task reminder was already sent this run.
    private var todoReminderFallbackSentThisRun = false
    // Number of task-enforcement attempts made.
    private var taskEnforcementAttempts = 0
    // Tool-failure reminder state (see [ToolFailureReminderTracker]).
    private var toolFailureTracker = ToolFailureReminderTracker()

    private var generationJob: Job? = null

    // Protocol history sent to the model; mirrors conversation.messages plus the
    // current system message.
    internal val history = mutableListOf<ProtocolMessage>()
    // Estimated token count of [history]; set by a full recount on load.
    private var estimatedTokens = 0L
    private var lastKnownUsage = 0L
    // Set once a compression failure has been reported.
    private var compressionFailureNotified = false

    // Last turn's tool-output-budget stage.
    private var lastToolBudgetStage = ToolBudgetStage.FULL


    // Trigger state for the current chat turn.
    private val turnTriggerPaths = mutableListOf<String>()
    // Because this is a set, a repeated signature is stored only once.
    private val injectedTriggerSigs = mutableSetOf<String>()
    private var turnTriggerText = ""

    // AGENTS.md files already loaded for this chat.
    private val loadedAgentsFiles = mutableSetOf<String>()
    // Consecutive auto-compressions that produced no real summary.
    private var consecutiveEmptyCompressions = 0
    // Resolved model id for the current chat, if known.
    private var effectiveModelId: String? = null

    // Order matters: the system prompt goes in first so it sits at index 0, ahead of the rebuilt
    // messages. The token estimate runs only after both adds, so it covers the system prompt as
    // well.
    init {
        history.add(ProtocolMessage.System(composedSystemPrompt()))
        history.addAll(buildProtocolFrom(initialConversation.messages))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

    /** Resolve the tool profile for this chat's current provider/model, or null
     *  when none applies. */
    private fun chatToolProfile(): ModelToolProfile? {
        // The provider is read once, so provider.id and provider.model come from the same config.
        val provider = chatProvider()
        // Both the configured model and the resolved model id are passed. effectiveModelId may be
        // null, and the list then holds a null entry.
        return toolProfileForModels(getSettings(), provider.id, listOf(provider.model, effectiveModelId))
    }

    /** Whether [group] is usable for this chat. With no profile, all groups are on. */
    private fun toolGroupEnabled(group: ModelToolGroup): Boolean =
        chatToolProfile()?.isToolGroupEnabled(group) ?: true
}
