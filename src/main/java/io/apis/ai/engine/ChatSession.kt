/*
 * Runs one chat conversation end to end: it keeps the persisted `Conversation` (Compose state the
 * UI observes) and, in parallel, the protocol `history` that is actually sent to the model, whose
 * first entry is always the composed system prompt. A send goes through `sendMessage`, which
 * launches `sendMessageJob`; that cancels any earlier run, repairs the history, calls
 * `appendUserMessage` and then `runGeneration`. `runGeneration` drives `runTurnInternal`, whose
 * loop trims media and old tool output, compresses when the budget demands it, fits the tool list,
 * streams one response through the engine and feeds the events into `handleStreamEvent`. It then
 * either finalizes the answer or executes the tool calls through `handleToolExecutionRaw` and
 * loops again. Token estimates, the task and plan trees, reminder trackers and trigger state are
 * shared across these steps, and every change to the conversation is written through
 * `saveConversation`, whose saves run in order under one mutex.
 */
package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.charts.ChartRenderer
import io.apis.ai.i18n.I18n
import io.apis.ai.llm.ApiHttpException
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.LlamaServerNotices
import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.llm.RateLimitException
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.llm.forRetryExhausted
import io.apis.ai.llm.sanitizeToolSequence
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.MediaReferences
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ModelToolProfile
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.RewindDraft
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.Task
import io.apis.ai.model.TaskList
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.countTotal
import io.apis.ai.model.ToolExecution
import io.apis.ai.model.effectiveOpenTasksReminderEnabled
import io.apis.ai.model.effectiveShellSandboxEnabled
import io.apis.ai.model.effectiveSystemPrompt
import io.apis.ai.model.newMessageId
import io.apis.ai.model.toolProfileForModels
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.ToolResultStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import io.apis.ai.util.ImageUtil
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory


private val log = LoggerFactory.getLogger("Apis.ChatSession")

/** Volles Tool-Ergebnis nur bis dieser Größe in die Historie - darüber Vorschau. */
private const val TOOL_RESULT_OFFLOAD_THRESHOLD = 16_000
private const val TOOL_RESULT_HEAD_CHARS = 4_000

/** Alte Tool-Ergebnisse kürzer als das bleiben ungeprünt. */
private const val PRUNE_MIN_TOOL_CHARS = 2_000


/**
 * Wie viel der JÜNGSTEN History (in Tokens) die Tool-Ergebnis-Kappung ausspart.
 */
private const val TOOL_RESULT_PROTECT_TOKENS = 8_000L

/** Der Shell-Hinweis erscheint höchstens alle so viele Turns. */
private const val SHELL_HINT_TURN_INTERVAL = 10

/** shell_exec-Kommandos, die eigentlich ein reines Lesen sind - eigene Tools sparen Rohausgabe. */
internal val SHELL_READ_COMMAND = Regex(
    """\b(cat|sed|grep|rg|ls|find|head|tail|wc|tree)\b""")

/** Standard-Tool-Ausstattung: genau Datei- und Shell-Werkzeuge. */
internal val BASIC_TOOL_GROUPS = setOf(ModelToolGroup.FILE, ModelToolGroup.SHELL)


private const val MAX_TOOL_IMAGES_PER_CALL = 4

private const val TOOL_IMAGES_NOT_SENT =
    "[Hint: the tool produced images, but the current model does not accept image input - " +
        "they were not sent. Use a vision-capable model to look at them.]"

/**
 * Hinweis im Tool-Ergebnis: zum Lesen und Suchen von Dateien die local_*-Tools
 * statt shell_exec nutzen - sie liefern Zeilennummern und sparen Tokens.
 */
private const val SHELL_TOOL_HINT =
    "[Hint: for reading and searching files prefer local_read_file (offset/limit, numbered=true), " +
        "local_grep (before/after context), local_list_dir and local_find_files - " +
        "they return line numbers and cost fewer tokens than shell output.]"

/** Maximal so viele Zusammenfassungsversuche bei Kontextüberlauf. */
private const val MAX_SUMMARY_ATTEMPTS = 2

/**
 * Maximal so viele durchsetzende Fortsetzungen pro Nutzerauftrag.
 */
private const val MAX_TASK_ENFORCEMENT_ATTEMPTS = 3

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
    // A `SupervisorJob` keeps a failing child, such as one background save or one generation, from
    // cancelling the other coroutines of this session. `shutdown` only cancels `generationJob`, so
    // saves that are already queued on this scope still run.
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // Serializes every `ConversationStore.save` for this chat. The background saves in
    // `saveConversation` and the blocking save in `rewindToMessage` both take it, so two writes
    // for the same conversation never interleave.
    private val saveMutex = Mutex()
    // Bumped when the stored conversation is replaced directly; saves queued before that are skipped.
    @Volatile private var saveEpoch = 0
    // Holds the user-turn count at which `maybeShellToolHint` last appended its hint. The value -1
    // means no hint has been shown in this session yet, so the first matching shell read always
    // gets one.
    private var shellHintTurn = -1

    // Each change replaces the whole value through `copy`, so Compose observers see a new instance
    // and recompose. The new value does not reach disk until `saveConversation` (or the direct
    // save in `rewindToMessage`) runs.
    var conversation by mutableStateOf(initialConversation)
        private set
    // Always read from the current `conversation`, so it follows a replaced conversation value.
    // Many log lines and the `ToolResultStore` keys use it.
    val id get() = conversation.id

    // Both branches build the same engine and differ only in whether a custom `providerFactory` is
    // passed on. The engine receives `::chatProvider` as a function rather than a value, so each
    // engine call sees the provider and model that are current at that moment, including changes
    // made through `setConversationProvider`.
    private val engine = if (providerFactory != null)
        ChatEngine(getSettings, ::chatProvider, mcpManager, localTools, shellTools, providerFactory = providerFactory, scriptTools = scriptTools, getSkills = getSkills, isMainChat = true, getModelsWithVision = getModelsWithVision)
    else
        ChatEngine(getSettings, ::chatProvider, mcpManager, localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills, isMainChat = true, getModelsWithVision = getModelsWithVision)

    // Generation state this session publishes.
    var liveMessage by mutableStateOf<LiveMessageState?>(null)
        private set
    // Set to true at the start of `runGeneration` and back to false by
    // `resetTransientGenerationState`. While it is true, `interrupt` acts and `rewindToMessage`
    // refuses to run.
    var isGenerating by mutableStateOf(false)
        private set
    // True only while `maybeCompress` waits for the summary. It is cleared on every exit path,
    // including a failure.
    var compressionPending by mutableStateOf(false)
        private set
    // Holds the summary text of the last successful compression so the UI can show it. It is
    // cleared when a new compression starts and on rewind.
    var compressionSummary by mutableStateOf<String?>(null)
        private set
    // Shows short progress text during generation, such as the tool being run or a rate-limit
    // wait. It is reset to null after the tool loop and by the transient reset.
    var statusText by mutableStateOf<String?>(null)
        private set
    // Shows the last failure as text: it is set from an exception in `runGeneration` or from a
    // streamed `ChatEvent.Error`. Only `dismissError` and `rewindToMessage` clear it; a new
    // generation leaves it in place.
    var error by mutableStateOf<String?>(null)
        private set
    // Non-null while a tool action waits for the user. `handleToolExecutionRaw` suspends on its
    // `deferred`, and `approveApproval` or `rejectApproval` completes it.
    var approvalRequest by mutableStateOf<ApprovalRequest?>(null)
        private set
    // Non-null while an `ask_questions` call waits for the user's answers. `submitQuestionAnswers`
    // completes the deferred, and the handler clears this value on success, on failure and on
    // cancellation.
    var questionRequest by mutableStateOf<QuestionRequest?>(null)
        private set
    // Seconds left in the current rate-limit wait. `withRateLimitRetry` counts it down once per
    // second and sets it back to null after each wait.
    var rateLimitRemaining by mutableStateOf<Long?>(null)
        private set
    /** Consecutive retries of the current API call. */
    var rateLimitAttempt by mutableStateOf(0)
        private set
    // Percentage of the context window filled, from 0 to 100, derived from `estimatedTokens`. It
    // is null when the provider reports no context window; see `updateContextPercentage`.
    var contextPercentage by mutableStateOf<Int?>(null)
        private set

    // The mutable task list this chat works through.
    var taskList by mutableStateOf(TaskList(id = id))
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
    private var toolFailureTracker = newToolFailureTracker()

    // The most recently launched generation. Each new `sendMessage` passes this job on so the new
    // run can cancel and join it, and `runGeneration` compares it with its own job to decide
    // whether it may reset the shared UI state.
    private var generationJob: Job? = null

    // Protocol history sent to the model; mirrors conversation.messages plus the
    // current system message.
    internal val history = mutableListOf<ProtocolMessage>()
    // Estimated token count of [history]; set by a full recount on load.
    private var estimatedTokens = 0L
    // The highest input-token count the provider has reported for the current shape of the
    // history. It is only ever raised with `max` during a turn, and it is reset to 0 after a
    // compression or a rewind, because the old figure then describes a longer history than the one
    // that will be sent.
    private var lastKnownUsage = 0L
    // Set once a compression failure has been reported.
    private var compressionFailureNotified = false

    // Last turn's tool-output-budget stage.
    private var lastToolBudgetStage = ToolBudgetStage.FULL


    // Trigger state for the current chat turn.
    private val turnTriggerPaths = mutableListOf<String>()
    // Stores the full text of every triggered context block already injected in the current turn,
    // used as its own signature. It is cleared at the start of each turn, so the same rules may be
    // injected again on the next user request.
    private val injectedTriggerSigs = mutableSetOf<String>()
    // The plain text of the last user message. It is matched against skill and rule triggers
    // together with `turnTriggerPaths`.
    private var turnTriggerText = ""

    // AGENTS.md files already loaded for this chat.
    private val loadedAgentsFiles = mutableSetOf<String>()
    // Consecutive auto-compressions that produced no real summary.
    private var consecutiveEmptyCompressions = 0
    // Resolved model id for the current chat, if known.
    private var effectiveModelId: String? = null

    // The system prompt has to go in first, because `updateSystemPrompt` and `maybeCompress`
    // assume that index 0 holds it. The stored messages follow, rebuilt by `buildProtocolFrom`,
    // and a full token recount then sets both the estimate and the UI percentage.
    init {
        history.add(ProtocolMessage.System(composedSystemPrompt()))
        history.addAll(buildProtocolFrom(initialConversation.messages))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

    /** Resolve the tool profile for this chat's current provider/model, or null
     *  when none applies. */
    private fun chatToolProfile(): ModelToolProfile? {
        // The configured model and the model id resolved from the provider are both offered for
        // matching. `effectiveModelId` is still null until `runTurnInternal` first queries it, so
        // before then only the configured model can select a profile.
        val provider = chatProvider()
        return toolProfileForModels(getSettings(), provider.id, listOf(provider.model, effectiveModelId))
    }

    /** Whether [group] is usable for this chat. With no profile, all groups are on. */
    private fun toolGroupEnabled(group: ModelToolGroup): Boolean =
        chatToolProfile()?.isToolGroupEnabled(group) ?: true

    /**
     * Reduziert die Tools stufenweise, bis sie in den Kontext passen: erst ohne MCP-Tools,
     * dann nur das Basis-Set, zuletzt eine leere Liste (der Aufruf geht dann ohne Tools raus).
     */
    private fun fitToolsToContext(
        tools: List<ToolDefinition>,
        planMode: Boolean,
        estimatedMessages: Long,
        usable: Long,
    ): Pair<List<ToolDefinition>, ToolBudgetStage> {
        // With no tools there is nothing to trim. With a usable budget of zero or less the window
        // is unknown, so the full list goes out unchanged and no notice follows.
        if (tools.isEmpty() || usable <= 0L) return tools to ToolBudgetStage.FULL

        // A candidate list fits when the message tokens plus the schema tokens of that list stay
        // within the usable input budget. Example: 20,000 message tokens plus 9,000 tool tokens
        // against 28,000 usable do not fit, so the next stage is tried.
        fun fits(candidate: List<ToolDefinition>): Boolean =
            estimatedMessages + estimateToolTokens(candidate) <= usable

        if (fits(tools)) return tools to ToolBudgetStage.FULL

        // 1. MCP-Server-Tools raus
        val withoutMcp = tools.filter { ModelToolGroup.ofTool(it.name) != null }
        // A tool whose name maps to no internal `ModelToolGroup` counts as an MCP tool. This stage
        // applies only if removing those tools actually dropped something, left something behind,
        // and the remainder fits.
        if (withoutMcp.isNotEmpty() && withoutMcp.size < tools.size &&
            fits(withoutMcp)
        ) {
            return withoutMcp to ToolBudgetStage.WITHOUT_MCP
        }

        // 2. nur das Basis-Set bleibt – im Plan-Modus inkl. Plan und Rückfragen
        val basicGroups = if (planMode) BASIC_TOOL_GROUPS + setOf(
            ModelToolGroup.PLAN,
            ModelToolGroup.QUESTIONS,
        ) else BASIC_TOOL_GROUPS
        // The filter works on the MCP-free list, so it can only narrow further. In plan mode the
        // plan and question tools stay as well, because the plan workflow depends on them. If even
        // this set is empty or too large, the request goes out with no tools.
        val basic = withoutMcp.filter { ModelToolGroup.ofTool(it.name) in basicGroups }
        if (basic.isNotEmpty() && fits(basic)) {
            return basic to ToolBudgetStage.BASIC
        }

        // 3. Notausstieg: Anfrage ohne Tools.
        return emptyList<ToolDefinition>() to ToolBudgetStage.NONE
    }

    /**
     * Meldet eine Abstufung der Tools einmalig als System-Hinweis – nur wenn sich die Stufe
     * seit der letzten Anfrage verschlechtert hat.
     */
    private fun notifyToolBudgetStage(stage: ToolBudgetStage, tools: List<ToolDefinition>, toolTokens: Long) {
        // Each stage is reported only once, when it changes. Sending the same reduced stage again
        // on the next loop pass adds no further notice.
        if (stage == lastToolBudgetStage) return
        val previous = lastToolBudgetStage
        // The new stage is recorded before the early returns below. A return to FULL therefore
        // resets the baseline, and a later downgrade is announced again: FULL to BASIC gives a
        // notice, BASIC to WITHOUT_MCP gives none, and WITHOUT_MCP back to BASIC gives a notice
        // again.
        lastToolBudgetStage = stage
        if (stage == ToolBudgetStage.FULL) return // alles wieder dabei: kein Abwertungs-Hinweis
        if (stage.ordinal < previous.ordinal) return // Stufe hat sich verbessert: kein Hinweis
        // Counts the tools without an internal group left in the list that is sent. The count is
        // used only in the log line.
        val mcpCount = tools.count { ModelToolGroup.ofTool(it.name) == null }
        val content = when (stage) {
            ToolBudgetStage.WITHOUT_MCP -> "Der Kontext ist fast voll. Für diese Anfrage werden nur " +
                "die internen Tools gesendet (${tools.size} Tools, ~$toolTokens Tokens) – die " +
                "MCP-Tools entfallen, damit System-Prompt und Verlauf Platz behalten. Wieder mit " +
                "MCP: Chat komprimieren oder neu starten, ein engeres Modell-Tool-Profil wählen " +
                "oder das Kontextfenster erhöhen."
            ToolBudgetStage.BASIC -> "Der Kontext ist fast voll. Es werden nur die Basis-Tools " +
                "gesendet (Dateien + Shell, ${tools.size} Tools, ~$toolTokens Tokens)."
            else -> "Der Kontext ist voll. Diese Anfrage geht ohne Tools raus – komprimiere den " +
                "Chat oder starte einen neuen."
        }
        log.warn(
            "Tool-Budget: Stufe {} ({} Tools, ~{} Tokens, MCP-Tools darin: {})",
            stage, tools.size, toolTokens, mcpCount,
        )
        // The notice goes into the stored conversation, not into `history`. Because it carries a
        // title, `buildProtocolFrom` still turns it into a system message whenever the history is
        // rebuilt from storage.
        appendSystemNotice(content, "chat.toolsDeactivatedTitle")
    }

    /**
     * Profil-Gate für einen einzelnen Tool-Aufruf: blockiert Tools aus deaktivierten Gruppen
     * oder von deaktivierten MCP-Servern.
     *
     * @return die Fehlermeldung für das Modell, oder null wenn das Tool erlaubt ist
     */
    private fun profileBlockedTool(toolName: String): String? {
        // Without a tool profile for this provider and model, every tool is allowed and no error
        // text is returned.
        val profile = chatToolProfile() ?: return null
        val group = ModelToolGroup.ofTool(toolName)
        // Internal tools are checked by their group. A tool whose group is disabled gets an error
        // result instead of running, and the model is told to carry on with the tools it has.
        if (group != null && !profile.isToolGroupEnabled(group)) {
            log.warn("Tool '{}' blockiert – Gruppe '{}' ist im Modell-Profil ({}) deaktiviert",
                toolName, group.id, chatProvider().model)
            return "Tool '$toolName' is disabled for this model (tool group '${group.id}'). " +
                "Do not call it; continue with the tools you have."
        }
        // Only tools that the engine maps to an MCP server have a server id. Any other tool that
        // passed the group check is allowed here.
        val serverId = engine.mcpServerIdOfTool(toolName) ?: return null
        if (!profile.isMcpServerEnabled(serverId, true)) {
            log.warn("Tool '{}' blockiert – MCP-Server '{}' ist im Modell-Profil deaktiviert",
                toolName, serverId)
            return "Tool '$toolName' is disabled for this model (MCP server '$serverId'). " +
                "Do not call it; continue with the tools you have."
        }
        return null
    }

    /**
     * Protokolliert, welche Tools an welches Modell gehen und welches Modell-Tool-Profil dabei
     * greift (Profil "alle aktiv" sieht dabei anders aus als "kein Profil").
     */
    private fun logToolProfile(
        provider: ProviderConfig,
        toolProfile: ModelToolProfile?,
        tools: List<ToolDefinition>,
    ) {
        // The three log forms separate "no profile", "a profile without restrictions" and "a
        // restricting profile". Only the last one is logged at info level with its details.
        if (toolProfile == null) {
            log.debug("Tools für {}/{}: {} Tools, kein Eintrag in der Tool-Auswahl",
                provider.id, provider.model, tools.size)
            return
        }
        if (toolProfile.isDefault) {
            log.debug("Tools für {}/{}: {} Tools, Eintrag ohne Einschränkung (alle Tools aktiv)",
                provider.id, provider.model, tools.size)
            return
        }
        // A null id list means every globally enabled MCP server may be used, while an empty list
        // renders as "keine", meaning none.
        val mcp = when (val ids = toolProfile.enabledMcpServerIds) {
            null -> "alle (global aktivierte)"
            else -> ids.joinToString(", ").ifBlank { "keine" }
        }
        val disabled = toolProfile.disabledToolGroups
            .joinToString(", ") { it.id }
            .ifBlank { "keine" }
        log.info("Modell-Tool-Profil aktiv für {}/{}: {} Tools, MCP-Server={}, deaktivierte interne Gruppen={}",
            provider.id, provider.model, tools.size, mcp, disabled)
    }

    /**
     * System-Prompt für diesen Chat: Basis-Prompt + Regeln + Skills, im Plan- bzw. Lernmodus
     * mit vorangestellter Modus-Anweisung.
     */
    private fun composedSystemPrompt(): String {
        // Profil und Plan-Modus addieren sich bei den deaktivierten Gruppen.
        val promptDisabledGroups = buildSet {
            // The disabled groups from the model profile and from plan mode are combined.
            // `effectiveSystemPrompt` receives them so the prompt can leave out instructions for
            // tools that this chat will not get.
            chatToolProfile()?.let { addAll(it.disabledToolGroups) }
            if (conversation.planMode) addAll(PlanModeRules.PROMPT_DISABLED_GROUPS)
        }
        // Merges the base prompt with the rules, the skills and the set of skills active in this
        // conversation. Both mode preambles below are placed in front of this result.
        val base = SkillService.composeBaseSystemPrompt(
            getSettings().effectiveSystemPrompt(promptDisabledGroups),
            getRules(),
            getSkills(),
            conversation.activeSkillIds.toSet(),
        )
        // Im Plan-Modus steht die Modus-Anweisung vor dem Basis-Prompt.
        if (conversation.planMode) {
            // Plan mode is checked first and returns at once. A learning conversation in plan mode
            // therefore gets only the plan preamble, not the tutor preamble.
            return buildString {
                appendLine("PLAN MODE (plan first, then execute):")
                appendLine("You are in plan mode. Your job is to understand the task, research what is needed and produce a concrete plan - NOT to execute it.")
                appendLine()
                appendLine("Core rules:")
                appendLine("- Do NOT change anything. Write, edit and delete tools, script execution, chart creation and the task list are disabled; every such call is rejected. Never claim you did something you did not do.")
                appendLine("- Research first: read the relevant files, list folders, grep, inspect the history archive, and use the enabled MCP servers when they help (documentation, issues, tickets).")
                appendLine("- Ask instead of guessing. Whenever a requirement is ambiguous, a decision has several reasonable options, or you need missing information, call ask_questions with concrete, answerable options. Do not ask about things you can find out yourself by reading.")
                appendLine("- Keep the number of questions small and focused: one round of questions per open decision, not a questionnaire.")
                appendLine("- Write the plan into the long-term plan (plan_create / plan_set_status) when it spans several steps or messages, and present it in your answer as a short, ordered list: what will be changed, where (file paths), and in which order.")
                appendLine("- Name the risks and the assumptions you made explicitly.")
                appendLine("- End your answer with the plan and a clear request for approval. Only after the user leaves plan mode do you execute the steps.")
                appendLine("- If the user asks you to execute something right now, explain that plan mode is active and ask them to switch it off (plus menu > Plan mode).")
                appendLine()
                appendLine("This mode overrides any default behavior of executing a task immediately.")
                appendLine()
                append(base)
            }
        }

        // Lernmodus: Tutor-Anweisung vor dem Basis-Prompt.
        if (conversation.type == ConversationType.LEARNING) {
            // Reached only when plan mode is off. Any conversation type other than LEARNING falls
            // through to the unchanged base prompt.
            return buildString {
                appendLine("LEARNING MODE (tutor):")
                appendLine("You are in learning mode. Your job is to help the learner understand and solve the problem THEMSELVES - not to solve it for them.")
                appendLine()
                appendLine("Core rules:")
                appendLine("- NEVER state the final solution, result, code, or answer directly, not even \"for orientation\". ")
                appendLine("- Guide instead: ask focused questions, point to the relevant concept, name the next small step, or give a concrete hint.")
                appendLine("- Work in small steps and let the learner do the actual work. Wait for their attempt before moving on.")
                appendLine("- When the learner is stuck, give progressively stronger hints - from a nudge to a worked example on a DIFFERENT problem - but keep the final step for them.")
                appendLine("- Explain the reasoning and the \"why\" behind each hint as it fits the level of the learner.")
                appendLine("- If the learner only wants a specific sub-step explained, explain that sub-step without revealing the whole solution.")
                appendLine("- Praise real progress and correct mistakes by asking questions that let the learner spot the error.")
                appendLine("- Only reveal the full solution when the learner explicitly asks for it after several genuine attempts; before that, offer to guide instead.")
                appendLine()
                appendLine("This mode overrides any default behavior of giving complete answers.")
                appendLine()
                append(base)
            }
        }
        return base
    }

    /**
     * Fügt den zu den Pfaden und dem Text dieses Turns passenden getriggerten Kontext
     * (Regeln, Skills) als System-Nachricht in den Verlauf ein – jeden Kontext nur einmal.
     */
    private fun maybeInjectTriggeredContext() {
        // The skill service matches the rules and skills against the paths and the user text of
        // this turn. It returns null when nothing matches, and then nothing is injected.
        val context = SkillService.triggeredContext(
            getRules(),
            getSkills(),
            turnTriggerPaths,
            turnTriggerText,
        ) ?: return
        // `add` returns false for a text already injected in this turn, so a block that is
        // triggered again on a later loop pass is not added twice. The token estimate and the
        // percentage are updated only when something was actually added.
        if (injectedTriggerSigs.add(context)) {
            history.add(ProtocolMessage.System(context))
            estimatedTokens = estimateTokens(history)
            updateContextPercentage()
        }
    }

    /** Das Pfad-Argument (path, file oder folder) eines Tool-Aufrufs, oder null. */
    private fun extractToolPath(argsJson: String): String? =
        try {
            // Only a JSON object with a `path`, `file` or `folder` string yields a result, checked
            // in that order. A blank value, a non-object or JSON that fails to parse all give
            // null, so such tool calls add no trigger path.
            val obj = Json.parseToJsonElement(argsJson).jsonObject
            (obj["path"]?.jsonPrimitive?.contentOrNull
                ?: obj["file"]?.jsonPrimitive?.contentOrNull
                ?: obj["folder"]?.jsonPrimitive?.contentOrNull
            )?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }

    /**
     * Lädt die zu den angefassten Pfaden gehörenden AGENTS.md-Dateien (Projekt-Anweisungen)
     * als System-Nachricht in den Verlauf, jede Datei höchstens einmal.
     */
    private fun maybeLoadAgentsFiles(paths: List<String>) {
        // Blank entries are dropped first. An empty input returns early without touching the
        // settings or the file system.
        val clean = paths.filter { it.isNotBlank() }
        if (clean.isEmpty()) return

        // Candidate AGENTS.md files are searched within the globally allowed folders plus the
        // folders shared with this chat only. The same file found through several paths is looked
        // at once because of `distinct`.
        val roots = getSettings().allowedFolders + conversation.chatFolders
        val candidates = clean.flatMap { ProjectInstructions.candidateFiles(it, roots) }.distinct()
        // Files already loaded in this session are skipped by their path string. Each AGENTS.md
        // therefore reaches the history at most once per session, even across turns.
        val new = candidates.filter { it.toString() !in loadedAgentsFiles }
        if (new.isEmpty()) return

        val content = buildString {
            for (file in new) {
                // A file that cannot be read (null) is skipped and is not recorded as loaded, so
                // it will be tried again the next time a matching path comes up.
                val text = ProjectInstructions.read(file) ?: continue
                loadedAgentsFiles.add(file.toString())
                appendLine("## project instructions: (AGENTS.md in ${file.parent})")
                appendLine()
                appendLine(text)
                appendLine()
            }
        }
        // When every candidate failed to read, nothing is added and the token estimate stays as it
        // was.
        if (content.isBlank()) return

        // All newly loaded files go into a single system message, each under its own heading with
        // its folder, and the token estimate is refreshed afterwards.
        history.add(ProtocolMessage.System(
            "Consider the following project instructions:\n\n${content.trim()}"
        ))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
        log.info(
            "Projekt-Anweisungen geladen: {}",
            new.joinToString { it.toString() },
        )
    }


    // Looks up the conversation's own provider by id in the current settings. If that provider no
    // longer exists, the globally active provider is returned unchanged and the conversation's
    // model is ignored. Otherwise the conversation's model replaces the provider default unless it
    // is blank; for example, a provider with default model A and a conversation model B yields B.
    fun chatProvider(): ProviderConfig {
        val conv = conversation
        val base = getSettings().providers.firstOrNull { it.id == conv.providerId }
        val fallback = getActiveProvider()
        if (base == null) {
            return fallback
        }
        return base.copy(model = conv.model.ifBlank { base.model })
    }

    /** Wechselt Provider und Modell dieser Konversation; bricht eine laufende Generierung ab. */
    fun setConversationProvider(providerId: String, model: String) {
        // A running generation is cancelled and its UI state is cleared at once, so the display
        // does not keep showing output for the old model while the job unwinds.
        if (isGenerating) {
            generationJob?.cancel()
            isGenerating = false
            liveMessage = null
            statusText = null
            approvalRequest = null
        }
        // Only the stored conversation changes here. The protocol history keeps its old system
        // prompt until the next turn calls `updateSystemPrompt`.
        conversation = conversation.copy(
            providerId = providerId,
            model = model,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    // A per-conversation choice wins; when it is null, the provider's thinking setting applies.
    fun chatThinking(): Boolean =
        conversation.thinking ?: chatProvider().thinkingEnabled

    fun setConversationThinking(enabled: Boolean) {
        conversation = conversation.copy(thinking = enabled, updatedAt = System.currentTimeMillis())
        saveConversation()
    }

    // The conversation's own setting, when present, overrides the global sandbox setting; the
    // resolution itself happens in the model's extension function.
    fun effectiveShellSandboxEnabled(): Boolean =
        conversation.effectiveShellSandboxEnabled(getSettings().shellSandboxEnabled)

    // Besides the conversation and global setting, the TASK tool group must be enabled in the
    // model profile, because reminders about open tasks make no sense without the task tools.
    fun effectiveOpenTasksReminderEnabled(): Boolean =
        conversation.effectiveOpenTasksReminderEnabled(getSettings().openTasksReminderEnabled) &&
            toolGroupEnabled(ModelToolGroup.TASK)

    private fun newToolFailureTracker(): ToolFailureReminderTracker {
        val settings = getSettings()
        // A disabled reminder gives threshold 0. An enabled one is raised to at least 2, so a
        // single failure never triggers it; for example, a configured 1 becomes 2.
        val threshold = if (settings.toolFailureReminderEnabled) {
            settings.toolFailureReminderThreshold.coerceAtLeast(2)
        } else {
            0
        }
        return ToolFailureReminderTracker(threshold)
    }

    fun setConversationShellSandbox(enabled: Boolean?) {
        conversation = conversation.copy(
            shellSandboxEnabled = enabled,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun setConversationOpenTasksReminder(enabled: Boolean?) {
        conversation = conversation.copy(
            openTasksReminderEnabled = enabled,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun chatPlanMode(): Boolean = conversation.planMode

    fun setConversationPlanMode(enabled: Boolean) {
        // Setting the mode it already has does nothing: no prompt rebuild, no save and no log
        // line.
        if (conversation.planMode == enabled) {
            return
        }
        conversation = conversation.copy(
            planMode = enabled,
            updatedAt = System.currentTimeMillis()
        )
        // The system prompt is rebuilt before saving, so the next request already carries or drops
        // the plan-mode preamble and the disabled tool groups.
        updateSystemPrompt()
        saveConversation()
        // The list of MCP servers allowed in plan mode is computed only for this log line.
        val planMcpNames = PlanModeRules.mcpServerIdsForPlanMode(getSettings().mcpServers)
            .joinToString(", ")
            .ifBlank { "keine" }
        log.info(
            "Plan-Modus {} (conv={}, MCP-Server für Plan-Modus: {})",
            if (enabled) "aktiviert" else "deaktiviert",
            id,
            planMcpNames
        )
    }

    // Index 0 is replaced only if it is a system message, which the constructor, `rewindToMessage`
    // and `maybeCompress` all ensure. The token recount runs either way, because the length of the
    // prompt can change.
    fun updateSystemPrompt() {
        if (history.firstOrNull() is ProtocolMessage.System) {
            history[0] = ProtocolMessage.System(composedSystemPrompt())
        }
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

    // Duplicate ids are removed before storing. The prompt is then rebuilt so the new skill set
    // applies from the next request on.
    fun setActiveSkills(skillIds: List<String>) {
        conversation = conversation.copy(
            activeSkillIds = skillIds.distinct(),
            updatedAt = System.currentTimeMillis()
        )
        updateSystemPrompt()
        saveConversation()
    }

    // Removes the skill if it is active and adds it otherwise; the change goes through
    // `setActiveSkills`, so the prompt is rebuilt and the conversation saved.
    fun toggleActiveSkill(skillId: String) {
        val current = conversation.activeSkillIds
        setActiveSkills(
            if (skillId in current) current - skillId else current + skillId
        )
    }

    // ── Tasks (Agent) ──────────────────────────────────────────────────────────

    fun createTask(title: String, parentTaskId: String? = null): String {
        // The id is the nanosecond clock value with a `task-` prefix. The task list lives only in
        // memory and is reset for every user message, so nothing is saved here.
        val taskId = "task-${System.nanoTime()}"
        val task = Task(id = taskId, title = title)
        if (parentTaskId == null) {
            taskList = taskList.copy(tasks = taskList.tasks + task)
        } else {
            taskList = taskList.copy(
                tasks = taskList.tasks.map { addSubtaskRecursive(it, parentTaskId, task) }
            )
        }
        return taskId
    }

    fun setTaskStatus(taskId: String, status: TaskStatus) {
        // Nur eine Aufgabe gleichzeitig "in Arbeit".
        if (status == TaskStatus.IN_PROGRESS) {
            // Every task in the tree that is in progress goes back to pending before the target is
            // set. At most one task is therefore in progress afterwards; for example, setting B to
            // in progress while A is in progress leaves A pending.
            taskList = taskList.copy(
                tasks = taskList.tasks.map { clearInProgress(it) }
            )
        }
        taskList = taskList.copy(
            tasks = taskList.tasks.map { setTaskStatusRecursive(it, taskId, status) }
        )
    }

    // Maps the boolean to a status. Unticking a task sets it to PENDING, even if it was cancelled
    // or in progress before.
    fun toggleTask(taskId: String, completed: Boolean) {
        setTaskStatus(taskId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    // The task is removed at the top level and at every nested level; its own subtasks go with it.
    fun deleteTask(taskId: String) {
        taskList = taskList.copy(
            tasks = taskList.tasks.filterNot { it.id == taskId }
                .map { removeSubtaskRecursive(it, taskId) }
        )
    }

    fun allTasksCompleted(): Boolean = taskList.allCompleted()

    fun openTaskCount(): Int = taskList.countOpen()

    // ── Plan ───────────────────────────────────────────────────────────────────

    /** Der Plan dieses Chats als TaskList-Ansicht. */
    val planList: TaskList get() = TaskList(id = id, tasks = planTasks)

    // Works like `createTask` with a `plan-` prefix, but the plan is part of the conversation and
    // is written through `persistPlan`. Plan entries therefore survive across user messages,
    // unlike tasks.
    fun createPlanTask(title: String, parentPlanId: String? = null): String {
        val planId = "plan-${System.nanoTime()}"
        val task = Task(id = planId, title = title)
        planTasks = if (parentPlanId == null) {
            planTasks + task
        } else {
            planTasks.map { addSubtaskRecursive(it, parentPlanId, task) }
        }
        persistPlan()
        return planId
    }

    // Applies the same rule of at most one in-progress entry, then persists the plan.
    fun setPlanTaskStatus(planId: String, status: TaskStatus) {
        // Nur ein Plan-Punkt gleichzeitig "in Arbeit".
        if (status == TaskStatus.IN_PROGRESS) {
            planTasks = planTasks.map { clearInProgress(it) }
        }
        planTasks = planTasks.map { setTaskStatusRecursive(it, planId, status) }
        persistPlan()
    }

    fun togglePlanTask(planId: String, completed: Boolean) {
        setPlanTaskStatus(planId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    fun deletePlanTask(planId: String) {
        planTasks = planTasks.filterNot { it.id == planId }
            .map { removeSubtaskRecursive(it, planId) }
        persistPlan()
    }

    // Searches the whole plan tree, subtasks included. The plan tool handlers call it before
    // changing anything, so an unknown id produces an error listing the valid ids.
    fun containsPlanTaskId(planId: String): Boolean =
        planTasks.any { hasTaskId(it, planId) }

    // Copies the current `planTasks` into the conversation and saves it, so the plan is restored
    // from storage on the next load.
    private fun persistPlan() {
        conversation = conversation.copy(
            planTasks = planTasks,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun openPlanCount(): Int = planList.countOpen()

    /** Offene Plan-Punkte als Text, eine Zeile pro Eintrag. */
    fun formatOpenPlanTasks(): String {
        // The list is flattened depth-first, parent before its subtasks. An empty list gives a
        // placeholder line instead of an empty string.
        val open = collectOpenTasks(planTasks)
        return if (open.isEmpty()) {
            "  (no open plan entries)"
        } else {
            open.joinToString("\n") { formatOpenPlanTaskLine(it) }
        }
    }

    /** Eine offene Plan-Zeile: "  ▶ [id] Titel" (in Arbeit) bzw. "  ○ [id] Titel". */
    private fun formatOpenPlanTaskLine(info: OpenTaskInfo): String {
        val mark = if (info.status == TaskStatus.IN_PROGRESS) "▶" else "○"
        return "  $mark [${info.id}] ${info.title}"
    }

    // ── Tasks: Helfer (rekursiv über Unteraufgaben) ─────────────────────────────

    private fun addSubtaskRecursive(task: Task, parentId: String, newSubtask: Task): Task {
        // Rebuilds the whole tree. The new subtask is added under every task with a matching id,
        // and descent continues below a match as well.
        if (task.id == parentId) {
            return task.copy(subtasks = task.subtasks + newSubtask)
        }
        return task.copy(subtasks = task.subtasks.map { addSubtaskRecursive(it, parentId, newSubtask) })
    }

    // Once a task matches, its own subtasks are returned unchanged. Below a non-match the search
    // goes on through every branch.
    private fun setTaskStatusRecursive(task: Task, targetId: String, status: TaskStatus): Task {
        if (task.id == targetId) {
            return task.copy(status = status)
        }
        return task.copy(subtasks = task.subtasks.map { setTaskStatusRecursive(it, targetId, status) })
    }


    /** Setzt IN_PROGRESS-Aufgaben (rekursiv) auf PENDING zurück. */
    private fun clearInProgress(task: Task): Task = task.copy(
        status = if (task.status == TaskStatus.IN_PROGRESS) TaskStatus.PENDING else task.status,
        subtasks = task.subtasks.map { clearInProgress(it) }
    )

    // True when the task itself or any of its descendants, at any depth, has the id.
    private fun hasTaskId(task: Task, targetId: String): Boolean =
        task.id == targetId || task.subtasks.any { hasTaskId(it, targetId) }

    // Removes matching children at every depth but never the task it is called on. Callers
    // therefore filter the top level themselves first.
    private fun removeSubtaskRecursive(task: Task, targetId: String): Task = task.copy(
        subtasks = task.subtasks.filter { it.id != targetId }.map { removeSubtaskRecursive(it, targetId) }
    )

    /**
     * Alle offenen ([TaskStatus.PENDING] oder [TaskStatus.IN_PROGRESS]) Aufgaben aus [list] und ihren Unteraufgaben, flach.
     */
    private fun collectOpenTasks(list: List<Task>): List<OpenTaskInfo> {
        // The recursion always goes into the subtasks, so open entries below a completed or
        // cancelled parent are still listed. Only PENDING and IN_PROGRESS count as open.
        val result = mutableListOf<OpenTaskInfo>()
        for (task in list) {
            val status = task.status
            if (status == TaskStatus.PENDING || status == TaskStatus.IN_PROGRESS)
                result.add(OpenTaskInfo(task.id, status, task.title))
            result.addAll(collectOpenTasks(task.subtasks))
        }
        return result
    }

    /**
     * Ob [taskId] irgendwo in der Aufgabenliste steht.
     */
    private fun containsTaskId(taskId: String): Boolean =
        taskList.tasks.any { hasTaskId(it, taskId) }

    /**
     * Liste der offenen Aufgaben als Textbaustein für Fehlermeldungen zu unbekannten Aufgaben-IDs.
     */
    private fun formatOpenTaskList(): String {
        // Lists every open task with an in-progress or pending mark. It is used in error texts and
        // in the open-task reminders, so the model can pick a valid id without asking the user.
        val open = collectOpenTasks(taskList.tasks)
        if (open.isEmpty()) return "  (no open tasks)"
        return open.joinToString("\n") { info ->
            val mark = if (info.status == TaskStatus.IN_PROGRESS) "▶" else "○"
            "  $mark [${info.id}] ${info.title}"
        }
    }

    /** Fehlertext für einen task_list-Befehl mit unbekannter Aufgaben-ID, samt Liste gültiger IDs. */
    private fun unknownTaskIdError(taskId: String): String =
        "Error: unknown task ID '$taskId'. Do NOT ask the user for IDs - use an ID from this list:\n${formatOpenTaskList()}"

    /** Fehlertext für einen Plan-Befehl mit unbekannter Plan-ID, samt Liste gültiger IDs. */
    private fun unknownPlanIdError(planId: String): String =
        "Error: unknown plan ID '$planId'. Do NOT ask the user for IDs - use an ID from this list:\n${formatOpenPlanTasks()}"

    // ---- Öffentliche Operationen -----------------------------------------

    /**
     * Sendet eine Nachricht vom Benutzer und beginnt mit der Generierung der Antwort.
     * Leere Eingaben ohne Anhänge werden ignoriert.
     */
    fun sendMessage(
        text: String,
        attachments: List<FileAttachment> = emptyList(),
        images: List<ImageAttachment> = emptyList(),
        documents: List<DocumentAttachment> = emptyList()
    ) {
        // The message counts as empty only if it has no non-blank text and no attachment, image or
        // document of any kind.
        if (text.isBlank() && attachments.isEmpty() && images.isEmpty() && documents.isEmpty()) return
        // Frische Aufgabenliste für die neue Anfrage.
        taskList = TaskList(id = id)
        // Neue Nachrichtengrenze: Fallback-Flag und Enforcement-Zähler zurücksetzen.
        todoReminderFallbackSentThisRun = false
        // Each user message starts with a fresh enforcement budget for `validateOpenTasks`, so a
        // limit reached on the previous message does not carry over.
        taskEnforcementAttempts = 0
        // Erinnerungs-Tracker mit dem aktuellen Intervall neu anlegen (0, wenn deaktiviert).
        todoReminderTracker = OpenTasksReminderTracker(
            intervalToolcalls = if (effectiveOpenTasksReminderEnabled()) {
                // Calls between reminders come from the settings. An interval of 0 is passed when
                // reminders are off for this chat.
                getSettings().openTasksReminderIntervalToolcalls
            } else {
                0
            }
        )
        // Gleiche Grenze für Tool-Fehler: neuer Tracker pro Turn.
        toolFailureTracker = newToolFailureTracker()
        val previous = generationJob
        // The job is created lazily and started only after it has been stored in `generationJob`.
        // `runGeneration` compares that field with its own job, so the assignment has to happen
        // before the body can run. The earlier job is passed in so the new run can stop it.
        generationJob = scope.launch(start = CoroutineStart.LAZY) {
            sendMessageJob(previous, text, attachments, images, documents)
        }
        generationJob?.start()
    }

    private suspend fun sendMessageJob(
        running: Job?,
        text: String,
        attachments: List<FileAttachment>,
        images: List<ImageAttachment>,
        documents: List<DocumentAttachment>
    ) {
        // The old run is cancelled and joined before anything else happens. Its own cleanup no
        // longer matches `generationJob`, so the UI state is reset here on its behalf.
        if (running?.isActive == true) {
            running.cancelAndJoin()
            resetTransientGenerationState()
        }
        // Well-Formedness: ein Abbruch mitten im Tool-Auswärtstrip kann
        // tool_use/tool_result-Paare zerrissen hinterlassen - so wird die Historie
        // vor der neuen Runde garantiert wieder ein lueckenloser Satz.
        val (cleaned, dropped) = sanitizeToolSequence(history)
        // History repair. The cleaned list replaces the history only when orphaned tool calls or
        // results were actually dropped.
        if (dropped > 0) {
            log.warn("History nach Abbruch bereinigt: {} verwaiste Tool-/Aufruf-Nachrichten entfernt", dropped)
            history.clear()
            history.addAll(cleaned)
        }
        // The user message goes into both the conversation and the history before generation
        // starts, so the first request already contains it.
        appendUserMessage(text, attachments, images, documents)
        runGeneration()
    }

    /**
     * Wartet, bis die laufende Generierung beendet ist.
     */
    internal suspend fun awaitGeneration() {
        // Returns at once when no generation was ever started. Otherwise it waits for the latest
        // job, cancelled or completed.
        generationJob?.join()
    }

    /**
     * Bricht die laufende Generierung ab, falls vorhanden.
     */
    fun interrupt() {
        // Does nothing when idle. Otherwise the job is cancelled, and the cleanup in
        // `runGeneration` resets the UI state.
        if (!isGenerating) return
        generationJob?.cancel()
    }

    /**
     * Setzt die Konversation auf den Stand vor der User-Nachricht [targetId] zurück:
     * diese und alle folgenden Nachrichten werden verworfen, der Protokoll-Verlauf
     * wird neu aufgebaut. Gibt den [RewindDraft] mit Text, noch vorhandenen Anhängen
     * und Bildern der verworfenen Nachricht zurück, oder `null`, wenn gerade generiert
     * wird, die Konversation weder Chat noch Lernmodus ist oder die Nachricht nicht
     * gefunden wurde.
     */
    fun rewindToMessage(targetId: String): RewindDraft? {
        // Rewinding during a run would rebuild `history` while the running loop is still appending
        // to it, so it is refused.
        if (isGenerating) {
            log.warn("Rewind abgelehnt: Konversation {} generiert gerade", id)
            return null
        }
        // Rewind nur für Chat- und Lernmodus-Konversationen.
        if (conversation.type != ConversationType.CHAT && conversation.type != ConversationType.LEARNING) {
            log.warn("Rewind abgelehnt: Konversation {} ist weder Chat noch Lernmodus (type={})", id, conversation.type)
            return null
        }
        val messages = conversation.messages
        // The target must be a user message with exactly that id; assistant or system ids never
        // match.
        val index = messages.indexOfFirst { it.id == targetId && it.role == MessageRole.USER }
        if (index < 0) {
            log.warn("Rewind abgelehnt: User-Nachricht {} nicht gefunden (conv={})", targetId, id)
            return null
        }
        val target = messages[index]
        // 1) Verlauf vor der Zielnachricht ohne Komprimierungsnachrichten; komprimierte
        //    Nachrichten werden wieder als unkomprimiert markiert, die letzte
        //    User-Nachricht wird gekennzeichnet.
        val kept = messages.subList(0, index)
            .filter { it.kind != MessageKind.COMPRESSION }
            .map { if (it.compressed) it.copy(compressed = false) else it }
        // Only the last kept user message stays pinned. This is the same rule `appendUserMessage`
        // applies, and `maybeCompress` treats a pinned user message as the active task anchor.
        val lastUserIdx = kept.indexOfLast { it.role == MessageRole.USER }
        val keptMarked = kept.mapIndexed { i, m ->
            if (m.role == MessageRole.USER) m.copy(pinned = i == lastUserIdx) else m
        }
        // The history is rebuilt from the kept messages under a freshly composed system prompt.
        // Reminders and triggered context injected earlier are therefore gone.
        history.clear()
        history.add(ProtocolMessage.System(composedSystemPrompt()))
        history.addAll(buildProtocolFrom(keptMarked))
        // 2) Tokenstand neu schätzen und alle laufenden Zustände zurücksetzen.
        lastKnownUsage = 0L
        compressionFailureNotified = false
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
        liveMessage = null
        statusText = null
        error = null
        approvalRequest = null
        questionRequest = null
        rateLimitRemaining = null
        rateLimitAttempt = 0
        compressionPending = false
        compressionSummary = null
        consecutiveEmptyCompressions = 0
        // Aufgabenliste und Erinnerungs-Tracker wie an einer Nachrichtengrenze neu starten.
        taskList = TaskList(id = id)
        todoReminderFallbackSentThisRun = false
        taskEnforcementAttempts = 0
        todoReminderTracker = OpenTasksReminderTracker(
            intervalToolcalls = if (effectiveOpenTasksReminderEnabled()) {
                getSettings().openTasksReminderIntervalToolcalls
            } else {
                0
            }
        )
        // The failure tracker is renewed as at any other message boundary.
        toolFailureTracker = newToolFailureTracker()
        // 3) Gekürzte Konversation speichern.
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = keptMarked
        )
        // Raising the epoch makes any background save queued earlier skip its write, so an older
        // snapshot cannot overwrite the shortened conversation.
        saveEpoch++
        val rewound = conversation
        // This save runs synchronously under the mutex, so the calling thread is blocked until the
        // shortened conversation is on disk.
        runBlocking { saveMutex.withLock { ConversationStore.save(rewound) } }
        onConversationChanged()
        // Noch existierende Anhänge der verworfenen Nachricht in den Entwurf übernehmen;
        // gelöschte Dateien werden übersprungen.
        val attachments = target.attachments.filter {
            try {
                Files.exists(Paths.get(it.path))
            } catch (e: Exception) {
                false
            }
        }
        // The number of discarded messages includes the target message itself; for example,
        // rewinding to index 4 of 10 messages discards 6.
        log.info("Rewind auf Nachricht {} (conv={}): {} Nachricht(en) verworfen, {} Attachment(s) übernommen",
            targetId, id, messages.size - index, attachments.size)
        return RewindDraft(content = target.content, attachments = attachments, images = target.images)
    }

    /**
     * Benennt die Konversation um (Titel auf 60 Zeichen gekürzt). Leere oder unveränderte Eingaben werden ignoriert.
     */
    fun renameConversation(newTitle: String) {
        // The title is trimmed; a blank title or one equal to the current title is ignored. A
        // longer title is stored as its first 60 characters.
        val clean = newTitle.trim()
        if (clean.isBlank() || clean == conversation.title) return
        conversation = conversation.copy(title = clean.take(60), updatedAt = System.currentTimeMillis())
        saveConversation()
    }

    /**
     * Genehmigt die noch ausstehende Berechtigungsabfrage.
     */
    fun approveApproval() {
        // Does nothing when no approval is pending. Otherwise it resumes the suspended tool call
        // with approval.
        approvalRequest?.deferred?.complete(true)
    }

    /**
     * Verweigert die noch ausstehende Berechtigungsabfrage.
     */
    fun rejectApproval() {
        // Does nothing when no approval is pending. Otherwise the waiting tool call reports the
        // action as rejected by the user.
        approvalRequest?.deferred?.complete(false)
    }

    /**
     * Reicht die Antworten des Benutzers auf den noch ausstehenden Fragen-Dialog an den Agenten zurück.
     */
    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        // Does nothing when no question is pending. Otherwise the answers are returned to the
        // model as JSON.
        questionRequest?.deferred?.complete(answers)
    }

    /**
     * Blendet die aktuelle Fehlermeldung aus.
     */
    fun dismissError() {
        error = null
    }

    /**
     * Bricht beim Herunterfahren eine laufende Generierung ab.
     */
    fun shutdown() {
        // Only the generation is cancelled. Saves already launched on the scope still run.
        generationJob?.cancel()
    }

    /**
     * Hängt eine User-Nachricht an und persistiert sie.
     * Bild-Attachments mit Bild-Endung werden nur bei [ChatEngine.currentModelSupportsVision]
     * als Bilder in die Nachricht gegeben, sonst als Datei behandelt.
     */
    internal fun appendUserMessage(
        text: String,
        attachments: List<FileAttachment> = emptyList(),
        images: List<ImageAttachment> = emptyList(),
        documents: List<DocumentAttachment> = emptyList(),
    ) {
        // Bild-Attachments: natives Image-Part bei Vision-Fähigkeit, sonst Dateipfad.
        val vision = engine.currentModelSupportsVision()
        // With a vision model, non-folder files with an image extension become native image parts.
        // Without vision, every attachment stays a file, and image files are then read as text by
        // `buildUserPrompt`.
        val (imageFileAttachments, fileAttachments) = if (vision) {
            attachments.partition { !it.isFolder && ImageUtil.isImageFile(it.name) }
        } else {
            Pair(emptyList(), attachments)
        }
        // An image that fails to load is logged and skipped, and the message is sent without it.
        val loadedImages = imageFileAttachments.mapNotNull { fa ->
            try { ImageUtil.loadImageFile(Paths.get(fa.path)) }
            catch (e: Exception) { log.warn("Bild-Attachment konnte nicht geladen werden ({}): {}", fa.path, e.message); null }
        }
        val allImages = images + loadedImages
        if (allImages.isNotEmpty()) log.info("User-Nachricht mit {} Bild(ern) (conv={})", allImages.size, id)

        // Dokumente: nativ, wenn das Modell Dokumente unterstützt, sonst als extrahierter Text im Prompt.
        val supportsDocNative = engine.currentModelSupportsDocuments()
        // Documents go out natively only when the model supports them. Otherwise text is extracted
        // once for every document that has none yet, and that text is inlined into the prompt.
        val nativeDocuments = if (documents.isNotEmpty() && supportsDocNative) documents else emptyList()
        val nonNativeDocuments = if (documents.isNotEmpty() && nativeDocuments.isEmpty()) {
            documents.map { doc ->
                if (doc.extractedText == null) {
                    doc.copy(extractedText = DocumentExtractor.extractText(doc.name, doc.mimeType, doc.base64))
                } else {
                    doc
                }
            }
        } else {
            documents
        }
        if (documents.isNotEmpty()) log.info("User-Nachricht mit {} Dokument(en) (conv={}, native={})", documents.size, id, nativeDocuments.isNotEmpty())

        // Shared folders become chat folders for this conversation, without duplicates. Tool calls
        // receive them through `chatFolders`, so the model can reach them in later turns as well.
        val fileChatFolders = fileAttachments.filter { it.isFolder }.map { it.path }
        if (fileChatFolders.isNotEmpty()) {
            log.info("Temporäre Chat-Freigaben übernommen ({}): {}", fileChatFolders.size, fileChatFolders)
            conversation = conversation.copy(
                updatedAt = System.currentTimeMillis(),
                chatFolders = (conversation.chatFolders + fileChatFolders).distinct()
            )
        }

        // The prompt gets the inlined document text only when nothing went out natively, so the
        // same document never appears both as a part and as text.
        val promptText = buildUserPrompt(text, fileAttachments, if (nativeDocuments.isEmpty()) nonNativeDocuments else emptyList())
        // Nur die neueste User-Nachricht bleibt angepinnt.
        val freshMessages = conversation.messages.map {
            // The previous pin is removed, so only the new message is pinned.
            if (it.pinned) it.copy(pinned = false) else it
        }
        // The stored message keeps the raw text, not `promptText`. Inlined file contents therefore
        // exist only in this session's history; a history rebuilt from storage sends the text
        // without them.
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = freshMessages + StoredMessage(
                id = newMessageId("msg"), role = MessageRole.USER, content = text,
                images = allImages, attachments = fileAttachments, documents = nonNativeDocuments,
                pinned = true
            )
        )
        // The protocol message carries the expanded prompt with inlined files and documents, the
        // loaded images and any native documents.
        history += ProtocolMessage.User(promptText, allImages, nativeDocuments)
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()

        // In first-message title mode, markdown marks and quotes are stripped, whitespace is
        // collapsed, one trailing punctuation mark is removed and the result is cut to 32
        // characters. Example: "## Fix the build-script!" becomes "Fix the buildscript".
        if (conversation.title == "Neue Konversation" &&
            getSettings().chatTitleMode == ChatTitleMode.FIRST_USER_MESSAGE) {
            val title = text.trim()
                .replace(Regex("[#*_`>\\-~|\"]+"), "")
                .replace(Regex("\\s+"), " ").trim()
                .removeSuffix(":").removeSuffix(".").removeSuffix("?").removeSuffix("!")
                .take(32).trim().ifBlank { null } ?: "Neue Konversation"
            conversation = conversation.copy(title = title, updatedAt = System.currentTimeMillis())
            saveConversation()
        }

        saveConversation()
    }

    /** Builds the prompt text with documents, file contents and shared folders appended. */
    private fun buildUserPrompt(text: String, attachments: List<FileAttachment>, documents: List<DocumentAttachment> = emptyList()): String {
        // Without attachments or documents the prompt is the text as typed, untrimmed.
        if (attachments.isEmpty() && documents.isEmpty()) return text
        return buildString {
            if (text.isNotBlank()) appendLine(text)
            // Nicht nativ übergebene Dokumente als Textblöcke anhängen.
            for (doc in documents) {
                // Uses the extracted text if there is one, otherwise extracts it now from the
                // document data.
                val body = doc.extractedText ?: DocumentExtractor.extractText(doc.name, doc.mimeType, doc.base64)
                appendLine()
                appendLine("--- Document: ${doc.name} ---")
                appendLine(body)
                appendLine("--- End of document: ${doc.name} ---")
            }
            for (attachment in attachments.filter { !it.isFolder }) {
                try {
                    val path = Paths.get(attachment.path)
                    // A missing path or a path that is not a regular file, such as a folder,
                    // becomes a one-line note instead of file contents.
                    if (!Files.exists(path) || !Files.isRegularFile(path)) {
                        appendLine()
                        appendLine("[Attachment: ${attachment.path}] (file not found)")
                        continue
                    }

                    val size = Files.size(path)
                    // Files over 1,000,000 bytes are not inlined. The note points the model to
                    // `local_read_file`, which can read them in parts.
                    if (size > 1_000_000) {
                        appendLine()
                        appendLine("[Attachment: ${attachment.path}] (file too large, >1 MB – use local_read_file to read it)")
                        continue
                    }

                    // Reads the whole file as text. A read failure, such as bytes that are not
                    // valid text, ends in the catch below and becomes an error note, so one bad
                    // file does not stop the message.
                    val content = Files.readString(path)
                    appendLine()
                    appendLine("--- Attachment: ${attachment.path} ---")
                    appendLine(content)
                    appendLine("--- End of attachment: ${attachment.path} ---")
                } catch (e: Exception) {
                    appendLine()
                    appendLine("[Attachment: ${attachment.path}] (error reading: ${e.message})")
                }
            }
            // Shared folders are only announced, never listed, and always come after the file
            // contents.
            for (folder in attachments.filter { it.isFolder }) {
                appendLine()
                appendLine("[Chat-specific folder shared: ${folder.path}]")
            }
        }.trim()
    }

    // Clears only what a running generation shows. `error`, the compression state and the task
    // list survive, so a failure stays visible after the run ends.
    internal fun resetTransientGenerationState() {
        isGenerating = false
        liveMessage = null
        statusText = null
        rateLimitRemaining = null
        rateLimitAttempt = 0
        approvalRequest = null
        questionRequest = null
    }

    internal suspend fun runGeneration() {
        isGenerating = true
        liveMessage = LiveMessageState()
        log.info("Generierung gestartet (conv={}, provider={}, model={})", id, settingsProviderName(), chatProvider().model)
        // Only a llama provider with auto-start is told about the request. The matching finish
        // call in `finally` runs on every exit path, including cancellation.
        val llamaServerProvider = chatProvider().takeIf { it.isLlamaProvider && it.autoStartLlama }
        llamaServerProvider?.let { LocalLlamaServer.onRequestStarted(it) }
        try {
            runTurnInternal()
        } catch (e: CancellationException) {
            // Cancellation has to reach the coroutine machinery. Catching it here would turn an
            // interrupt into an error message.
            throw e  // Cooperative Cancellation NIE schlucken!
        } catch (e: Exception) {
            // Any other failure ends the run and shows its message in the UI instead of crashing
            // the scope.
            error = e.message ?: "Unknown error"
            log.error("Generierung fehlgeschlagen (conv={})", id, e)
        } finally {
            llamaServerProvider?.let { LocalLlamaServer.onRequestFinished() }
            // resetTransientGenerationState() räumt die UI-States nur auf, wenn DIESER Lauf noch
            // der aktuelle ist – ein abgebrochener Lauf darf den Zustand eines bereits
            // gestarteten Folge-Laufs nicht zurücksetzen.
            if (generationJob == coroutineContext[Job]) {
                resetTransientGenerationState()
            }
        }
    }

    private fun settingsProviderName(): String = chatProvider().name


    // Runs a suspending block again after each rate-limit error, waiting the advised number of
    // seconds and reporting progress, until it succeeds or the retries are used up.
    private suspend fun <T> withRateLimitRetry(
        maxRetries: Int = 3,
        onRetry: () -> Unit = {},
        block: suspend () -> T,
    ): T {
        // The block runs at most `maxRetries + 1` times. With the default of 3, the fourth
        // rate-limit error has `attempts` at 4, which is more than 3, so the countdown is cleared
        // and the exception is rethrown in its exhausted form.
        var attempts = 0
        while (true) {
            try {
                return block()
            } catch (e: RateLimitException) {
                attempts++
                if (attempts > maxRetries) {
                    rateLimitRemaining = null
                    rateLimitAttempt = 0
                    log.error("API-Limit nach {} Versuchen erreicht, gebe auf", attempts)
                    throw e.forRetryExhausted(attempts)
                }
                rateLimitAttempt = attempts
                log.warn(
                    "API-Limit (429): warte {}s (Versuch {}/{})",
                    e.retryAfterSeconds, attempts, maxRetries,
                )
                statusText = I18n.strings.get("chat.statusRateLimit")
                // The caller's hook runs before the wait. `runTurnInternal` uses it to discard the
                // partial live message from the failed attempt.
                onRetry()
                // Count the wait down one second at a time so the remaining time can be shown.
                var remaining = e.retryAfterSeconds
                // A retry-after of 5 shows 5, 4, 3, 2, 1 with one second each. A value of 0 or
                // less retries at once. `delay` is cancellable, so an interrupt ends the wait.
                while (remaining > 0) {
                    rateLimitRemaining = remaining
                    delay(1_000)
                    remaining--
                }
                rateLimitRemaining = null
            }
        }
    }


    /**
     * Ein Nutzer-Turn: bereitet Tools und Kontext vor, streamt die Modellantwort, behandelt
     * Kontextueberlauf, leere Antworten und Reasoning-Fallbacks und fuehrt die Tool-Calls aus.
     */
    private suspend fun runTurnInternal() {
        // The prompt is rebuilt first in each turn, so provider, profile, skill or mode changes
        // made since the last turn take effect.
        updateSystemPrompt()

        // These are the parameters every request starts from. The reasoning fallback below may
        // swap them for a single retry, and they are restored after any usable answer.
        val baseParams = GenerationParams(getSettings().temperature, getSettings().maxTokens, chatThinking())
        // Reasoning-Fallback-Leiter: beginnt beim regulaeren Parametersatz und wird nur bei
        // "gesamtes Ausgabe-Budget im Thinking, keine Antwort" (finish_reason=length) durchschritten.
        var params = baseParams
        // Created only on the first empty response that ran out of output budget, and dropped
        // after any usable answer, so each such failure run starts from the first step again.
        var reasoningFallback: ReasoningOutputFallback? = null
        val provider = chatProvider()
        // Modellnamen beim Provider abfragen; Fehler ergeben null.
        effectiveModelId = runCatching { engine.provider().effectiveModelId() }.getOrNull()
        // Tools auslassen, wenn das Modell in den konfigurierten "Modelle ohne Tools" steht.
        val toolsAllowed = provider.model.isBlank() || provider.model !in getModelsWithoutTools(provider.id)
        // Read after the model id has been resolved, so a profile that matches only the provider's
        // resolved model id can still apply in this turn.
        val toolProfile = chatToolProfile()
        // Tools are off altogether for a model listed as one without tools; a blank model name is
        // never treated that way. The plan tools are always included, and the history tools only
        // when their group is enabled.
        var tools = if (toolsAllowed) buildList {
            addAll(engine.buildTools(shellSandboxed = effectiveShellSandboxEnabled(), toolProfile = toolProfile, includePlanTools = true, planMode = conversation.planMode))
            if (toolGroupEnabled(ModelToolGroup.HISTORY)) {
                addAll(engine.historyToolDefinitions())
            }
        } else emptyList()
        logToolProfile(provider, toolProfile, tools)
        // AGENTS-Trigger-Kontext pro Turn neu sammeln – die Fixierung der Trigger lebt nur fuer einen Nutzer-Request.
        turnTriggerPaths.clear()
        injectedTriggerSigs.clear()
        // Only the latest user message feeds the triggers: its attachment paths become trigger
        // paths and its text is used for matching.
        val lastUser = conversation.messages.lastOrNull { it.role == MessageRole.USER }
        // Anhaenge der letzten Nutzernachricht zaehlen als Trigger-Pfade.
        lastUser?.attachments?.forEach { turnTriggerPaths.add(it.path) }
        // Reiner Nutzertext fuer das Trigger-Matching.
        turnTriggerText = lastUser?.content ?: ""
        // AGENTS-Dateien zu den Trigger-Pfaden laden.
        maybeLoadAgentsFiles(turnTriggerPaths.toList())
        // These reminders are appended to the history on every turn. Only the learning reminder is
        // also stored in the conversation; the plan reminders exist only in this session's
        // history.
        maybeInjectLearningReminder()
        maybeInjectPlanReminder()
        maybeInjectPlanModeReminder()

        // Bei der ersten Nachricht: passt die Konversation samt Tools in das Kontextfenster?
        // Bei lokalen Providern wird das vom Server gemeldete Kontextfenster beruecksichtigt.
        // Reicht es nicht fuer alle Tools, werden nur die Basis-Tools gesendet, sonst gar keine.
        var toolsDisabled = false
        // A chat counts as new until the first assistant message is stored, so this check and the
        // retries below run only then.
        val isFirstMessage = conversation.messages.none { it.role == MessageRole.ASSISTANT }
        // The pre-check needs a known context window greater than zero. Providers without one skip
        // it and rely on the overflow handling later.
        if (isFirstMessage && toolsAllowed && tools.isNotEmpty() && provider.contextWindow > 0) {
            val toolTokens = estimateToolTokens(tools)
            var effectiveContext = provider.contextWindow
            // The need is the estimated history plus the tool schemas plus an output reserve of at
            // most 256 tokens. Example: 3,000 + 12,000 + min(4,096, 256) = 15,256 tokens, more
            // than a window of 8,192.
            var needed = estimatedTokens + toolTokens + minOf(params.maxTokens.toLong(), 256L)
            if (provider.isLocalProvider) {
                // For local servers the real window is asked for, and a failed request counts as
                // unknown. A smaller server window always replaces the setting; a larger one is
                // adopted only when the setting would be too small.
                val serverCtx = runCatching { engine.provider().detectContextWindow() }.getOrNull()
                if (serverCtx != null && serverCtx > 0) {
                    if (serverCtx < effectiveContext) {
                        log.info(
                            "Erste Nachricht: Server-Kontextfenster ({}) ist kleiner als die Einstellung ({}); nutze {} Tokens.",
                            serverCtx,
                            effectiveContext,
                            serverCtx
                        )
                        effectiveContext = serverCtx
                        needed = estimatedTokens + toolTokens + minOf(params.maxTokens.toLong(), 256L)
                    } else if (needed > effectiveContext) {
                        log.info(
                            "Erste Nachricht: Kontextfenster aus Server \u00fcbernommen ({} -> {} Tokens)",
                            effectiveContext,
                            serverCtx
                        )
                        effectiveContext = serverCtx
                        needed = estimatedTokens + toolTokens + minOf(params.maxTokens.toLong(), 256L)
                    }
                }
            }
            // When everything does not fit, the basic file and shell tools are tried next (plus
            // plan and question tools in plan mode). If even those do not fit, tools are switched
            // off for this turn.
            if (needed > effectiveContext) {
                // Stufe 2: nur die Basis-Tools senden, wenn sie in das Kontextfenster passen
                val allowedGroups = if (conversation.planMode) BASIC_TOOL_GROUPS + setOf(ModelToolGroup.PLAN, ModelToolGroup.QUESTIONS) else BASIC_TOOL_GROUPS
                val basicTools = tools.filter { ModelToolGroup.ofTool(it.name) in allowedGroups }
                val basicToolTokens = estimateToolTokens(basicTools)
                val basicNeeded = estimatedTokens + basicToolTokens + minOf(params.maxTokens.toLong(), 256L)
                if (basicTools.isNotEmpty() && basicNeeded <= effectiveContext) {
                    log.warn(
                        "Erste Nachricht: Kontextfenster ({} Tokens) reicht nicht f\u00fcr {} Tools (~{} Tokens); " +
                            "sende nur die Basis-Tools {} (~{} Tokens, Gesamt ~{} Tokens).",
                        effectiveContext,
                        tools.size,
                        toolTokens,
                        basicTools.map { it.name },
                        basicToolTokens,
                        basicNeeded
                    )
                    val allToolCount = tools.size
                    tools = basicTools
                    val msg = newMessageId("sys")
                    // The notice is stored with a title, so it is visible to the user and, after a
                    // rebuild from storage, also to the model.
                    val text = "Das Kontextfenster (${effectiveContext} Tokens) ist zu klein f\u00fcr alle ${allToolCount} Tools (~${toolTokens} Tokens). Es werden nur die Basis-Tools gesendet (Dateien lesen/schreiben/bearbeiten und Shell, ~${basicToolTokens} Tokens). F\u00fcr alle Tools: Kontextfenster erh\u00f6hen (Einstellungen \u2192 Provider & Modelle \u2192 Llama (lokal) \u2192 Kontextfenster) oder das Modell-Tool-Profil einschr\u00e4nken."
                    val newMsgs = conversation.messages + StoredMessage(msg, MessageRole.SYSTEM, text, title = "Tools reduziert", kind = MessageKind.NORMAL)
                    conversation = conversation.copy(messages = newMsgs, updatedAt = System.currentTimeMillis())
                    saveConversation()
                } else {
                    // From here on the request goes through `withoutTools` and carries no tool
                    // definitions.
                    toolsDisabled = true
                    log.warn(
                        "Erste Nachricht: Kontextfenster ({} Tokens) zu klein f\u00fcr {} Tools (~{} Tokens, Gesamt ~{} Tokens). " +
                            "Deaktiviere Tools f\u00fcr die erste Nachricht.",
                        effectiveContext,
                        tools.size,
                        toolTokens,
                        needed
                    )
                    val msg = newMessageId("sys")
                    val text = I18n.strings.get("chat.toolsDeactivatedTitle")
                    val textBody = I18n.strings.format("chat.toolsDeactivatedContent", tools.size, toolTokens, effectiveContext) + "\n\n" + I18n.strings.get("chat.toolsDeactivatedHint")
                    val newMsgs = conversation.messages + StoredMessage(msg, MessageRole.SYSTEM, textBody, title = text, kind = MessageKind.NORMAL)
                    conversation = conversation.copy(messages = newMsgs, updatedAt = System.currentTimeMillis())
                    saveConversation()
                }
            }
        }

        // Gesammelte Hinweise des lokalen Llama-Servers einmal als Systemnachricht sichtbar machen.
        if (provider.isLlamaProvider) {
            // Any notices the local llama server has collected are shown once as a titled system
            // message. Nothing is added when there are none.
            val notices = LlamaServerNotices.drain()
            if (notices.isNotEmpty()) {
                val msgId = newMessageId("sys")
                val noticeTitle = I18n.strings.get("chat.llamaNoticeTitle")
                val noticeText = notices.joinToString("\n")
                val messages = conversation.messages + StoredMessage(msgId, MessageRole.SYSTEM, noticeText, title = noticeTitle, kind = MessageKind.NORMAL)
                conversation = conversation.copy(messages = messages, updatedAt = System.currentTimeMillis())
                saveConversation()
            }
        }

        // An AI-generated title requires both that title mode and the TITLE tool group in the
        // profile.
        val titleEnabled = getSettings().chatTitleMode == ChatTitleMode.AI_GENERATED
            && toolGroupEnabled(ModelToolGroup.TITLE)

        // Neue Konversation: den Aufruf von set_chat_title per Systemanweisung erzwingen.
        if (toolsAllowed && !toolsDisabled && titleEnabled) {
            val hasTitleTool = tools.any { it.name == "set_chat_title" }
            // Only an untitled chat whose tool list actually contains `set_chat_title` gets the
            // mandatory instruction. `withoutTools` drops it again whenever tools are off.
            if (hasTitleTool && conversation.title == "Neue Konversation") {
                history.add(ProtocolMessage.System("[SYSTEM INSTRUCTION - not from user] This is a MANDATORY step. You MUST first call the 'set_chat_title' tool BEFORE you answer the following user request. The title should summarize the topic in at most 3-5 words. Do not output any explanatory text when calling it. If you do not call the tool, you cannot process the request."))
            }
        }

        // `turn` counts completed tool rounds and forced continuations against `maxTurns`. The
        // empty-compression counter starts at 0 for each user request.
        var turn = 0
        consecutiveEmptyCompressions = 0
        // Wiederholungen des Turns nach einem Provider-Kontextueberlauf.
        var overflowReplayCount = 0
        val maxTurns = getSettings().maxTurns
        var titleEnforcementAttempts = 0
        val maxTitleEnforcementAttempts = 2

        mainLoop@ while (true) {
            // The tool list is read on every pass, because the retries below can shrink it or
            // switch tools off between passes.
            val baseTools = if (toolsAllowed && !toolsDisabled) tools else emptyList()
            // Vor dem Senden: Medien auf das Byte-Budget deckeln – fuer jeden Provider, nicht nur lokal.
            pruneMediaToByteBudget()

            // Alte Tool-Ausgaben im Request beschneiden.
            pruneOldToolResultsInRequest()

            // Bei Bedarf komprimieren, bevor die Tools an das Budget angepasst werden.
            maybeCompress(toolTokens = estimateToolTokens(baseTools))
            // Bei lokalen Providern die Tools an das verbleibende Eingabe-Budget anpassen.
            val (turnTools, toolStage) = if (baseTools.isNotEmpty() && provider.isLocalProvider) {
                // Only local providers get the staged tool trimming. It runs after pruning and
                // compression, so it sees the smallest estimate this pass can reach.
                fitToolsToContext(
                    baseTools,
                    conversation.planMode,
                    estimatedTokens,
                    ContextBudget.usableInputTokens(provider.contextWindow, params.maxTokens)
                )
            } else {
                // Remote providers always get the full list. For them an overflow is handled by
                // the one-time replay below.
                Pair(baseTools, ToolBudgetStage.FULL)
            }
            val effectiveTools = turnTools
            // The token size of the list actually sent feeds the stage notice and any forced
            // compression during overflow handling.
            val toolTokens = estimateToolTokens(effectiveTools)
            notifyToolBudgetStage(toolStage, effectiveTools, toolTokens)
            // Getriggerten AGENTS-Kontext vor dem Senden injizieren.
            maybeInjectTriggeredContext()
            // Without tools the model gets a filtered copy. `history` itself keeps its tool
            // messages for later turns.
            val messagesToSend = if (toolsAllowed && !toolsDisabled) history else withoutTools(history)

            // Each request starts with an empty live message, so text from a discarded pass does
            // not leak into the new answer.
            liveMessage = LiveMessageState()
            val result: StreamResult
            try {
                // Rate-limit errors are retried here, and on each retry the partially streamed
                // live message is replaced by an empty one.
                result = withRateLimitRetry(
                    onRetry = { liveMessage = LiveMessageState() }
                ) {
                    // Every streamed event goes to `handleStreamEvent`, which builds the live
                    // message the UI shows. The returned result holds the final text, tool calls,
                    // finish reason and token counts.
                    engine.streamOnce(
                        messages = messagesToSend,
                        tools = effectiveTools,
                        params = params,
                        onEvent = { event -> handleStreamEvent(event) }
                    )
                }
            } catch (exception: ApiHttpException) {
                // Einmaliger Retry bei einem Kontextueberlauf des Providers: alte Medien entfernen,
                // den Verlauf komprimieren und den Turn wiederholen.
                if (overflowReplayCount < 1 && ContextBudget.isContextOverflow(exception.message, exception.statusCode)) {
                    // Only one overflow replay is allowed per turn. Old images are replaced first,
                    // then a forced compression runs, and the turn is sent again only if that
                    // compression succeeded. Otherwise the error is rethrown.
                    overflowReplayCount += 1
                    log.warn(
                        "Provider-Kontextüberlauf (HTTP {}): {} – Medien in alten Nachrichten ersetzen " +
                            "und einmalig komprimieren (Medien im Request: {} KB)",
                        exception.statusCode,
                        exception.message,
                        ContextBudget.mediaBytes(history) / 1024
                    )
                    // Erst Bildbytes aus dem gespeicherten Verlauf nehmen, dann komprimieren.
                    dropHistoricalMedia()
                    if (maybeCompress(true, toolTokens)) {
                        appendSystemNotice(
                            I18n.strings.get("chat.contextOverflowReplay"),
                            "chat.contextOverflowTitle"
                        )
                        continue@mainLoop
                    }
                }
                // Any other HTTP error, or an overflow that could not be handled, ends the turn;
                // `runGeneration` then shows it as the error.
                throw exception
            }
            // Den exakten Provider-Wert nie mit der lokalen Schätzung verlieren.
            lastKnownUsage = maxOf(lastKnownUsage, result.inputTokens)
            // The estimate never drops within a turn: it takes the largest of its previous value,
            // the provider's figure and a fresh count. Example: previous 9,000, provider 11,500,
            // recount 10,200 gives 11,500.
            estimatedTokens = maxOf(estimatedTokens, maxOf(lastKnownUsage, estimateTokens(history)))
            updateContextPercentage()

            // Reasoning-/Thinking-Modelle (Qwen3, DeepSeek-R1, …) verbrauchen manchmal ihr GESAMTES
            // max_tokens-Budget innerhalb ihres Denkens und liefern dann keinen Antwort-Inhalt und keinen
            // Tool-Call (finish_reason=length). Dann wird die Fallback-Leiter schrittweise durchlaufen,
            // bevor der Turn mit einem Hinweis abgebrochen wird.
            if (result.content.isBlank() && result.toolCalls.isEmpty() && result.finishReason == "length") {
                // The fallback is built from the provider kind and the current thinking,
                // output-limit and temperature settings. Each call to `nextStep` returns the next
                // milder setting, or null when the ladder is used up.
                val fallback = reasoningFallback ?: ReasoningOutputFallback(
                    provider.kind,
                    params.thinking,
                    params.maxTokens,
                    params.temperature
                ).also { reasoningFallback = it }
                val step = fallback.nextStep()
                if (step != null) {
                    val statusTitle = I18n.strings.get(step.titleKey)
                    val text = I18n.strings.format(
                        step.contentKey,
                        provider.model,
                        step.params.maxTokens,
                        step.params.thinkingBudget ?: 0
                    )
                    log.warn(
                        "Leere Antwort mit finish_reason=length (max_tokens={}) – Fallback: {}",
                        step.params.maxTokens,
                        statusTitle
                    )
                    // Only a PROMPT step adds an instruction to keep the reasoning short. The
                    // other steps only change the parameters.
                    if (step.type == ReasoningOutputFallback.StepType.PROMPT) {
                        history.add(
                            ProtocolMessage.System(
                                "[SYSTEM INSTRUCTION - not from user] Your previous turn consumed its entire output " +
                                    "budget on thinking/reasoning and returned no answer or tool call. Think very briefly " +
                                    "this time and deliver the answer or the required tool call immediately, within a " +
                                    "few sentences of reasoning at most. Do not reproduce a long reasoning chain."
                            )
                        )
                    }
                    // Einen sichtbaren Systemstatus zum persistenten Verlauf hinzufuegen und exakt
                    // denselben Prompt mit der abgestuften Ausgabegrenze automatisch wiederholen.
                    run {
                        // Every step leaves a visible system notice with the new output limit, so
                        // the user can see why the answer takes longer.
                        val noticeId = newMessageId("sys-reasoning")
                        val updatedHistory = conversation.messages + StoredMessage(
                            id = noticeId,
                            role = MessageRole.SYSTEM,
                            content = text,
                            title = statusTitle,
                            kind = MessageKind.NORMAL
                        )
                        conversation = conversation.copy(
                            messages = updatedHistory,
                            updatedAt = System.currentTimeMillis()
                        )
                        saveConversation()
                    }
                    // The same history is sent again with the parameters of the step. No assistant
                    // message was added, so nothing has to be removed.
                    params = step.params
                    continue@mainLoop
                }

                // The ladder is used up. A stored notice explains the cause and the turn ends
                // without an assistant message in either the history or the conversation.
                log.warn(
                    "Leere Antwort mit finish_reason=length (max_tokens={}) – Fallback-Leiter erschöpft",
                    params.maxTokens
                )
                val msgId = newMessageId("sys")
                val text = "Das Modell '${provider.model}' hat sein Ausgabe-Budget (max_tokens=${params.maxTokens}) " +
                    "vollständig im Reasoning (Thinking) verbraucht und deshalb keine Antwort bzw. keinen Tool-Call " +
                    "geliefert (finish_reason=length), auch nach den Fallback-Versuchen " +
                    "(Thinking-Budget deckeln / Thinking aus / Prompt-Retry). Erhöhe in den Einstellungen die " +
                    "'Maximale Ausgabe-Tokens' oder wähle ein anderes Modell. Versuche alternativ, die Anfrage " +
                    "in kleinere Schritte aufzuteilen."
                val updatedHistory = conversation.messages + StoredMessage(
                    id = msgId, role = MessageRole.SYSTEM, content = text,
                    title = "Antwort abgebrochen – Ausgabe-Budget erschöpft", kind = MessageKind.NORMAL
                )
                conversation = conversation.copy(messages = updatedHistory, updatedAt = System.currentTimeMillis())
                saveConversation()
                return
            }
            // Eine gültige Antwort setzt die Fallback-Leiter für den nächsten Turn zurück.
            reasoningFallback = null
            // A usable answer restores the user's settings for the next request of this turn.
            params = baseParams

            // Leere erste Antwort trotz angebotener Tools: bei lokalen Providern mit den Basis-Tools,
            // sonst ohne Tools erneut versuchen.
            val isFirstAssistant = conversation.messages.none { it.role == MessageRole.ASSISTANT }
            // These retries apply only while no assistant message exists yet and tools were
            // actually offered.
            if (isFirstAssistant && toolsAllowed && !toolsDisabled && tools.isNotEmpty()) {
                if (result.content.isBlank() && result.toolCalls.isEmpty()) {
                    // A local provider gets one retry with the file and shell tools only, and only
                    // if that set is smaller than the current list. Otherwise, or when the set is
                    // empty, tools are dropped entirely.
                    val basicTools = if (provider.isLocalProvider) {
                        tools.filter { ModelToolGroup.ofTool(it.name) in BASIC_TOOL_GROUPS }
                    } else {
                        emptyList()
                    }
                    if (basicTools.isNotEmpty() && basicTools.size < tools.size) {
                        log.warn(
                            "Erste Nachricht: Leere Antwort ohne Tool-Calls (finishReason={}, input={}, output={}, tools={}) - " +
                                "wiederhole mit den Basis-Tools ({})",
                            result.finishReason,
                            result.inputTokens,
                            result.outputTokens,
                            tools.size,
                            basicTools.size
                        )
                        val originalCount = tools.size
                        tools = basicTools
                        appendSystemNotice(
                            "Das Modell hat mit " + originalCount + " Tools leer geantwortet. Es wird mit den " +
                                "Basis-Tools erneut versucht (Dateien + Shell, " + basicTools.size + " Tools).",
                            "chat.toolsDeactivatedTitle"
                        )
                        continue@mainLoop
                    }

                    // As the last resort for an empty first answer, the turn is retried without
                    // any tools. The stored notice names the tool count and the finish reason.
                    toolsDisabled = true
                    log.warn(
                        "Erste Nachricht: Leere Antwort ohne Tool-Calls (finishReason={}, input={}, output={}, tools={}) - wiederhole ohne Tools",
                        result.finishReason,
                        result.inputTokens,
                        result.outputTokens,
                        tools.size
                    )
                    val msgId = newMessageId("sys")
                    val text = I18n.strings.get("chat.toolFallbackTitle")
                    val textBody = I18n.strings.format("chat.toolFallbackContent", tools.size, result.finishReason ?: "unbekannt")
                    val updatedHistory = conversation.messages + StoredMessage(msgId, MessageRole.SYSTEM, textBody, title = text, kind = MessageKind.NORMAL)
                    conversation = conversation.copy(messages = updatedHistory, updatedAt = System.currentTimeMillis())
                    saveConversation()
                    continue@mainLoop
                }
            }

            val isSubsequentAssistant = conversation.messages.any { it.role == MessageRole.ASSISTANT }
            // An empty answer later in the chat forces a compression and a retry. If the
            // compression fails, the code falls through to the empty-answer handling below.
            if (isSubsequentAssistant && result.content.isBlank() && result.toolCalls.isEmpty()) {
                log.warn("Leere Antwort bei Folge-Nachricht (finishReason={}) - versuche Kontextkomprimierung", result.finishReason)
             
                if (maybeCompress(true, toolTokens)) {
                    consecutiveEmptyCompressions++
                    log.warn("Leere Antwort in Folge (#{}): wiederhole Turn mit komprimiertem Verlauf", consecutiveEmptyCompressions)
                  
                    // The fourth empty answer in a row, each after a successful compression, ends
                    // the run with an exception, which `runGeneration` shows as the error.
                    if (consecutiveEmptyCompressions >= 4) {
                        throw IllegalStateException(
                            "Modell antwortet trotz $consecutiveEmptyCompressions aufeinanderfolgender Komprimierungen nicht " +
                                "(Tokens ~$estimatedTokens, Fenster ${chatProvider().contextWindow})."
                        )
                    }
                    continue@mainLoop
                }
            }
            // Die Serie leerer Antworten nach Komprimierung ist beendet.
            consecutiveEmptyCompressions = 0

            // Wir haben Tools angeboten, also kann set_chat_title vorhanden gewesen sein.
            // Wenn das Modell trotz AI_GENERATED keinen Titel-Tool-Call macht und die Konversation
            // noch "Neue Konversation" heisst, erzwingen wir den Call per zusaetzlicher Anfrage.
            if (!toolsDisabled && toolsAllowed && titleEnabled && conversation.title == "Neue Konversation") {
                // A response without the title call is discarded and the turn resent, at most
                // twice per turn. After that the answer is accepted, and the fallback after the
                // loop may still set a title.
                val hasTitleToolCall = result.toolCalls.any { it.name == "set_chat_title" }
                if (!hasTitleToolCall && titleEnforcementAttempts < maxTitleEnforcementAttempts) {
                    titleEnforcementAttempts++
                    history.add(
                        ProtocolMessage.System(
                            "[SYSTEM INSTRUCTION - not from user] You answered the user request without " +
                                "calling the mandatory tool 'set_chat_title'. This answer will not be " +
                                "accepted. Call 'set_chat_title' NOW first, before you answer the request. " +
                                "Attempt $titleEnforcementAttempts/$maxTitleEnforcementAttempts."
                        )
                    )
                    // Die Antwort wird nicht in den Verlauf uebernommen; der Turn wird erneut gesendet.
                    continue@mainLoop
                }
            }

            // Weder Antwort noch Tool-Calls: als technischen Fehler anzeigen und den Turn beenden.
            if (result.content.isBlank() && result.toolCalls.isEmpty()) {
                // Neither text nor tool calls: a localized error text becomes the assistant's
                // content in both the history and the stored conversation, and the turn ends.
                log.error(
                    "Modell lieferte keine Antwort (finishReason={}, input={}, output={})",
                    result.finishReason,
                    result.inputTokens,
                    result.outputTokens
                )
                val errorMsg = I18n.strings.get("chat.noResponseError")
                liveMessage?.content = errorMsg
                history.add(
                    ProtocolMessage.Assistant(
                        content = liveMessage?.content ?: "",
                        toolCalls = emptyList(),
                        thinking = liveMessage?.thinking,
                        reasoningFieldPresent = liveMessage?.reasoningFieldPresent ?: false
                    )
                )
                finalizeAssistant()
                break@mainLoop
            }

            // Ab hier gelten die normalen Pfade fuer Antwort und Tool-Calls.
            history.add(ProtocolMessage.Assistant(result.content, result.toolCalls, result.thinking, result.reasoningFieldPresent || result.thinking.isNotBlank()))

            // Without tool calls the answer is final. The open-task check may still force another
            // pass, but only while tools are allowed and the turn limit has not been reached.
            if (result.toolCalls.isEmpty()) {
                finalizeAssistant()

                // A `maxTurns` of zero or less means no limit on forced continuations.
                if (toolsAllowed && (maxTurns <= 0 || turn < maxTurns)) {
                    val todoDecisionMade = validateOpenTasks(result)

                    if (todoDecisionMade) {
                        turn++
                        continue@mainLoop
                    }
                }

                break@mainLoop
            }

            // Image turns are collected and appended only after all tool results, so the tool
            // results stay directly behind the assistant message that requested them.
            val pendingImageMessages = mutableListOf<ProtocolMessage.User>()
            result.toolCalls.forEach { call ->
                statusText = I18n.strings.format("chat.statusTool", call.name)
                // Each executed call advances the reminder tracker, and calls whose name starts
                // with `task_` are flagged separately.
                todoReminderTracker.onToolCallExecuted(call.name.startsWith("task_"))

                // Calls run one after another in the order the model listed them, and each result
                // is recorded before the next call starts.
                val execution = handleToolExecution(call)
                var content = execution.content
                val isError = execution.isError

                // Zähle Fehler für den proaktiven Reminder
                toolFailureTracker.onToolResult(call.name, isError)

                // Den Dateipfad des ausgeführten Tools als Trigger-Pfad merken
                extractToolPath(call.argumentsJson)?.let { turnTriggerPaths.add(it) }

                // Tool-Bilder fuer das aktuelle Modell aufbereiten.
                val preparedImages = prepareToolImages(call.name, execution.images)
                // When every image was dropped for lack of vision support, a hint is appended so
                // the model knows that images existed.
                val imageHint = if (execution.images.isNotEmpty() && preparedImages.isEmpty()) {
                    // Das Tool hat Bilder erzeugt, die das Modell nicht annimmt – einen Hinweis anhaengen.
                    "\n[Hint: the tool produced images, but the current model does not accept image input - " +
                        "they were not sent. Use a vision-capable model to look at them.]"
                } else ""
                content += imageHint
                // The result goes through the same event handler as streamed events, so the live
                // tool call gets its text, error flag, images and media reference.
                handleStreamEvent(ChatEvent.ToolResult(call.id, call.name,
                    content,
                    isError,
                    preparedImages
                ))

                // Charts and screenshots send only their summary text to the model; the image data
                // stays in the live tool call. All other results may be moved out to the store
                // when they are large.
                val isChart = content.startsWith("CHART_IMAGE:")
                val isScreenshotImage = content.startsWith("SCREENSHOT_IMAGE:")
                val modelFacingContent = when {
                    isChart -> {
                        val parts = content.split(":", limit = 3)
                        if (parts.size == 3) parts[1] else content
                    }
                    isScreenshotImage -> {
                        // Nur die kompakte Zusammenfassung geht in den Verlauf.
                        parseScreenshotResult(content)?.summary ?: content
                    }
                    else -> offloadToolResultIfLarge(call, content, isError)
                }

                // Bilder des Live-Tool-Calls als eigene User-Nachricht nach den Tool-Ergebnissen nachreichen.
                val ref = liveMessage?.toolCalls?.firstOrNull { it.id == call.id }
                // Only images attached to the live tool call, as prepared or parsed by the event
                // handler, are forwarded to the model.
                val imagesForTurn = ref?.images.orEmpty()
                if (imagesForTurn.isNotEmpty()) {
                    pendingImageMessages.add(
                        ProtocolMessage.User(
                            content = toolImageTurnLabel(call.name, modelFacingContent),
                            images = imagesForTurn
                        )
                    )
                }

                // The result text is wrapped with the media reference of the live call, if it has
                // one, so later messages can refer to the image by number.
                history.add(ProtocolMessage.Tool(
                    toolCallId = call.id,
                    name = call.name,
                    content = MediaReferences.modelFacingResult(modelFacingContent, ref?.reference),
                    isError = isError
                ))
            }
            // Any collected image turns are appended after the tool results, followed by one
            // recount.
            if (pendingImageMessages.isNotEmpty()) {
                pendingImageMessages.forEach { history.add(it) }
                estimatedTokens = estimateTokens(history)
                updateContextPercentage()
            }

            // AGENTS-Dateien zu den neuen Trigger-Pfaden laden.
            maybeLoadAgentsFiles(turnTriggerPaths.toList())
            
            // The status is cleared after the tool round; it had named the last tool run.
            statusText = null

            // The assistant message is stored only now, after the tool results, so the stored tool
            // calls carry their results.
            finalizeAssistant()

            // Checked after every tool round; the reminder fires only when the tracker reports
            // repeated failures of one tool.
            maybeInjectToolFailureReminder()

            // A positive `maxTurns` caps the number of tool rounds, and the loop ends once it is
            // reached.
            turn++

            if (maxTurns > 0 && turn >= maxTurns) break@mainLoop
        }
       
        // Cleared again because the empty-answer path and the forced-continuation path can leave
        // the loop with a tool status still shown.
        statusText = null

        // Fallback: Hat das Modell keinen Titel gesetzt, ihn aus der ersten Nutzernachricht erzeugen.
        if (titleEnabled && conversation.title == "Neue Konversation") {
            // When the model never set a title, one extra model call derives a title from the
            // first user message, not from the answer.
            val firstUserMessage = conversation.messages.firstOrNull { it.role == MessageRole.USER }?.content
            if (!firstUserMessage.isNullOrBlank()) {
                generateTitleFromUserMessage(firstUserMessage)
            }
        }
    }

    // Builds the copy sent without tools: system messages that mention `set_chat_title` are
    // dropped, and the others lose their task-management section. Assistant messages with no text
    // are dropped, the rest lose their tool calls, and tool results are removed.
    private fun withoutTools(messages: List<ProtocolMessage>): List<ProtocolMessage> =
        messages.mapNotNull { m ->
            when (m) {
                is ProtocolMessage.System -> {
                    if (m.content.contains("set_chat_title")) null
                    else m.copy(content = stripToolInstructions(m.content))
                }
                is ProtocolMessage.User -> m
                is ProtocolMessage.Assistant -> {
                    if (m.content.isNotBlank()) {
                        m.copy(toolCalls = emptyList())
                    } else null
                }
                is ProtocolMessage.Tool -> null
            }
        }

    private fun stripToolInstructions(prompt: String): String {
        val idx = prompt.indexOf("**TASK MANAGEMENT:**")
        // The cut happens only when the marker comes after the start of the prompt. A prompt that
        // starts with it, or lacks it, is returned unchanged.
        return if (idx > 0) prompt.substring(0, idx).trim() else prompt
    }

    // ----- Send / stream ----------------------------------------------------

    /**
     * The reference number for a new media tool call is the count of references
     * already stored in the conversation plus the tool calls in the live message
     * that already carry a reference, plus one.
     */
    private fun nextReferenceIndex(): Int {
        // Example: 3 references already stored plus 1 live call that already has one gives 5 for
        // the next media result.
        val savedPlusPending = MediaReferences.count(conversation.messages) +
                (liveMessage?.toolCalls?.count { it.reference != null } ?: 0)
        return savedPlusPending + 1
    }

    internal fun handleStreamEvent(event: ChatEvent) {
        // Events that arrive when no live message exists, such as after finalizing, are ignored.
        val live = liveMessage ?: return
        when (event) {
            is ChatEvent.TextDelta -> live.content += event.text
            is ChatEvent.ThinkingChunk -> {
                live.thinking += event.text
                live.reasoningFieldPresent = true
            }
            ChatEvent.ThinkingFieldPresent -> live.reasoningFieldPresent = true
            is ChatEvent.ToolCallStarted -> {
                // Repeated start events for the same id are ignored, so a call appears only once.
                if (live.toolCalls.none { it.id == event.id }) {
                    live.toolCalls.add(LiveToolCallState(event.id, event.name))
                }
            }
            is ChatEvent.ToolCallArgsDelta -> {
                // Argument chunks can arrive before the start event. A nameless placeholder then
                // collects them, and the finish event supplies the name.
                val tc = live.toolCalls.find { it.id == event.id } ?: LiveToolCallState(event.id, "").also {
                    live.toolCalls.add(it)
                }
                tc.argumentsJson += event.argsJson
            }
            is ChatEvent.ToolCallFinished -> {
                // The finish event sets the final name. Its full argument string is used only when
                // nothing was streamed, so streamed arguments are never overwritten.
                live.toolCalls.find { it.id == event.id }?.let { tc ->
                    tc.name = event.name
                    if (tc.argumentsJson.isBlank()) tc.argumentsJson = event.argsJson
                }
            }
            is ChatEvent.ToolCallThoughtSignature -> {
                // A signature for an unknown id creates a placeholder call, which later events
                // with the same id then complete.
                val tc = live.toolCalls.find { it.id == event.id }
                if (tc != null) {
                    tc.thoughtSignature = event.signature
                } else {
                    // Handle standalone signature event
                    live.toolCalls.add(LiveToolCallState(event.id, "").apply {
                        thoughtSignature = event.signature
                    })
                }
            }
            is ChatEvent.ToolResult -> {
                // A result for an id with no live tool call is ignored.
                val tc = live.toolCalls.find { it.id == event.id } ?: return
                
                // Parse the content for special markers
                if (event.content.startsWith("CHART_IMAGE:")) {
                    // The format is "CHART_IMAGE:<summary>:<data>", split into at most three
                    // parts. The summary must not contain a colon, because the first colon after
                    // it starts the image data.
                    val parts = event.content.split(":", limit = 3)
                    if (parts.size == 3) {
                        tc.chartPngBase64 = parts[2]
                        tc.result = parts[1] 
                        tc.isError = false
                        tc.reference = nextReferenceIndex()
                    } else {
                        tc.result = event.content
                        tc.isError = event.isError
                    }
                } else if (event.content.startsWith("SCREENSHOT_IMAGE:")) {
                    // A screenshot result becomes a single image attachment plus its summary. A
                    // malformed result is kept as plain text with the original error flag.
                    val screenshot = parseScreenshotResult(event.content)
                    if (screenshot != null) {
                        tc.images = listOf(
                            ImageAttachment(
                                screenshot.mimeType,
                                screenshot.base64,
                                "Screenshot",
                            )
                        )
                        tc.result = screenshot.summary
                        tc.isError = false
                        tc.reference = nextReferenceIndex()
                    } else {
                        tc.result = event.content
                        tc.isError = event.isError
                    }
                } else {
                    // Generic success or error
                    tc.result = event.content
                    tc.isError = event.isError
                    // Generic results get a media reference only when they carry images, which
                    // keeps the numbering in `nextReferenceIndex` limited to media results.
                    if (event.images.isNotEmpty()) {
                        tc.images = event.images
                        tc.reference = nextReferenceIndex()
                    }
                }
            }
            is ChatEvent.Usage -> {
                // A reported input size can only raise the usage and the estimate; a smaller
                // report never lowers them.
                lastKnownUsage = max(lastKnownUsage, event.inputTokens)
                estimatedTokens = max(estimatedTokens, lastKnownUsage)
                updateContextPercentage()
            }
            is ChatEvent.Error -> error = event.message
            is ChatEvent.LlamaPhaseChanged -> {
                // Progress is a value only for the prompt-processing phase, so any other phase
                // clears it.
                live.llamaPhase = event.phase
                if (event.phase != LlamaPhase.PROCESSING_PROMPT) {
                    live.llamaPhaseProgress = null
                }
            }
            is ChatEvent.LlamaPromptProgress -> {
                live.llamaPhaseProgress = event.percent
            }
            else -> {}
        }
    }

    private fun finalizeAssistant() {
        val live = liveMessage ?: return

        // The `set_chat_title` call is left out of the stored message. The title change is
        // recorded as its own system notice instead.
        val finished = live.toolCalls
            .filter { it.name != "set_chat_title" }
            .map {
                StoredToolCall(
                    it.id,
                    it.name,
                    it.argumentsJson,
                    it.result,
                    it.isError,
                    it.thoughtSignature,
                    it.images,
                    it.chartPngBase64,
                    it.reference,
                )
            }

        val assistant = StoredMessage(
            id = newMessageId("msg"),
            role = MessageRole.ASSISTANT,
            content = live.content,
            thinking = live.thinking.ifBlank { null },
            reasoningFieldPresent = live.reasoningFieldPresent,
            toolCalls = finished,
        )

        val currentConv = conversation
        // A chat that still has the default title takes its title from the first line of the
        // answer, cleaned the same way as the other titles. Example: "**Sure, here is the plan:**"
        // becomes "Sure, here is the plan".
        val newTitle = if (currentConv.title == "Neue Konversation") {
            // Extract a short title from the first line of the response.
            live.content.trim()
                .lineSequence()
                .firstOrNull()
                ?.replace(Regex("[#*_`>\\-~|\"]+"), "")
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.removeSuffix(":")
                ?.removeSuffix(".")
                ?.removeSuffix("?")
                ?.removeSuffix("!")
                ?.take(32)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "Neue Konversation"
        } else {
            currentConv.title
        }

        conversation = currentConv.copy(
            title = newTitle,
            messages = currentConv.messages + assistant,
            updatedAt = System.currentTimeMillis(),
        )
        // Keep the live message while it has thinking to show and mark that
        // thinking as auto-collapsed; with no thinking, drop it right away.
        if (live.thinking.isNotBlank()) {
            // A live message with thinking text stays on screen, marked as collapsed, so its
            // reasoning remains viewable. Without thinking it is cleared at once.
            live.thinkingAutoCollapsed = true
        } else {
            liveMessage = null
        }
        saveConversation()
    }

        /**
         * Erzeugt automatisch einen prägnanten Chat-Titel aus einer User-Nachricht.
         * Greift nur, solange der Titel noch der Standardtitel ist.
         */
        private suspend fun generateTitleFromUserMessage(userText: String) {
            // Returns at once once the chat has a title, so the extra model call is never made
            // without need.
            if (conversation.title != "Neue Konversation") return

            try {
                val titlePrompt = listOf(
                    ProtocolMessage.System(
                        "Summarize the following message/request in 3-5 words as a short chat title. " +
                        "Reply with only the title, without any introduction or additional explanations."
                    ),
                    ProtocolMessage.User(userText)
                )

                val responseBuilder = StringBuilder()
                // A direct provider call without tools, with temperature 0.2, at most 64 output
                // tokens and thinking off. Only text chunks are collected.
                engine.provider().streamChat(
                    titlePrompt,
                    emptyList(),
                    GenerationParams(0.2, 64, false)
                ) { event ->
                    // Nur Text der Mitteilung für Chat-Titel/KI-Titel sammeln; other event types
                    // leave the builder unchanged.
                    if (event is ChatEvent.TextDelta) responseBuilder.append(event.text)
                }

                val semanticTitle = responseBuilder.toString()
                    .trim()
                    .replace(Regex("[#*_`>\\-~|\"]+"), "")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .removeSuffix(":")
                    .removeSuffix(".")
                    .removeSuffix("?")
                    .removeSuffix("!")
                    .take(32)
                    .trim()
                    .ifBlank { "Neue Konversation" }

                // The title is checked again after the call, because a title set while waiting
                // must not be overwritten.
                if (conversation.title == "Neue Konversation") {
                    conversation = conversation.copy(
                        title = semanticTitle,
                        updatedAt = System.currentTimeMillis()
                    )
                    saveConversation()
                }
            } catch (e: Exception) {
                // Any failure only logs a warning; the chat keeps its default title.
                log.warn("Fallback-Titelgenerierung fehlgeschlagen: {}", e.message)
            }
        }

    /**
     * Injiziert alle N User-Turns im Lernmodus eine Lehrkraft-Erinnerung als SYSTEM-Nachricht.
     * Nur bei LEARNING-Konversationen, nur wenn [AppSettings.learningModeReminderEnabled] aktiv ist.
     */
    private fun maybeInjectLearningReminder() {
        val conv = conversation
        if (conv.type != ConversationType.LEARNING) return
        val sett = getSettings()
        if (!sett.learningModeReminderEnabled) return
        // An interval below 1 is raised to 1. The reminder fires on user turns 1 + k·interval; for
        // example, with an interval of 3 it fires on turns 4, 7 and 10, and never on the first
        // turn.
        val interval = sett.learningModeReminderIntervalTurns.coerceAtLeast(1)
        val userTurns = conv.messages.count { it.role == MessageRole.USER }
        if (userTurns <= 1) return
        if ((userTurns - 1) % interval != 0) return

        val content = buildLearningReminderModelContent()
        // The model receives the bare reminder text, while the stored copy carries a visible
        // prefix and a localized title.
        history.add(ProtocolMessage.System(content))
        val msg = StoredMessage(
            id = newMessageId("sys-learn"),
            role = MessageRole.SYSTEM,
            kind = MessageKind.NORMAL,
            title = I18n.strings["chat.learningReminderTitle"],
            content = "[SYSTEM REMINDER]\n\n$content"
        )
        conversation = conv.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conv.messages + msg,
        )
        saveConversation()
        log.info("Lernmodus-Erinnerung injiziert (User-Turn {}, Intervall {})", userTurns, interval)
    }

    /**
     * Erinnert die KI an offene Plan-Tasks, solange noch welche offen sind.
     */
    private fun maybeInjectPlanReminder() {
        // Fires on every turn while any plan entry is open. It is not stored, and `maybeCompress`
        // adds it again after rebuilding the history.
        if (planTasks.isEmpty()) return
        val openPlanTasks = openPlanCount()
        if (openPlanTasks <= 0) return
        val content = buildPlanReminderModelContent(formatOpenPlanTasks(), openPlanTasks)
        history.add(ProtocolMessage.System(content))
        log.info("Langfristiger-Plan-Erinnerung injiziert ({} offen)", openPlanTasks)
    }

    /** Erinnert die KI im Plan-Modus an die Plan-Modus-Regeln. */
    private fun maybeInjectPlanModeReminder() {
        // Added on every turn in plan mode and never stored, so the rules are restated close to
        // the latest request.
        if (!conversation.planMode) return
        history.add(ProtocolMessage.System(buildPlanModeReminderModelContent()))
        log.debug("Plan-Modus-Erinnerung injiziert (conv={})", id)
    }

    /**
     * Tool-Fehler-Erinnerung: wird injiziert, wenn der [ToolFailureReminderTracker] meldet,
     * dass dasselbe Tool mehrfach hintereinander fehlgeschlagen ist.
     */
    private fun maybeInjectToolFailureReminder() {
        // Without a reminder due or a known failing tool, nothing happens.
        if (!toolFailureTracker.shouldRemind()) return
        val toolName = toolFailureTracker.failedToolName ?: return
        val count = toolFailureTracker.failureCount

        val content = buildToolFailureReminderModelContent(toolName, count)
        history.add(ProtocolMessage.System(content))
        val msg = StoredMessage(
            id = newMessageId("sys-toolfail"),
            role = MessageRole.SYSTEM,
            kind = MessageKind.NORMAL,
            title = I18n.strings["chat.toolFailureReminderTitle"],
            content = I18n.strings.format("chat.toolFailureReminderContent", toolName, count)
        )
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conversation.messages + msg,
        )
        saveConversation()
        // Telling the tracker that the reminder was sent keeps the same streak from triggering it
        // again.
        toolFailureTracker.onReminderSent()
        log.info("Tool-Fehler-Erinnerung: Tool '{}' {}x hintereinander fehlgeschlagen", toolName, count)
    }

    /**
     * Tasklist-Reminder (Self-Verification).
     * Prüft, ob noch To-Dos offen sind, und erinnert die KI vehement daran.
     * Liefert true, wenn eine Erinnerung eingefügt wurde.
     */
    private suspend fun validateOpenTasks(lastResult: StreamResult): Boolean {
        // Returning true makes the caller send another pass; false lets the answer stand.
        if (!effectiveOpenTasksReminderEnabled()) return false

        // Abbruchbedingungen: Alle erledigt oder keine Tasks vorhanden
        if (allTasksCompleted() || taskList.tasks.isEmpty()) return false

        // Empty-Response-Check: KI hat nur Thinking gesendet, keinen sichtbaren Content → nicht erzwingen
        if (lastResult.content.isBlank() && lastResult.toolCalls.isEmpty()) {
            log.warn("KI lieferte leere Antwort (nur Thinking?) bei offenen Tasks – breche Task-Loop ab")
            return false
        }

        // After three forced continuations for one user message, a fourth check stores a visible
        // warning and lets the answer end even though tasks are still open.
        if (taskEnforcementAttempts >= 3) {
            val openCount = openTaskCount()
            log.warn("validateOpenTasks: Erzwingungs-Limit ({}) erreicht – beende Antwort trotz {} offener Tasks", 3, openCount)
            val warn = StoredMessage(
                id = newMessageId("sys"),
                role = MessageRole.SYSTEM,
                kind = MessageKind.NORMAL,
                title = I18n.strings["chat.taskEnforcementCapTitle"],
                content = I18n.strings.format("chat.taskEnforcementCapContent", openCount)
            )
            conversation = conversation.copy(
                updatedAt = System.currentTimeMillis(),
                messages = conversation.messages + warn,
            )
            saveConversation()
            return false
        }
        val openCount = openTaskCount()
        val totalCount = taskList.countTotal()

        // Voller Reminder im Legacy-Modus, bei fälligem Fallback oder beim ersten Check des Durchlaufs
        val legacy = !todoReminderTracker.fallbackActive
        val shouldSendFallback = todoReminderTracker.shouldSendFallback(openCount)
        val firstCheckOfThisRun = !todoReminderFallbackSentThisRun
        val useFullReminder = legacy || shouldSendFallback || firstCheckOfThisRun

        // Only full reminders sent in fallback mode are recorded with the tracker and the run
        // flag.
        if (useFullReminder && !legacy) {
            todoReminderFallbackSentThisRun = true
            todoReminderTracker.onReminderSent()
        }

        log.info("validateOpenTasks: $openCount/$totalCount Tasks noch offen; legacy=$legacy fallbackDue=$shouldSendFallback firstCheck=$firstCheckOfThisRun fullReminder=$useFullReminder")
        val reminderContent = if (useFullReminder) {
            if (legacy) {
                "You still have $openCount of $totalCount tasks unresolved. Before you can end your response, every task must be either completed or cancelled - otherwise the system will keep reminding you.\nTasks are scoped to THIS response only and cannot carry over to the next user message. If a task cannot be completed with tools right now (e.g. it needs the user's next message, an approval, or a future external event), mark it as cancelled and mention that remaining step in your reply text instead - do NOT keep it open and do NOT wait for a reply.\nOtherwise set exactly ONE open task to 'in_progress' via task_set_status (always only ONE task at a time) and work through it. Set finished tasks to 'completed'. Do NOT ask the user for a task ID - the IDs are listed below.\n\nOpen tasks:\n${formatOpenTaskList()}"
            } else {
                "Have you checked off everything you have already done? You still have $openCount open todo(s). If a todo was already completed by your recent tool calls (e.g. a file was written, a commit was made, a patch applied, or a targeted MCP action for exactly that todo succeeded), mark it as completed via task_toggle / task_set_status now. If a todo is no longer relevant - including one that can only continue after the user's next message - mark it as cancelled and mention the remaining step in your reply text. Do NOT start redundant work for todos that are already done and do NOT ask the user for task IDs.\n\nOpen todos:\n${formatOpenTaskList()}"
            }
        } else {
            "You still have $openCount open todo(s). You may only close your response when all todos are completed or cancelled. Tasks are scoped to this response only: mark finished todos as completed, and mark todos that can only continue after the user's next message (or another future event) as cancelled now via task_toggle / task_set_status."
        }
        // The model sees the reminder as a system message with a marker saying it does not come
        // from the user.
        history.add(ProtocolMessage.System("[SYSTEM REMINDER - not from user] $reminderContent"))

        // Fügt einen SYSTEM-Eintrag zur Konversation hinzu, damit der User die Reminder nachvollziehen kann.
        val reminderMsg = StoredMessage(
            id = newMessageId("sys"),
            role = MessageRole.SYSTEM,
            kind = MessageKind.NORMAL,
            title = if (useFullReminder) "Hast du alles abgehackt?" else "Open todos",
            content = "[SYSTEM REMINDER]\n\n$reminderContent"
        )
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conversation.messages + reminderMsg
        )
        saveConversation()

        // Counted only when a reminder was actually injected, which brings the session closer to
        // the limit above.
        taskEnforcementAttempts++
        return true
    }

    /**
     * Komprimiert die History, wenn das Kontextbudget überschritten ist
     * oder bei explizitem Aufruf mit [force]=true.
     */
    private suspend fun maybeCompress(force: Boolean = false, toolTokens: Long = 0L): Boolean {
        // Nothing is compressed before the first assistant answer, so the opening request is never
        // summarized away.
        if (conversation.messages.none { it.role == MessageRole.ASSISTANT }) return false

        val settings = getSettings()
        val contextWindow = chatProvider().contextWindow
        val thresholdPct = settings.compressionThreshold
        val usable = ContextBudget.usableInputTokens(contextWindow, settings.maxTokens)
        // Compression starts either when the message history alone passes the percentage threshold
        // of the window, or when history plus tools, or the reported usage, reaches the usable
        // input budget.
        val minForTrigger = ContextBudget.compressionTriggerTokens(contextWindow, settings.maxTokens, thresholdPct)
        val messageHistoryTokens = estimateTokens(history)

        // Token-Buchhaltung: wir nutzen das GRÖSSERE aus lokaler Schätzung (Nachrichten + Tool-Inhalte)
        // und dem letzten offiziellen Usage-Wert.
        val currentTokens = messageHistoryTokens + toolTokens
        // The estimate can only grow here, taking the larger of the reported usage and the local
        // count including tool schemas.
        estimatedTokens = maxOf(estimatedTokens, maxOf(lastKnownUsage, currentTokens))
        updateContextPercentage()

        val triggered = ContextBudget.isOverTrigger(messageHistoryTokens, contextWindow, settings.maxTokens, thresholdPct)
        // Der tatsächliche Prompt hat das nutzbare Budget erreicht.
        val overflow = contextWindow > 0 && maxOf(lastKnownUsage, currentTokens) >= usable

        if (!force && !triggered && !overflow) {
            log.debug(
                "Kontextbudget: usable={} threshold={} estimated={} (History {} + Tools {} = {}, usage={}, Fenster {}, maxTokens {})",
                usable, minForTrigger, estimatedTokens,
                messageHistoryTokens, toolTokens, currentTokens, lastKnownUsage, contextWindow, settings.maxTokens
            )
            return false
        }
        // A history holding only the system prompt and one more message has nothing to summarize.
        if (history.size <= 2) return false

        // At least one message is always kept. The split point keeps the newest messages within
        // both the message count and the token budget; a split at 1 or below would leave nothing
        // to compress.
        val keepMessages = settings.keepMessagesOnCompression.coerceAtLeast(1)
        val keepTokenBudget = ContextBudget.preserveRecentTokens(usable, settings.keepTokensOnCompression)
        val splitIndex = ContextBudget.computeKeepSplit(history, keepMessages = keepMessages, keepTokens = keepTokenBudget)
        if (splitIndex <= 1) return false

        // Anker, die ein Komprimieren überleben und nicht in den Summary-Input gehen:
        //  • die erste User-Nachricht der Session;
        //  • die aktive Task-Instruktion: die erste angeheftete (`pinned`) User-Nachricht.
        val firstUserContent = conversation.messages
            .firstOrNull { it.role == MessageRole.USER }?.content?.takeIf { it.isNotBlank() }
        // The first user message and the pinned active request survive every compression. They are
        // kept out of the summary input and put back verbatim afterwards.
        val activeTaskContent = conversation.messages
            .firstOrNull { it.pinned && it.role == MessageRole.USER }?.content?.takeIf { it.isNotBlank() }
        val anchorContents = listOfNotNull(firstUserContent, activeTaskContent).distinct()
        // Earlier summaries are fed back in, so the new summary merges them instead of stacking
        // several summaries.
        val existingSummaries = history.filter { it.isCompressionSummary() }
        // The slice starts after the system prompt and ends at the split point, without anchors
        // and old summaries, which are handled separately.
        val rawToCompress = history.subList(1, splitIndex)
            .filterNot { msg -> msg is ProtocolMessage.User && msg.content in anchorContents }
            .filterNot { it.isCompressionSummary() }
        if (rawToCompress.isEmpty()) return false

        // Ist der nicht komprimierbare Anteil allein schon zu groß, bringt eine Kompression nichts.
        val compressible = estimateTokens(rawToCompress) + estimateTokens(existingSummaries)
        // Everything that compression cannot shrink: kept messages, anchors, system prompt and
        // tool schemas. Example: history 40,000, compressible 8,000 and tools 5,000 give 37,000,
        // which is at least a usable 30,000, so compression is skipped.
        val fixedOverhead = messageHistoryTokens - compressible + toolTokens
        // The check applies only when the usable budget is at least 2,000 tokens. The skip notice
        // is shown once, until a compression succeeds again.
        if (usable >= 2000 && fixedOverhead >= usable) {
            log.warn("Kompression aussichtslos: nicht komprimierbarer Boden ~{} Tokens (davon Tools {}) >= usable {} – keine Kompression", fixedOverhead, toolTokens, usable)
            if (!compressionFailureNotified) {
                compressionFailureNotified = true
                appendSystemNotice(
                    I18n.strings.format("chat.compressionImpossible", toolTokens, usable),
                    titleKey = "chat.compressionSkippedTitle",
                )
            }
            return false
        }

        // Prune: ersetzt große Tool-Ergebnisse vor dem Zusammenfassen durch Platzhalter.
        val (prunedSlice, prunedSaved) = if (settings.pruneToolResults)
            // When enabled, large old tool results in the slice are moved to the store first, so
            // the summary input is smaller.
            pruneToolResultsForSummary(rawToCompress.toList())
        else rawToCompress.toList() to 0
        if (prunedSaved > 0) log.info("Prune vor Komprimierung: {} Tokens durch Handle-Platzhalter freigegeben", prunedSaved)
        val toCompress: List<ProtocolMessage> = existingSummaries + prunedSlice
        // Ein Slice ohne User-/Assistant-Text ist nicht zusammenfassbar.
        val summarizable = toCompress.summarizationReady()
        // A slice made only of tool traffic or metadata would produce an empty summary, so
        // compression is skipped.
        if (summarizable.none { it is ProtocolMessage.User || (it is ProtocolMessage.Assistant && it.content.isNotBlank()) }) {
            log.warn("Kompression übersprungen: Slice enthält keine zusammenfassbare Nachricht (nur Tool-Call-/Metadaten)")
            return false
        }
        val keepFromIdx = splitIndex
        // Anker, die im behaltenen Rest ohnehin vorkommen, werden nicht zusätzlich gehoistet.
        val keptPart = history.subList(keepFromIdx, history.size).toList()
        val keptUserContents = keptPart.filterIsInstance<ProtocolMessage.User>()
            .map { it.content }.toSet()
        // Anchors that already appear in the kept tail are not repeated in front of the summary.
        val anchorsToHoist = anchorContents.filterNot { it in keptUserContents }
        log.info(
            "Komprimiere Chat-History: {} Nachrichten von {} (~{} Tokens, History={}, Tools={}, usable={}, threshold={}, usage={}, Tail-Budget={}, Anker gehoistet: {}, Summaries gemerged: {})",
            toCompress.size, history.size, estimatedTokens, estimateTokens(history), toolTokens, usable, minForTrigger, lastKnownUsage, keepTokenBudget, anchorsToHoist.size, existingSummaries.size,
        )

        compressionPending = true
        compressionSummary = null
        // The expected summary headings and the last real user text are used to check the report
        // the model returns.
        val headings = CompressionHeadings.current()
        val lastRealUserText = conversation.messages
            .lastOrNull { it.role == MessageRole.USER }?.content

        val summary = try {
            // Summarizing is retried on rate limits like any other request. Whether earlier
            // summaries are being merged is passed along.
            var candidate = withRateLimitRetry {
                engine.summarize(toCompress, headings, existingSummaries.isNotEmpty())
            }
            var validation = SummaryValidator.validate(candidate, headings, lastRealUserText)
            var attempt = 1
            // Ungültiger Report: ein weiterer Versuch, der bessere Report nach Score gewinnt.
            while (!validation.valid && attempt < 2) {
                // At most two summary attempts are made. A retry replaces the first report only
                // when it scores higher; on a tie the first report stays.
                log.warn(
                    "Komprimierungs-Report ungültig (fehlend: {}, leer: {}, Reihenfolge: {}) – Versuch {}",
                    validation.missingHeadings, validation.emptySections, validation.outOfOrder, attempt + 1,
                )
                val retry = withRateLimitRetry {
                    engine.summarize(toCompress, headings, existingSummaries.isNotEmpty())
                }
                val retryValidation = SummaryValidator.validate(retry, headings, lastRealUserText)
                if (retryValidation.score > validation.score) {
                    candidate = retry
                    validation = retryValidation
                }
                attempt++
            }
            // A report that is invalid in form but has content is accepted with a warning. One
            // without content aborts the compression and leaves the history unchanged.
            if (!validation.valid) {
                if (!validation.hasSubstance) {
                    log.error(
                        "Komprimierung abgebrochen: Report nach {} Versuchen ohne Inhalt (fehlend: {}, leer: {})",
                        attempt, validation.missingHeadings, validation.emptySections,
                    )
                    compressionPending = false
                    if (!compressionFailureNotified) {
                        compressionFailureNotified = true
                        appendSystemNotice(I18n.strings.get("chat.compressionFailed"))
                    }
                    return false
                }
                log.warn(
                    "Komprimierungs-Report weicht vom Format ab (fehlend: {}, Reihenfolge: {}) – wird trotzdem übernommen",
                    validation.missingHeadings, validation.outOfOrder,
                )
            }
            candidate
        } catch (e: Exception) {
            val inputSystem = toCompress.count { it is ProtocolMessage.System }
            val firstKind = toCompress.firstOrNull()?.let { it::class.simpleName }
            log.error(
                "Komprimierung fehlgeschlagen: {} (Summarize-Input: {} Nachrichten, davon {} System, erste={}, Tools={})",
                e.message, toCompress.size, inputSystem, firstKind, toolTokens, e
            )
            compressionPending = false
            return false
        }

        // The new history is the system prompt, then the hoisted anchors, then the summary, then
        // the kept tail without duplicate anchors or old summaries.
        history.clear()
        history.add(ProtocolMessage.System(composedSystemPrompt()))
        anchorsToHoist.forEach { history.add(ProtocolMessage.User(it)) }
        history.add(ProtocolMessage.System("Compressed conversation history so far:\n$summary"))
        keptPart
            .filterNot { it is ProtocolMessage.User && it.content in anchorsToHoist }
            .filterNot { it.isCompressionSummary() }
            .forEach { history.add(it) }
        // Clearing the history removed the plan reminder, so it is added again when plan entries
        // are open.
        maybeInjectPlanReminder()
        // The reported usage described the longer history, so it is reset and the estimate
        // recounted.
        lastKnownUsage = 0L
        compressionFailureNotified = false
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()

        val compressionMarker = StoredMessage(
            id = newMessageId("compress"),
            role = MessageRole.SYSTEM,
            content = summary,
            kind = MessageKind.COMPRESSION,
        )
        val isAnchored: (StoredMessage) -> Boolean = { msg ->
            msg.role == MessageRole.USER && msg.content in anchorContents
        }
        // Turns im behaltenen Rest bleiben sichtbar; nur der Überschuss wird gefaltet.
        val keptUncompressedCount = keptPart.count { m ->
            (m is ProtocolMessage.User || m is ProtocolMessage.Assistant) &&
                !(m is ProtocolMessage.User && m.content in anchorContents)
        }
        // Only user and assistant turns that are visible, not folded and not anchors are counted.
        // The difference from the kept tail is how many of the oldest turns get folded; for
        // example, 10 visible turns with 4 kept fold the 6 oldest.
        val uncompressedCount = conversation.messages.count { !it.compressed &&
            (it.role == MessageRole.USER || it.role == MessageRole.ASSISTANT) && !isAnchored(it) }
        var rollToFold = uncompressedCount - keptUncompressedCount

        // Ältere Nachrichten als komprimiert markieren und den Marker an der Grenze einfügen.
        val updatedMessages = mutableListOf<StoredMessage>()
        var inserted = false
        for (old in conversation.messages) {
            // Every earlier compression marker is folded, so only the new marker stays active in
            // `buildProtocolFrom`.
            if (old.kind == MessageKind.COMPRESSION) {
                updatedMessages.add(if (old.compressed) old else old.copy(compressed = true))
                continue
            }
            // Pinned and anchored messages always stay unfolded, as do already folded messages and
            // roles outside user, assistant and tool.
            if (old.pinned || isAnchored(old)) {
                updatedMessages.add(old)
                continue
            }
            if (old.compressed || (old.role != MessageRole.USER && old.role != MessageRole.ASSISTANT && old.role != MessageRole.TOOL)) {
                updatedMessages.add(old)
                continue
            }
            // Messages are folded from the oldest on. Tool messages are folded along with them but
            // do not count against the number of turns; the marker is placed right after the last
            // folded turn.
            if (rollToFold > 0) {
                updatedMessages.add(old.copy(compressed = true))
                if (old.role == MessageRole.USER || old.role == MessageRole.ASSISTANT) rollToFold--
                if (rollToFold <= 0 && !inserted) {
                    updatedMessages.add(compressionMarker)
                    inserted = true
                }
                continue
            }
            // When nothing was left to fold, the marker goes in front of the first message that
            // stays visible.
            if (!inserted) {
                updatedMessages.add(compressionMarker)
                inserted = true
            }
            updatedMessages.add(old)
        }
        // If no position was found, the marker goes before the first visible user message that is
        // not an anchor, or at the end.
        if (!inserted) {
            val firstUncompressedIdx = updatedMessages.indexOfFirst {
                !it.compressed && it.role == MessageRole.USER && !isAnchored(it)
            }
            if (firstUncompressedIdx >= 0) updatedMessages.add(firstUncompressedIdx, compressionMarker)
            else updatedMessages.add(compressionMarker)
        }

        // Tool-Ergebnisse gefalteter Assistant-Turns werden mitgefaltet.
        val foldedToolIds = mutableSetOf<String>()
        // Tool-role messages belonging to a folded assistant message are folded as well, so no
        // visible result is left without its call.
        for (msg in updatedMessages) {
            if (msg.compressed && msg.role == MessageRole.ASSISTANT) {
                msg.toolCalls.forEach { foldedToolIds.add(it.id) }
                continue
            }
            if (!msg.compressed && msg.role == MessageRole.TOOL && msg.toolCallId in foldedToolIds) {
                updatedMessages[updatedMessages.indexOf(msg)] = msg.copy(compressed = true)
            }
        }
        conversation = conversation.copy(updatedAt = System.currentTimeMillis(), messages = updatedMessages)
        saveConversation()
        compressionPending = false
        // The summary is published for the UI only after the stored conversation has been updated.
        compressionSummary = summary
        log.info("Komprimierung abgeschlossen. Tokens nachher: ~{}", estimatedTokens)
        return true
    }

    private suspend fun handleToolExecution(call: ProtocolToolCall): ToolExecution {
        val imagesOut = mutableListOf<ImageAttachment>()
        // Images produced by the tool are collected through the mutable list and returned together
        // with the text and error flag.
        val (content, isError) = handleToolExecutionRaw(call, imagesOut)
        return ToolExecution(content, isError, imagesOut)
    }


    private suspend fun handleToolExecutionRaw(
        call: ProtocolToolCall,
        imagesOut: MutableList<ImageAttachment>
    ): Pair<String, Boolean> {
        // The profile check comes first, so a tool disabled for this model is refused even in plan
        // mode.
        profileBlockedTool(call.name)?.let { return it to true }

        if (conversation.planMode) {
            // In plan mode the plan rules may refuse the call, based on the tool, its MCP server,
            // the sandbox state and the settings; the reason is returned as an error result.
            val denied = PlanModeRules.blockedReason(
                toolName = call.name,
                mcpServerId = engine.mcpServerIdOfTool(call.name),
                shellSandboxed = effectiveShellSandboxEnabled(),
                settings = getSettings()
            )
            if (denied != null) {
                log.warn("Plan-Modus: Tool '{}' blockiert (conv={})", call.name, id)
                return denied to true
            }
        }

        // The history and stored-output tools run here against this session's data and never reach
        // the engine.
        if (call.name == "history_read") {
            return handleHistoryRead(call.argumentsJson)
        }
        if (call.name == "history_search") {
            return handleHistorySearch(call.argumentsJson)
        }
        if (call.name == "history_overview") {
            return handleHistoryOverview(call.argumentsJson)
        }
        if (call.name == "tool_result_read") {
            return handleToolResultRead(call.argumentsJson)
        }
        // A missing title is an error result. The title goes through the same cleaning as the
        // other title paths; a title that is empty after cleaning falls back to the default.
        if (call.name == "set_chat_title") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val rawTitle = args["title"]?.jsonPrimitive?.content
                    ?: return "Error: title is required" to true

                val cleanTitle = rawTitle
                    .replace(Regex("[#*_`>\\-~|\"]+"), "") // remove markdown + quotes
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .removeSuffix(":")
                    .removeSuffix(".")
                    .removeSuffix("?")
                    .removeSuffix("!")
                    .take(32)
                    .trim()
                    .ifBlank { "Neue Konversation" }

                // Only an untitled chat changes. Otherwise the call still reports success but
                // leaves the existing title in place.
                if (conversation.title == "Neue Konversation") {
                    val titleMsg = StoredMessage(
                        id = newMessageId("title"),
                        role = MessageRole.SYSTEM,
                        content = "Chat title updated to: $cleanTitle",
                        title = "Title updated",
                        kind = MessageKind.NORMAL
                    )
                    conversation = conversation.copy(
                        title = cleanTitle,
                        messages = conversation.messages + titleMsg,
                        updatedAt = System.currentTimeMillis()
                    )
                    saveConversation()
                }

                "Title set: $cleanTitle" to false
            } catch (e: Exception) {
                "Error setting title: ${e.message}" to true
            }
        }

        if (call.name == "ask_questions") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val questionsArray = args["questions"]?.jsonArray
                    ?: return "Error: questions array is required" to true

                // The `return`s inside the inline `map` lambdas leave `handleToolExecutionRaw`
                // itself, so the first missing required field ends the whole call with an error
                // result.
                val questions = questionsArray.map { qElem ->
                    val qObj = qElem.jsonObject
                    Question(
                        id = qObj["id"]?.jsonPrimitive?.content ?: return "Error: question id is required" to true,
                        question = qObj["question"]?.jsonPrimitive?.content ?: return "Error: question text is required" to true,
                        header = qObj["header"]?.jsonPrimitive?.content ?: return "Error: header is required" to true,
                        multiple = qObj["multiple"]?.jsonPrimitive?.content?.toBoolean() ?: false,
                        options = qObj["options"]?.jsonArray?.map { optElem ->
                            val optObj = optElem.jsonObject
                            QuestionOption(
                                label = optObj["label"]?.jsonPrimitive?.content ?: return "Error: option label is required" to true,
                                description = optObj["description"]?.jsonPrimitive?.content ?: "",
                                isRecommended = optObj["isRecommended"]?.jsonPrimitive?.content?.toBoolean() ?: false
                            )
                        } ?: return "Error: options array is required" to true
                    )
                }

                // Publishing the request shows the dialog. The call then suspends until
                // `submitQuestionAnswers` completes it or the run is cancelled.
                val req = QuestionRequest(questions)
                questionRequest = req
                val answers = req.deferred.await()
                questionRequest = null
                val answersJson = Json.encodeToString(ListSerializer(QuestionAnswer.serializer()), answers)
                "Questions answered:\n$answersJson" to false
            } catch (e: CancellationException) {
                // On cancellation the dialog is closed and the cancellation passed on, so the
                // generation stops instead of reporting an error.
                questionRequest = null
                throw e
            } catch (e: Exception) {
                questionRequest = null
                "Error asking questions: ${e.message}" to true
            }
        }

        if (call.name == "plan_create") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val title = args["title"]?.jsonPrimitive?.content
                    ?: return "Error: title is required" to true
                // The literal string "null" is treated like a missing parent id, so the entry goes
                // to the top level.
                val parentPlanId = args["parentPlanId"]?.jsonPrimitive?.content
                    ?.takeIf { it != "null" }
                val planId = createPlanTask(title, parentPlanId)
                "Long-term plan entry created: '$title' with plan ID '$planId'. It persists across user messages; update it as work progresses." to false
            } catch (e: Exception) {
                "Error creating plan entry: ${e.message}" to true
            }
        }

        if (call.name == "plan_delete") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val planId = args["planId"]?.jsonPrimitive?.content
                    ?: return "Error: planId is required" to true

                // An unknown plan id is refused with the list of open plan ids, so the model can
                // retry without asking the user.
                if (!containsPlanTaskId(planId)) return unknownPlanIdError(planId) to true
                deletePlanTask(planId)
                "Plan entry '$planId' deleted" to false
            } catch (e: Exception) {
                "Error deleting plan entry: ${e.message}" to true
            }
        }

        if (call.name == "plan_toggle") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val planId = args["planId"]?.jsonPrimitive?.content
                    ?: return "Error: planId is required" to true

                if (!containsPlanTaskId(planId)) return unknownPlanIdError(planId) to true
                // The value has to parse as "true"; any other text counts as false, and a missing
                // field is an error.
                val completed = args["completed"]?.jsonPrimitive?.content?.toBoolean()
                    ?: return "Error: completed is required" to true

                togglePlanTask(planId, completed)
                "Plan entry '$planId' ${if (completed) "marked as completed" else "set to not completed"}" to false
            } catch (e: Exception) {
                "Error toggling plan entry: ${e.message}" to true
            }
        }

        if (call.name == "plan_set_status") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val planId = args["planId"]?.jsonPrimitive?.content
                    ?: return "Error: planId is required" to true

                if (!containsPlanTaskId(planId)) return unknownPlanIdError(planId) to true
                val statusStr = args["status"]?.jsonPrimitive?.content?.uppercase()
                    ?: return "Error: status is required" to true
                // Matching ignores case and uses the enum name, so "in_progress" becomes
                // IN_PROGRESS; anything else is refused with the valid values.
                val status = TaskStatus.entries.find { it.name == statusStr }
                    ?: return "Error: unknown status '$statusStr' (valid: pending, in_progress, completed, cancelled)" to true

                setPlanTaskStatus(planId, status)
                "Plan entry '$planId' set to status '$statusStr'" to false
            } catch (e: Exception) {
                "Error setting plan status: ${e.message}" to true
            }
        }

        if (call.name == "task_create") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val title = args["title"]?.jsonPrimitive?.content
                    ?: return "Error: title is required" to true
                // The literal string "null" counts as no parent, so the task goes to the top
                // level.
                val parentTaskId = args["parentTaskId"]?.jsonPrimitive?.content
                    ?.takeIf { it != "null" }
                val taskId = createTask(title, parentTaskId)
                "Task created: '$title' with task ID '$taskId'." to false
            } catch (e: Exception) {
                "Error creating task: ${e.message}" to true
            }
        }

        if (call.name == "task_delete") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val taskId = args["taskId"]?.jsonPrimitive?.content
                    ?: return "Error: taskId is required" to true

                if (!containsTaskId(taskId)) return unknownTaskIdError(taskId) to true
                deleteTask(taskId)
                "Task '$taskId' deleted" to false
            } catch (e: Exception) {
                "Error deleting task: ${e.message}" to true
            }
        }

        if (call.name == "task_set_status") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val taskId = args["taskId"]?.jsonPrimitive?.content
                    ?: return "Error: taskId is required" to true

                // Unknown task ids are refused with the list of open tasks before the status text
                // is parsed.
                if (!containsTaskId(taskId)) return unknownTaskIdError(taskId) to true
                val statusStr = args["status"]?.jsonPrimitive?.content?.uppercase()
                    ?: return "Error: status is required" to true
                val status = TaskStatus.entries.find { it.name == statusStr }
                    ?: return "Error: unknown status '$statusStr' (valid: pending, in_progress, completed, cancelled)" to true

                setTaskStatus(taskId, status)
                "Task '$taskId' set to status '$statusStr'" to false
            } catch (e: Exception) {
                "Error setting task status: ${e.message}" to true
            }
        }

        if (call.name == "task_toggle") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val taskId = args["taskId"]?.jsonPrimitive?.content
                    ?: return "Error: taskId is required" to true

                if (!containsTaskId(taskId)) return unknownTaskIdError(taskId) to true
                val completed = args["completed"]?.jsonPrimitive?.content?.toBoolean()
                    ?: return "Error: completed is required" to true

                toggleTask(taskId, completed)
                "Task '$taskId' ${if (completed) "marked as completed" else "set to not completed"}" to false
            } catch (e: Exception) {
                "Error toggling task: ${e.message}" to true
            }
        }

        if (call.name == "create_chart") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val type = args["type"]?.jsonPrimitive?.content
                    ?: return "Error: type is required" to true
                val title = args["title"]?.jsonPrimitive?.content
                val xLabel = args["xLabel"]?.jsonPrimitive?.content
                val yLabel = args["yLabel"]?.jsonPrimitive?.content

                val xArray = args["x"]?.jsonArray
                    ?: return "Error: x (list of strings) is required" to true
                // Every x value is taken as a string. Non-numeric y values are silently left out,
                // so x and y can differ in length when they reach the renderer.
                val x = xArray.map { it.jsonPrimitive.content }

                val yArray = args["y"]?.jsonArray
                    ?: return "Error: y (list of numbers) is required" to true
                val y = yArray.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() }

                // Returns the chart marker string that `handleStreamEvent` and the tool loop split
                // into summary and image data.
                val result = ChartRenderer.render(type, title, x, y, xLabel, yLabel)
                "CHART_IMAGE:" + result.summary + ":" + result.pngBase64 to false
            } catch (e: Exception) {
                "Error creating chart: ${e.message}" to true
            }
        }

        // Live state of this tool call in the message currently being generated
        val liveToolCall = liveMessage?.toolCalls?.firstOrNull { it.id == call.id }
        // Only tools with the script prefix stream output. Each chunk is appended to the live tool
        // call, and chunks are dropped when no live call exists.
        val onLog: (suspend (String) -> Unit)? = if (call.name.startsWith(scriptTools.toolPrefix))
            // A chunk without an active call is dropped; chunks accumulate in arrival order.
            { line -> if (liveToolCall != null) liveToolCall.stream += line } else null
        // All other tools go to the engine, which receives the chat folders, the sandbox state and
        // the plan mode.
        val executionResult = engine.executeTool(
            name = call.name,
            argsJson = call.argumentsJson,
            chatFolders = conversation.chatFolders,
            onOutput = onLog,
            shellSandboxed = effectiveShellSandboxEnabled(),
            planMode = conversation.planMode,
        )

        var resultContent = executionResult.content
        var isError = executionResult.isError

        if (executionResult.images.isNotEmpty()) {
            imagesOut.addAll(executionResult.images)
        }

        // Hinweis ans Modell, falls es stattdessen shell_cmd genutzt hat
        if (call.name == "shell_cmd" && !isError) {
            // The hint is considered only for successful calls named `shell_cmd`.
            resultContent = maybeShellToolHint(resultContent, call.argumentsJson)
        }

        // Handle Approval Requirements
        if (resultContent.startsWith("REQUIRES_APPROVAL:")) {
            // The approval marker has the form "REQUIRES_APPROVAL:<action>:<path>". With at most
            // three parts the path keeps its own colons; for example,
            // "REQUIRES_APPROVAL:delete_file:C:\x" gives the path "C:\x".
            val parts = resultContent.split(":", limit = 3)
            if (parts.size == 3) {
                val action = parts[1]
                val filePath = parts[2]

                // Bypass confirmation when user has pre-authorized file deletion
                if (action == "delete_file" && getSettings().allowAIDeleteFiles) {
                    log.info("Datei-Löschung automatisch genehmigt (allowAIDeleteFiles=true): {}", filePath)
                    val delResult = localTools.deleteFile(filePath, conversation.chatFolders, effectiveShellSandboxEnabled())
                    resultContent = delResult.content
                    isError = delResult.isError
                } else {
                    log.info("Approval erforderlich für {}: {}", action, filePath)
                    val req = ApprovalRequest(action, filePath)
                    approvalRequest = req
                    // The tool loop suspends here until the user decides, so tool calls after this
                    // one wait as well.
                    val isApproved = req.deferred.await()
                    approvalRequest = null

                    if (isApproved) {
                        // Only `delete_file` has an approved action. Any other action is reported
                        // back to the model as an error.
                        when (action) {
                            "delete_file" -> {
                                val delResult = localTools.deleteFile(filePath, conversation.chatFolders, effectiveShellSandboxEnabled())
                                resultContent = delResult.content
                                isError = delResult.isError
                            }
                            else -> {
                                resultContent = "Unknown approval action: $action"
                                isError = true
                            }
                        }
                    } else {
                        resultContent = "Action rejected by user"
                        isError = true
                    }
                }
            }
        }

        return resultContent to isError
    }


    /**
     * Haengt einen knappen Hinweis auf die `local_*`-Read-Tools an das
     * Tool-Result an, wenn das `shell_exec`-Command typische Lese-/Such-
     * Operationen enthaelt. Gedrosselt per Cooldown.
     */
    private fun maybeShellToolHint(content: String, argsJson: String): String {
        // An argument that does not parse or has no `command` string leaves the result unchanged.
        val command = try {
            Json.parseToJsonElement(argsJson)
                .jsonObject["command"]?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            null
        } ?: return content

        // The pattern matches whole words only, so "ls -la" or "git log | grep x" match, while
        // "concatenate" does not.
        if (!SHELL_READ_COMMAND.containsMatchIn(command)) return content

        // Cooldown: höchstens 1x pro 10 User-Turns
        val turn = conversation.messages.count { it.role == MessageRole.USER }
        // At most one hint every ten user turns. Example: a hint at turn 3 allows the next one
        // from turn 13 on.
        if (shellHintTurn >= 0 && turn - shellHintTurn < 10) return content
        shellHintTurn = turn

        log.info("Shell-Hinweis auf local_*-Tools angehängt (User-Turn {})", turn)
        return content +
            "\n\n[Hint: for reading and searching files prefer local_read_file " +
            "(offset/limit, numbered=true), local_grep (before/after context), " +
            "local_list_dir and local_find_files - they return line numbers and " +
            "cost fewer tokens than shell output.]"
    }

    /** KategorieB – Uebersicht des gesamten Konversations-Gedaechtnisses. */
    internal fun handleHistoryOverview(argsJson: String): Pair<String, Boolean> {
        val args = parseJsonObject(argsJson) ?: return "Error: invalid arguments" to true
        // The offset cannot go below 0, and the limit defaults to 100 and stays between 1 and 500.
        // The index shown is the absolute position in the archive, which `history_read` accepts.
        val offset = (args["offset"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (args["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val all = conversation.messages
        if (all.isEmpty()) return "The conversation archive is empty." to false

        val sb = StringBuilder()
        sb.appendLine("Conversation archive: ${all.size} message(s) total.")
        all.drop(offset).take(limit).forEachIndexed { i, m ->
            val idx = offset + i
            val flag = when {
                m.kind == MessageKind.COMPRESSION -> " [compressed summary]"
                m.compressed -> " [compressed]"
                else -> ""
            }
            val preview = m.content
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(80)
            sb.appendLine("$idx | ${m.role.name.lowercase()}$flag | ${m.id} | $preview")
        }
        // The whole overview is capped at 6,000 characters, so a large page can be cut mid-line.
        return sb.toString().take(6000) to false
    }

    /**
     * KategorieB – gesamtes Konversations-Gedaechtnis nach einem Wort durchsuchen.
     * Liefert kurze Ausschnitte mit Position im Archiv + Rolle + Id, damit der
     * Treffer gezielt mit `history_read` nachgeladen werden kann. Durchsucht
     * ALLE Nachrichten – nicht nur den aktiven Kontext.
     */
    internal fun handleHistorySearch(argsJson: String): Pair<String, Boolean> {
        val args = parseJsonObject(argsJson) ?: return "Error: invalid arguments" to true
        val query = args["query"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return "Error: query is required" to true
        // The search ignores case. The limit defaults to 10 and stays between 1 and 50, and each
        // message counts at most once.
        val limit = (args["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val needle = query.lowercase()

        val sb = StringBuilder()
        var matches = 0
        conversation.messages.forEachIndexed { idx, m ->
            if (matches >= limit) return@forEachIndexed
            // Durchsuchbare Texte: Hauptinhalt + Titel + Tool-Namen + Tool-Results.
            val haystacks = buildList {
                // Message text, title, tool names and tool results are searched in that order; the
                // first text that matches is used for the snippet.
                if (m.content.isNotBlank()) add(m.content)
                m.title?.takeIf { it.isNotBlank() }?.let { add(it) }
                m.toolCalls.forEach { tc ->
                    add(tc.name)
                    tc.result?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
            val hit = haystacks.firstOrNull { hay -> hay.lowercase().contains(needle) }
                ?: return@forEachIndexed
            // Kurzer Ausschnitt um den ersten Treffer (je 60 Zeichen davor und danach)
            val pos = hit.lowercase().indexOf(needle)
            // The snippet takes 60 characters on each side of the match, clamped to the text.
            // Example: a 5-letter match at position 100 gives characters 40 to 165.
            val start = (pos - 60).coerceAtLeast(0)
            val end = (pos + needle.length + 60).coerceAtMost(hit.length)
            val snippet = hit.substring(start, end)
                .replace(Regex("\\s+"), " ")
                .trim()
            sb.appendLine("$idx | ${m.role.name.lowercase()} | ${m.id} | …$snippet…")
            matches++
        }
        if (matches == 0) return "No matches for '$query' in the conversation archive." to false
        // The full result is capped at 4,000 characters.
        return ("Found $matches match(es) for '$query':\n$sb").take(4000) to false
    }

    /**
     * KategorieB – gezielt einen Bereich des Archivs mit vollem Wortlaut lesen
     * (Nachrichten um einen bestimmten Eintrag herum). Argument `id` darf sowohl
     * eine Nachrichten-Id als auch ein Index im Archiv sein.
     */
    internal fun handleHistoryRead(argsJson: String): Pair<String, Boolean> {
        val args = parseJsonObject(argsJson) ?: return "Error: invalid arguments" to true
        val rawId = args["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return "Error: id is required" to true
        // `before` and `after` default to 0 and stay between 0 and 20. The output budget defaults
        // to 4,000 characters and stays between 200 and 8,000.
        val before = (args["before"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceIn(0, 20)
        val after = (args["after"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceIn(0, 20)
        val maxChars = (args["maxChars"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 4000).coerceIn(200, 8000)

        val all = conversation.messages
        // An id that parses as a number is read as an index first. A message id made only of
        // digits can therefore be reached only through its index.
        val centerIdx = rawId.toIntOrNull()
            ?: all.indexOfFirst { it.id == rawId }   // Id → Index
        if (centerIdx < 0 || centerIdx >= all.size) {
            return "Error: message '$rawId' not found. Use history_overview or history_search to get valid ids/indices." to true
        }
        // The window around the center is clamped to the archive, so reading near either end
        // returns fewer messages.
        val from = (centerIdx - before).coerceAtLeast(0)
        val to = (centerIdx + after).coerceAtMost(all.size - 1)

        val sb = StringBuilder()
        for (k in from..to) {
            val m = all[k]
            val flag = when {
                m.kind == MessageKind.COMPRESSION -> " [compressed summary]"
                m.compressed -> " [compressed]"
                else -> ""
            }
            sb.appendLine("===== [$k] ${m.role.name.lowercase()}$flag | ${m.id} =====")
            sb.appendLine(m.content)
            // Tool-Calls anhängen (Ergebnis auf 800 Zeichen gekürzt).
            m.toolCalls.forEach { tc ->
                sb.appendLine("  ↳ tool ${tc.name}${if (tc.isError) " (error)" else ""}: ${tc.result.orEmpty().take(800)}")
            }
            sb.appendLine()
            // Reading stops once the buffer passes the budget; the result is then cut and ends
            // with a hint to narrow the request.
            if (sb.length > maxChars) break
        }
        val out = sb.toString().trim()
        return (if (out.length > maxChars) out.take(maxChars) + "\n\n[truncated – reduce before/after or lower maxChars]" else out) to false
    }

    /**
     * Lagert ein Tool-Ergebnis in den [ToolResultStore] aus, wenn es kein Fehler
     * ist und mehr als 16000 Zeichen hat; im Prompt bleiben dann nur die ersten
     * 4000 Zeichen und ein Hinweis auf `tool_result_read`. Kleine Results bleiben
     * direkt im Prompt. Schlaegt das Speichern fehl, wird das Ergebnis
     * unveraendert zurueckgegeben.
     */
    internal fun offloadToolResultIfLarge(
        call: ProtocolToolCall,
        content: String,
        isError: Boolean,
    ): String {
        // Errors and results of up to 16,000 characters stay in the prompt. If saving fails, the
        // full result is kept rather than lost.
        if (isError || content.length <= 16000) return content
        if (!ToolResultStore.save(id, call.id, content)) return content
        // Example: a 50,000-character result leaves its first 4,000 characters plus a notice
        // naming the call id as the handle for `tool_result_read`.
        return buildString {
            append(content.take(4000))
            appendLine()
            appendLine()
            appendLine(
                "[Tool output truncated: ${content.length} chars total, stored " +
                "under handle \"${call.id}\". Use tool_result_read(handle=\"${call.id}\", " +
                "offset=..., limit=...) to read more.]"
            )
        }
    }


    /**
     * Reads a chunk of a stored tool output by its handle. Returns the text and whether it is an
     * error; when more remains, the text ends with a hint on the offset to continue from.
     */
    internal fun handleToolResultRead(argsJson: String): Pair<String, Boolean> {
        val args = parseJsonObject(argsJson) ?: return "Error: invalid arguments" to true
        val handle = args["handle"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return "Error: handle is required" to true
        // The offset defaults to 0 and cannot go below it; the limit defaults to 4,000 and stays
        // between 200 and 8,000.
        val offset = (args["offset"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (args["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 4000).coerceIn(200, 8000)
        val total = ToolResultStore.totalLength(id, handle)
            ?: return "Error: no stored tool output for handle '$handle'." to true
        val chunk = ToolResultStore.read(id, handle, offset, limit)
            ?: return "Error: could not read stored tool output for handle '$handle'." to true
        val end = offset + chunk.length
        // Example: 50,000 stored characters read from offset 0 with 4,000 returned end with a note
        // to continue at offset 4000.
        val suffix = if (end < total) {
            "\n\n[showing $offset\u2013$end of $total chars \u2013 call again with offset=$end to continue]"
        } else {
            ""
        }
        return (chunk + suffix) to false
    }

    // Invalid JSON and JSON that is not an object both give null, which each handler reports as
    // invalid arguments.
    private fun parseJsonObject(argsJson: String): JsonObject? =
        try {
            Json.parseToJsonElement(argsJson).jsonObject
        } catch (_: Exception) {
            null
        }

    private fun saveConversation() {
        // A conversation without messages is never written.
        if (conversation.messages.isEmpty()) return
        // The mutex keeps saves in order; `onConversationChanged()` runs under it after each save.
        val snapshot = conversation
        val epoch = saveEpoch
        scope.launch(Dispatchers.IO) {
            saveMutex.withLock {
                if (epoch != saveEpoch) return@withLock
                ConversationStore.save(snapshot)
                onConversationChanged()
            }
        }
    }

    /**
     * Parses a `SCREENSHOT_IMAGE:<a>:<b>:<c>` result into its three parts; returns null if the
     * content is not in that form.
     */
    private fun parseScreenshotResult(content: String): ScreenshotResult? {
        // The form is "SCREENSHOT_IMAGE:<mime>:<summary>:<data>". A colon inside the summary
        // shifts the parts.
        if (!content.startsWith("SCREENSHOT_IMAGE:")) return null
        val parts = content.split(":", limit = 4)
        if (parts.size != 4) return null
        return ScreenshotResult(parts[1], parts[2], parts[3])
    }

    /**
     * Text for the synthetic user turn that carries tool images: the tool name, followed by the
     * tool's summary with whitespace collapsed and cut to 200 characters, if it isn't blank.
     */
    private fun toolImageTurnLabel(toolName: String, summary: String?): String {
        // Example: tool "screenshot" with the summary "Captured  window" gives "[Image from tool
        // 'screenshot'] Captured window".
        val base = if (toolName.isBlank()) "[Image from tool]" else "[Image from tool '$toolName']"
        val sanitized = summary
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(200)
            ?.ifBlank { null }
        return if (sanitized == null) base else "$base $sanitized"
    }

    /**
     * Returns the [images] from a tool call normalized via [ImageUtil.encodeForVision] if the active
     * model supports image input; otherwise they are dropped.
     */
    private suspend fun prepareToolImages(
        toolName: String,
        images: List<ImageAttachment>,
    ): List<ImageAttachment> {
        if (images.isEmpty()) return emptyList()
        // Without vision support every tool image is dropped; the caller then adds a hint to the
        // result.
        if (!engine.currentModelSupportsVision()) {
            log.info(
                "Tool '{}' lieferte {} Bild(er), aber Modell '{}' unterstützt keine Bild-Eingabe - nicht übergeben",
                toolName,
                images.size,
                chatProvider().model,
            )
            return emptyList()
        }
        // At most four images per call are re-encoded, on the IO dispatcher, because decoding and
        // encoding block.
        val prepared = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // Höchstens 4 Bilder pro Tool-Aufruf.
            images.take(4).map { normalizeToolImage(it) }
        }
        // Estimates the decoded size from the base64 length at three bytes per four characters.
        // Example: 4,000,000 characters give 3,000,000 bytes, about 2,929 KB.
        val totalKb = prepared.sumOf { it.base64.length.toLong() * 3 / 4 } / 1024
        log.info(
            "Tool '{}': {} von {} Bild(ern) übernommen ({} KB gesamt)",
            toolName, prepared.size, images.size, totalKb,
        )
        return prepared
    }

    /**
     * Re-encodes a tool image for vision input. Images that can't be decoded or re-encoded are
     * returned unchanged.
     */
    private fun normalizeToolImage(image: ImageAttachment): ImageAttachment =
        try {
            // `ImageIO.read` returns null for formats it cannot decode. Such images, and any image
            // that fails to decode or encode, are passed on as they are.
            val bytes = Base64.getDecoder().decode(image.base64)
            val decoded: BufferedImage? = ImageIO.read(ByteArrayInputStream(bytes))
            if (decoded == null) {
                log.warn("Tool-Bild nicht dekodierbar ({}), wird unverändert übergeben", image.mimeType)
                image
            } else {
                val (mime, base64) = ImageUtil.encodeForVision(decoded)
                image.copy(mime, base64)
            }
        } catch (e: Exception) {
            log.warn("Tool-Bild konnte nicht normalisiert werden ({}): {}", image.mimeType, e.message)
            image
        }

    /**
     * Converts a stored user message into a protocol message. Documents are passed on only if
     * the active model supports them; otherwise their text is joined into the message content.
     */
    private fun userProtocolMessage(m: StoredMessage): ProtocolMessage.User =
        when {
            // Without documents only the text and images go out. With document support the
            // documents are passed natively; otherwise their text blocks are joined under the
            // message content.
            m.documents.isEmpty() -> ProtocolMessage.User(m.content, m.images)
            engine.currentModelSupportsDocuments() -> ProtocolMessage.User(m.content, m.images, m.documents)
            else -> {
                val docText = m.documents.joinToString("\n") { it.textBlock }
                val combined = listOf(m.content, docText)
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
                ProtocolMessage.User(combined, m.images)
            }
        }

    /**
     * Builds the protocol request list from an explicit message list. Within that list the most
     * recent uncompressed compression marker is the active one; if there is none, the most recent
     * compression marker is used instead.
     */
    private fun buildProtocolFrom(messages: List<StoredMessage>): List<ProtocolMessage> {
        val protocolMessages = mutableListOf<ProtocolMessage>()

        // The newest marker that is not folded is the active one; if every marker is folded, the
        // newest one overall is used.
        val activeCompressionId = messages.lastOrNull {
            it.kind == MessageKind.COMPRESSION && !it.compressed
        }?.id ?: messages.lastOrNull { it.kind == MessageKind.COMPRESSION }?.id

        // Folded normal messages and every compression marker other than the active one are
        // skipped.
        for (m in messages) {
            // Skip messages folded into a compression and every compression marker but the active one.
            if (
                m.compressed && m.kind != MessageKind.COMPRESSION ||
                (m.kind == MessageKind.COMPRESSION && m.id != activeCompressionId)
            ) continue
            when (m.role) {
                MessageRole.USER -> protocolMessages += userProtocolMessage(m)
                // Objection messages are sent to the model as user turns.
                MessageRole.OBJECTION -> protocolMessages += userProtocolMessage(m)
                MessageRole.ASSISTANT -> {
                    val content = m.content
                    val calls = m.toolCalls.map {
                        ProtocolToolCall(it.id, it.name, it.argumentsJson, it.thoughtSignature)
                    }
                    val thinking = m.thinking
                    // The reasoning field is sent if the stored message had one or its thinking isn't blank.
                    val sendThinking = m.reasoningFieldPresent || !thinking.isNullOrBlank()
                    protocolMessages += ProtocolMessage.Assistant(
                        content,
                        calls,
                        thinking,
                        sendThinking,
                    )
                    // Only tool calls with a stored result produce a tool message; calls without a
                    // result are sent without one.
                    for (call in m.toolCalls) {
                        val result = call.result ?: continue
                        // Tool results are sent in their model-facing form.
                        protocolMessages += ProtocolMessage.Tool(
                            call.id,
                            call.name,
                            MediaReferences.modelFacingResult(result, call.reference),
                            call.isError,
                        )
                    }
                    // One synthetic user turn per tool call with images; see toolImageTurnLabel().
                    for (call in m.toolCalls) {
                        if (call.images.isNotEmpty()) {
                            protocolMessages += ProtocolMessage.User(
                                toolImageTurnLabel(call.name, call.result),
                                call.images,
                            )
                        }
                    }
                }
                MessageRole.TOOL -> {
                    // Stored tool-role messages carry no tool name, and a missing call id becomes
                    // an empty string.
                    val toolCallId = m.toolCallId ?: ""
                    protocolMessages += ProtocolMessage.Tool(toolCallId, "", m.content, m.isError)
                }
                MessageRole.SYSTEM -> {
                    if (m.kind == MessageKind.COMPRESSION) {
                        // The summary prefix is added only when the stored text lacks it, so it
                        // never appears twice.
                        val prefix = if (m.content.startsWith("Compressed conversation history so far:")) "" else "Compressed conversation history so far:\n"
                        protocolMessages += ProtocolMessage.System(prefix + m.content)
                    } else if (m.title != null) {
                        protocolMessages += ProtocolMessage.System(m.content)
                    }
                }
            }
        }
        return protocolMessages
    }


    /**
     * Prunes older tool results from a copy of [input] before it is summarized.
     * The newest tool results up to ~40k tokens stay verbatim; older, large ones are
     * saved to [ToolResultStore] and replaced by a handle notice. Returns the pruned
     * copy and the freed tokens, or [input] unchanged and 0 if less than 20k tokens
     * would be freed.
     */
    internal fun pruneToolResultsForSummary(input: List<ProtocolMessage>): Pair<List<ProtocolMessage>, Int> {
        // Walks from the newest to the oldest tool result and keeps the first ones verbatim while
        // less than 40,000 tokens are protected. A single large result can push the protected
        // amount past that limit.
        if (input.size <= 2) return input to 0
        val result = input.toMutableList()
        var protectedTokens = 0L
        val pruneIndices = mutableListOf<Int>()
        for (i in result.indices.reversed()) {
            val m = result[i]
            if (m is ProtocolMessage.Tool) {
                val tokens = estimateMessageTokens(m)
                if (protectedTokens < 40_000L) {
                    protectedTokens += tokens
                } else {
                    pruneIndices.add(i)
                }
            }
        }
        var freedChars = 0L
        for (i in pruneIndices) {
            val m = result[i] as? ProtocolMessage.Tool ?: continue
            // Only results of at least 2,000 characters with a call id, not already moved out and
            // successfully saved to the store are replaced by a handle notice.
            if (m.toolCallId.isNotBlank() && m.content.length >= 2000 &&
                !m.content.contains("stored under handle") &&
                ToolResultStore.save(id, m.toolCallId, m.content)
            ) {
                val notice = "[Tool output pruned to save context: ${m.content.length}" +
                    " chars total, stored under handle \"${m.toolCallId}" +
                    "\". Use tool_result_read(handle=\"${m.toolCallId}\") to read it.]"
                freedChars += (m.content.length - notice.length).coerceAtLeast(0).toLong()
                result[i] = m.copy(content = notice, isError = false)
            }
        }
        // Freed characters are turned into tokens at 3.8 characters per token. Example: 80,000
        // characters give 21,052 tokens, enough to use the pruned copy; below 20,000 the input is
        // returned unchanged.
        val freedTokens = (freedChars * 10 / 38).toInt()
        return if (freedTokens >= 20_000) result to freedTokens else input to 0
    }

    /**
     * Replaces older tool results in the request [history] by a handle notice
     * (original saved to [ToolResultStore]). The newest results up to a budget of
     * min(8000, contextWindow / 4) tokens stay verbatim.
     */
    private fun pruneOldToolResultsInRequest() {
        if (history.size <= 2) return
        val window = chatProvider().contextWindow
        // The verbatim budget is 8,000 tokens or a quarter of the window, whichever is smaller.
        // Example: a 16,384-token window gives 4,096.
        val budget = if (window > 0) minOf(8_000L, window / 4L) else 8_000L
        var protectedTokens = 0L
        var pruned = 0
        var freedChars = 0L
        for (i in history.indices.reversed()) {
            val m = history[i]
            if (m is ProtocolMessage.Tool) {
                // The newest results up to the budget are kept. Older large results that have not
                // already been moved out or pruned are saved to the store and replaced by a notice
                // in the history.
                if (protectedTokens < budget) {
                    protectedTokens += estimateMessageTokens(m)
                } else if (m.content.length >= 2000 &&
                    m.toolCallId.isNotBlank() &&
                    !m.content.contains("stored under handle") &&
                    !m.content.contains("pruned to save context") &&
                    ToolResultStore.save(id, m.toolCallId, m.content)
                ) {
                    val notice = "[Tool output pruned to save context: ${m.content.length}" +
                        " chars total, stored under handle \"${m.toolCallId}" +
                        "\". Use tool_result_read(handle=\"${m.toolCallId}\") to read it.]"
                    freedChars += (m.content.length - notice.length).coerceAtLeast(0).toLong()
                    history[i] = m.copy(content = notice, isError = false)
                    pruned++
                }
            }
        }
        // When nothing was pruned, the estimate is left alone and nothing is logged.
        if (pruned == 0) return
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
        log.warn(
            "Alte Tool-Ergebnisse im Request gekürzt: {} Ergebnis(se), ~{} Tokens frei " +
                "({} Tokens bleiben wortwörtlich lesbar)",
            pruned,
            (freedChars * 10 / 38).toInt(),
            budget,
        )
    }

    /**
     * Drop old media from the request history beyond the byte budget.
     * The persisted conversation is NOT touched; only the request copy is pruned.
     * The byte-level bookkeeping lives in [ContextBudget.pruneMediaToBudget].
     */
    private fun pruneMediaToByteBudget() {
        // The media budget logic lives in `ContextBudget`. The history is replaced only when that
        // step reports a change.
        val (pruned, result) = ContextBudget.pruneMediaToBudget(history)
        if (!result.changed) {
            log.debug(
                "Medien im Request: {} KB von max. {} KB",
                result.keptBytes / 1024,
                10_240L,
            )
            return
        }
        history.clear()
        history.addAll(pruned)
        log.warn(
            "Request-Body begrenzt: {} Bild(er) aus alten Nachrichten entfernt " +
                "({} KB frei, {} KB bleiben, Limit {} KB)",
            result.droppedImages,
            result.freedBytes / 1024,
            result.keptBytes / 1024,
            10_240L,
        )
    }

    /**
     * Removes images from all user messages in the request [history] except the
     * last one and leaves a placeholder text in their place.
     */
    private fun dropHistoricalMedia() {
        // The last user message keeps its images. Every earlier user message with images loses
        // them and gets a placeholder naming how many were removed.
        val lastUserIdx = history.indexOfLast { it is ProtocolMessage.User }
        var changed = false
        for (i in history.indices) {
            val m = history[i]
            if (i != lastUserIdx && m is ProtocolMessage.User && m.images.isNotEmpty()) {
                val placeholder = "[Bild: ${m.images.size} Medien entfernt]"
                history[i] = m.copy(
                    content = listOf(m.content, placeholder).filter { it.isNotBlank() }.joinToString("\n"),
                    images = emptyList(),
                )
                changed = true
            }
        }
        if (changed) {
            // The estimate is not lowered after removing images; it can only grow here.
            estimatedTokens = maxOf(estimatedTokens, estimateTokens(history))
            updateContextPercentage()
        }
    }

    /** Appends a system notice to the persisted conversation and saves it. */
    private fun appendSystemNotice(content: String, titleKey: String = "chat.compressionSkippedTitle") {
        // The notice is stored with a localized title, not added to the history; because it has a
        // title, `buildProtocolFrom` still sends it once the history is rebuilt from storage.
        val stored = StoredMessage(
            newMessageId("sys-compress"),
            MessageRole.SYSTEM,
            content,
            I18n.strings.get(titleKey),
            kind = MessageKind.NORMAL,
        )
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conversation.messages + stored,
        )
        saveConversation()
    }

    /** Context fill rate for the UI (0–100), null if the context window is unknown. */
    private fun updateContextPercentage() {
        // Example: 6,000 estimated tokens in an 8,192-token window give 73. Values above the
        // window are capped at 100.
        val window = chatProvider().contextWindow
        contextPercentage = if (window > 0) {
            (estimatedTokens * 100L / window).toInt().coerceIn(0, 100)
        } else {
            null
        }
    }

    /** One open task as listed in prompts. */
    private data class OpenTaskInfo(val id: String, val status: TaskStatus, val title: String)

    /**
     * Screenshot: [mimeType] + [base64] der Bilddaten, [summary] als Begleittext.
     */
    private data class ScreenshotResult(
        val mimeType: String,
        val summary: String,
        val base64: String,
    )
}
