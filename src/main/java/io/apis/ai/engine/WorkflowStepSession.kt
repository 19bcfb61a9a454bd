/*
 * Runs one workflow step as a loop of model turns over a private working history. Each turn
 * streams a request through the engine, stores the assistant reply, runs its tool calls, and
 * writes their results back into both the history and the stored message. The loop ends when the
 * model answers without calling tools, or when a limit or an error stops it. The history and the
 * parallel deque of DB ids are shared state, and every append to one is paired with an append to
 * the other so that compression can report which stored messages it folded. Callers set the
 * starting history before calling run. Run then resets its per-step counters, compresses before
 * every request when budgets are crossed, and handles output used up by thinking, empty replies, a
 * forced tool, repeated tool failures and a silent reminder about open tasks.
 */
package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.TaskManager
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.WorkflowToolCategory
import io.apis.ai.model.toolProfileFor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.concurrent.CancellationException

private val log = LoggerFactory.getLogger(WorkflowStepSession::class.java)

/**
 * Settings are read through getSettings at each use rather than cached, so compression and
 * tool-profile checks see the values current at that moment. forcedToolName holds either a plain
 * tool name or a constraint starting with "category:".
 */
class WorkflowStepSession(
    private val engine: ChatEngine,
    private val provider: ProviderConfig,
    private val getSettings: () -> io.apis.ai.model.AppSettings,
    private val getModelsWithoutTools: (providerId: String) -> Set<String>,
    val accessSharedHistory: Boolean,
    val nodeId: String,
    private val forcedToolName: String? = null,
    private val enabledMcpServerIds: List<String> = emptyList(),
    private val internalToolsDisabled: Boolean = false,
    private val disabledInternalToolCategories: Set<String> = emptySet(),
    private val shellSandboxed: Boolean = true,
    private val extraTools: List<io.apis.ai.llm.ToolDefinition> = emptyList(),
    private val onCompression: (suspend (summary: String, boundary: List<String>) -> Unit)? = null,
    private val onStatus: suspend (String) -> Unit = {},
    private val openTasksReminderEnabled: Boolean = false,
) {
    /** Publishes a status change, emitting only transitions. */
    private suspend fun publishStatus(text: String) {
        // Repeats are suppressed, so a stream of LlamaPromptProgress events with the same percent
        // reaches onStatus only once.
        if (currentStatus == text) return
        currentStatus = text
        onStatus(text)
    }

    /** User-facing status string for a (possibly null) Llama phase. */
    private fun llamaStatusText(phase: io.apis.ai.model.LlamaPhase?): String = when (phase) {
        io.apis.ai.model.LlamaPhase.STARTING -> I18n.strings.get("chat.llamaStatus.starting")
        io.apis.ai.model.LlamaPhase.LOADING_MODEL -> I18n.strings.get("chat.llamaStatus.loadingModel")
        // A null phase falls back to the same generic waiting text as PREPARING.
        io.apis.ai.model.LlamaPhase.PREPARING, null -> I18n.strings.get("bubble.waitingResponse")
        io.apis.ai.model.LlamaPhase.PROCESSING_PROMPT -> I18n.strings.get("chat.llamaStatus.processingPrompt")
    }

    // Conversation sent to the model on each turn. Compression keeps index 0 in place and rebuilds
    // everything after it.
    private val history = mutableListOf<ProtocolMessage>()
    // One DB id per history entry (null for synthetic messages such as system,
    // forced-tool or task hints). Used to determine the ids folded into a compression.
    private val historyIds = ArrayDeque<String?>()
    // Prompt-size estimate that includes the tool definitions. Within a turn it only rises, taking
    // the maximum of the local estimate and provider usage, and a successful compression resets it
    // to a fresh local count.
    private var estimatedTokens: Long = 0
    // Estimated size of the tool definitions for this run; maybeCompress adds it to history-only
    // estimates.
    private var activeToolTokens: Long = 0
    // First user message of the history when run starts, unless it is blank. Compression re-pins
    // it verbatim instead of summarizing it.
    private var stepTaskText: String? = null
    // Counts back-to-back empty follow-up replies that were retried after a forced compression;
    // any reply with output resets it.
    private var consecutiveEmptyCompressions = 0

    // Task list that exists only in this session; handleTaskTool changes it and the open-tasks
    // reminder reads it.
    private val taskManager = TaskManager()

    // "Offene Todos"-Erinnerung: kein synthetischer User-Turn, sondern eine stille
    // System-Erinnerung an das Modell (ein zusätzlicher Turn), die nichts in die UI spült.
    private val openTasksReminderTracker = OpenTasksReminderTracker(0)
    // Makes the open-tasks reminder fire at least once per step, even before the tracker's
    // interval has elapsed.
    private var openTasksReminderSentThisStep = false

    // Tool-Fehler-Erinnerung: aus (Schwelle 0), solange sie in den Einstellungen nicht aktiviert ist.
    private var toolFailureTracker = ToolFailureReminderTracker(threshold = 0)

    // Every entry gets a null id, so none of these messages is reported as folded by a later
    // compression.
    fun setHistory(messages: List<ProtocolMessage>) {
        history.clear()
        historyIds.clear()
        history.addAll(messages)
        messages.forEach { _ -> historyIds.addLast(null) }
    }

    /**
     * Setzt die Startnachrichten inklusive ihrer DB-IDs.
     * [ids] muss parallel zu [messages] sein.
     */
    fun setHistory(messages: List<ProtocolMessage>, ids: List<String?>) {
        history.clear()
        historyIds.clear()
        history.addAll(messages)
        // If ids is shorter than messages, maybeCompress clamps its id slice to historyIds.size
        // and reads tail ids with getOrNull, so the missing ids count as null.
        historyIds.addAll(ids)
    }

    /** Fügt eine synthetische System-Nachricht hinzu. */
    fun addSystemMessage(content: String) {
        history.add(ProtocolMessage.System(content))
        historyIds.addLast(null)
    }

    // Appended with a null id. If it is the first user message when run starts, it becomes the
    // step's task anchor.
    fun addUserMessage(content: String) {
        history.add(ProtocolMessage.User(content))
        historyIds.addLast(null)
    }

    // Last status passed to onStatus; run resets it at its start.
    private var currentStatus: String = ""

    // Loops turns until the model replies without tool calls or a limit ends the step, and returns
    // the chosen assistant text together with every StoredMessage produced. onMessage receives
    // each new message and every update of an assistant message as its tool results arrive.
    // Failures are thrown through error, so they surface as IllegalStateException.
    suspend fun run(
        onMessage: suspend (StoredMessage) -> Unit = {},
        onThinking: suspend (String) -> Unit = {},
    ): StepResult {
        // Cleared so that the first waiting status of this run is published even if it matches the
        // last one.
        currentStatus = ""

        // Basis-Parameter; der ReasoningOutputFallback lockert Thinking/Budget schrittweise.
        val baseParams = GenerationParams(
            temperature = getSettings().temperature,
            maxTokens = getSettings().maxTokens,
            thinking = provider.thinkingEnabled,
        )
        // params may be swapped for a fallback step's params for the next request only; it returns
        // to baseParams once a turn yields text or tool calls.
        var params = baseParams
        var reasoningFallback: ReasoningOutputFallback? = null

        // A blank model name counts as tool-capable. Without tool support, tools is empty and the
        // forced-tool, empty-reply and open-tasks checks are all skipped.
        val isToolSupported = provider.model.isBlank() ||
            !getModelsWithoutTools(provider.id).contains(provider.model)
        val tools = if (isToolSupported) buildWorkflowTools() else emptyList()
        // Tool definitions are measured once per run because the tool list does not change within
        // it.
        activeToolTokens = estimateToolTokens(tools)

        val resultMessages = mutableListOf<StoredMessage>()
        var turn = 0
        // A maxTurns of 0 or less means no limit. turn only advances after turns that executed
        // tool calls.
        val maxTurns = getSettings().maxTurns
        var forcedToolAttempts = 0
        // Up to three reminder turns are injected for the forced tool before the step fails.
        val maxForcedToolAttempts = 3
        var forcedToolCalled = false
        // Counts executed tool calls across all turns, including blocked and failed ones.
        var totalToolCalls = 0

        // Token estimate of the request: history plus the tool definitions.
        estimatedTokens = estimateTokens(history) + activeToolTokens
        // Read from the history as it stands now, so setHistory and addUserMessage must come
        // before run. If the first user message is blank, there is no anchor, even when a later
        // user message has text.
        stepTaskText = history.filterIsInstance<ProtocolMessage.User>().firstOrNull()?.content?.takeIf { it.isNotBlank() }
        consecutiveEmptyCompressions = 0
        // "Offene Todos"-Erinnerung: nur aktiv, wenn im Node aktiviert; der Zähler startet je Schritt frisch.
        openTasksReminderSentThisStep = false
        // Resetting and then setting the interval to 0 when the node disables the reminder leaves
        // the tracker inert for this step.
        openTasksReminderTracker.reset()
        openTasksReminderTracker.setInterval(if (openTasksReminderEnabled) {
            getSettings().openTasksReminderIntervalToolcalls
        } else 0)
        // Tool-Fehler-Erinnerung: nur aktiv, wenn in den Settings aktiviert.
        val failureSettings = getSettings()
        // A fresh tracker per run: a threshold of 0 disables the reminder. When enabled, it is at
        // least 2, so a single failure never triggers a reminder.
        toolFailureTracker = ToolFailureReminderTracker(if (failureSettings.toolFailureReminderEnabled) {
            // For example, a configured threshold of 1 becomes 2, while a disabled setting passes
            // 0.
            failureSettings.toolFailureReminderThreshold.coerceAtLeast(2)
        } else 0)

        // Each iteration is one model request. continue retries or advances, break ends the step
        // normally, and error aborts it.
        while (true) {
            // Compression is checked before every request, including retries after a fallback step
            // or a reminder.
            maybeCompress()

            // Collects this turn's thinking so it can be stored with the assistant message.
            val thinkingAccumulator = StringBuilder()
            // Waiting status until the first stream event; Llama phase events overwrite it,
            // cleared once the stream finishes.
            publishStatus(I18n.strings.get("bubble.waitingResponse"))
            // The callback may fire many times per turn and only updates status, usage and
            // thinking; the final text and tool calls arrive in result.
            val result = engine.streamOnce(history, tools, params) { event ->
                when (event) {
                    is ChatEvent.Error -> log.warn("Workflow-Step {}: Stream-Fehler: {}", nodeId, event.message)
                    // Prompt size reported by the provider; keep the maximum.
                    is ChatEvent.Usage -> estimatedTokens = maxOf(estimatedTokens, event.inputTokens)
                    is ChatEvent.LlamaPhaseChanged -> publishStatus(llamaStatusText(event.phase))
                    is ChatEvent.LlamaPromptProgress -> publishStatus(
                        I18n.strings.format("chat.llamaStatus.processingPromptProgress", event.percent)
                    )
                    is ChatEvent.ThinkingChunk -> {
                        thinkingAccumulator.append(event.text)
                        onThinking(event.text)
                    }
                    else -> Unit
                }
            }
            // keep a count of the current history in case the provider reported nothing
            estimatedTokens = maxOf(estimatedTokens, result.inputTokens, estimateTokens(history) + activeToolTokens)
            // Clears the status once streaming completes.
            publishStatus("")

            // Das Ausgabe-Budget wurde vollständig im Thinking verbraucht, ohne Antwort oder
            // Tool-Call: die Schritte des ReasoningOutputFallback der Reihe nach abarbeiten,
            // erst danach abbrechen.
            if (result.content.isBlank() && result.toolCalls.isEmpty() && result.finishReason == "length") {
                // Created from the current params on the first empty turn cut off by length, then
                // reused on consecutive ones so its steps advance in order. Any turn with output
                // discards it.
                val fallback = reasoningFallback ?: ReasoningOutputFallback(
                    provider.kind,
                    params.thinking,
                    params.maxTokens,
                    params.temperature,
                ).also { reasoningFallback = it }
                // A null step means the fallback has nothing left to try, which ends the step with
                // the error below.
                val step = fallback.nextStep()
                if (step != null) {
                    val title = I18n.strings.get(step.titleKey)
                    val content = I18n.strings.format(
                        step.contentKey,
                        provider.model,
                        step.params.maxTokens,
                        step.params.thinkingBudget ?: 0,
                    )
                    log.warn("Workflow-Step {}: {} – {}", nodeId, title, content)
                    // Only PROMPT steps add an instruction to the model's history; the other steps
                    // change only the request params.
                    if (step.type == ReasoningOutputFallback.StepType.PROMPT) {
                        history.add(
                            ProtocolMessage.System(
                                "[SYSTEM INSTRUCTION - not from user] Your previous turn consumed its entire output budget on thinking/reasoning and returned no answer or tool call. Think very briefly this time and deliver the answer or the required tool call immediately, within a few sentences of reasoning at most. Do not reproduce a long reasoning chain."
                            )
                        )
                        historyIds.addLast(null)
                    }
                    // Sichtbare Systemnachricht in der Schritt-History mit Erklärung.
                    val reasoningMsg = StoredMessage(
                        id = "sys-reasoning-${System.nanoTime()}",
                        role = MessageRole.SYSTEM,
                        content = content,
                        title = title,
                        workflowNodeId = nodeId,
                    )
                    // The explanation is stored and emitted like any other step message, so it
                    // appears in the step history.
                    resultMessages.add(reasoningMsg)
                    onMessage(reasoningMsg)
                    // The empty assistant reply is not recorded; the retry uses the fallback's
                    // params.
                    params = step.params
                    continue
                }
                // Lists the fallback step kinds by name for the error text.
                val attempts = listOf(
                    ReasoningOutputFallback.StepType.BUDGET,
                    ReasoningOutputFallback.StepType.NO_THINKING,
                    ReasoningOutputFallback.StepType.PROMPT,
                ).joinToString(", ")
                error(
                    "Der Schritt wurde abgebrochen: Das Modell '${provider.model}' hat sein Ausgabe-Budget " +
                        "(max_tokens=${params.maxTokens}) auch nach den Fallback-Versuchen ($attempts) " +
                        "vollständig im Reasoning (Thinking) verbraucht und keine Antwort bzw. keinen Tool-Call " +
                        "geliefert (finish_reason=length). Erhöhe in den Einstellungen die 'Maximale Ausgabe-Tokens' " +
                        "oder wähle ein anderes Modell. Versuche alternativ, den Schritt in kleinere Schritte aufzuteilen.",
                )
            }
            // Ab hier wieder die Basis-Parameter des Schritts (Compression-Retries aus dem
            // Empty-Response-Recovery sehen so keine Fallback-Lockerung).
            reasoningFallback = null
            // Later turns, including compression retries, go back to the unrelaxed parameters.
            params = baseParams

            // An empty reply while tools are offered is treated as a context overflow. Empty
            // replies cut off by length were already handled above, so only other finish reasons
            // reach this branch.
            if (isToolSupported && tools.isNotEmpty() && result.content.isBlank() && result.toolCalls.isEmpty()) {
                // turn stays 0 until a tool-call turn completes, so empty replies after
                // forced-tool or fallback retries also end here without a retry.
                if (turn == 0) {
                    // The model produced nothing on the first turn: the context window cannot fit
                    // the tools. The step fails without a retry.
                    val toolTokens = estimateToolTokens(tools)
                    log.warn(
                        "Workflow-Step {}: Leere Antwort bei erster Nachricht (finish_reason={}) – kein Retry " +
                            "(History ~{} Tokens, Tools ~{} Tokens, Fenster {})",
                        nodeId, result.finishReason, estimatedTokens, toolTokens, provider.contextWindow,
                    )
                    error(
                        "Kontextfenster zu klein für die Tool-Calls (${tools.size} Tools, ~$toolTokens Tokens) – " +
                            "das Modell hat keine Antwort geliefert (finish_reason=${result.finishReason ?: "unbekannt"}; " +
                            "History ~$estimatedTokens Tokens bei Fenster ${provider.contextWindow}).",
                    )
                }
                // Follow-up turn: the prompt grew beyond the window. Force compression and retry.
                log.warn(
                    "Workflow-Step {}: Leere Antwort bei Folge-Turn (finish_reason={}) - versuche Kontextkomprimierung",
                    nodeId, result.finishReason,
                )
                // force bypasses the threshold checks, but compression can still decline, for
                // example with two or fewer history entries or nothing summarizable, and then the
                // step fails below.
                if (maybeCompress(force = true)) {
                    // Four empty replies in a row, each after a successful compression, abort the
                    // step; any reply with output resets the count.
                    consecutiveEmptyCompressions++
                    log.warn(
                        "Workflow-Step {}: Leere Antwort in Folge (#{}) – wiederhole Turn mit komprimiertem Verlauf",
                        nodeId, consecutiveEmptyCompressions,
                    )
                    // Stop after repeated compressions that still yield no answer.
                    if (consecutiveEmptyCompressions >= 4) {
                        error(
                            "Modell antwortet trotz $consecutiveEmptyCompressions aufeinanderfolgender Komprimierungen nicht " +
                                "(Tokens ~$estimatedTokens, Fenster ${provider.contextWindow}).",
                        )
                    }
                    // Retries the same turn on the compressed history without advancing turn.
                    continue
                }
                error(
                    "Kontextfenster zu klein für die Tool-Calls (${tools.size} Tools) – nach Komprimierung " +
                        "weiterhin keine Antwort (finish_reason=${result.finishReason ?: "unbekannt"}).",
                )
            }
            // A response arrived — this was not an overflow loop.
            consecutiveEmptyCompressions = 0

            // Blank thinking is stored as null.
            val thinkingText = thinkingAccumulator.toString().takeIf { it.isNotBlank() }
            // Remote reasoning presence this turn: the field existed (even an empty string)
            // or thoughts streamed.
            val reasoningFieldPresent = result.reasoningFieldPresent || !thinkingText.isNullOrBlank()

            // Create assistant message
            var assistantMsg = StoredMessage(
                id = "msg-${System.nanoTime()}",
                role = MessageRole.ASSISTANT,
                content = result.content,
                thinking = thinkingText,
                reasoningFieldPresent = reasoningFieldPresent,
                toolCalls = result.toolCalls.map { tc ->
                    StoredToolCall(id = tc.id, name = tc.name, argumentsJson = tc.argumentsJson, thoughtSignature = tc.thoughtSignature)
                },
                workflowNodeId = nodeId,
            )
            // Position of this assistant message in resultMessages, used to replace it in place as
            // its tool results are merged in.
            val lastMsgIndex = resultMessages.size
            resultMessages.add(assistantMsg)
            // Emitted once now without results, then again after each tool result.
            onMessage(assistantMsg)

            history.add(
                ProtocolMessage.Assistant(
                    content = result.content,
                    toolCalls = result.toolCalls,
                    thinking = thinkingText,
                    reasoningFieldPresent = reasoningFieldPresent,
                ),
            )
            // Tool results below reuse this id, so a compression folds an assistant message and
            // its results as one stored message.
            historyIds.addLast(assistantMsg.id)

            // tracking if the forced tool was called
            if (forcedToolName != null && isToolSupported && !forcedToolCalled) {
                // The lambda gives matchesConstraint the configured name of the MCP server that
                // owns a tool, or null when the tool has no server or the id is not in the
                // settings. Once a match is found, forcedToolCalled stays true for the rest of the
                // run.
                if (result.toolCalls.any { tc ->
                        WorkflowToolCategory.matchesConstraint(tc.name, forcedToolName) { toolName ->
                            val sid = engine.mcpServerIdOfTool(toolName) ?: return@matchesConstraint null
                            getSettings().mcpServers.firstOrNull { it.id == sid }?.name
                        }
                    }
                ) {
                    forcedToolCalled = true
                }
            }

            // Loop if tool calls
            if (result.toolCalls.isNotEmpty()) {
                // Calls run one after another in the order the model returned them, and each
                // result is appended right after it runs.
                for (tc in result.toolCalls) {
                    // Blocked and failed calls also count here and toward the open-tasks tracker,
                    // which is told whether the tool name starts with task_.
                    totalToolCalls++
                    openTasksReminderTracker.onToolCallExecuted(tc.name.startsWith("task_"))
                    // isError covers blocked tools, errors reported by the tool and caught
                    // exceptions alike.
                    var (toolResultContent, isError) = executeWorkflowTool(tc)

                    // Tool-Fehler-Erinnerung: zählt aufeinanderfolgende Fehlschläge desselben Tools.
                    toolFailureTracker.onToolResult(tc.name, isError)

                    // Extract chart image data from tool result
                    var chartImage: String? = null
                    // A successful result of the form CHART_IMAGE:<text>:<image> is split so that
                    // the model sees only the middle part and the image goes to the stored call.
                    // With limit 3, colons inside the image stay in parts[2]. For example,
                    // "CHART_IMAGE:Chart saved:abc" gives the content "Chart saved" and the image
                    // "abc".
                    if (!isError && toolResultContent.startsWith("CHART_IMAGE:")) {
                        val parts = toolResultContent.split(":", limit = 3)
                        if (parts.size == 3) {
                            chartImage = parts[2]
                            toolResultContent = parts[1]
                        }
                    }

                    // The call id links this result to the matching entry in the assistant
                    // message's toolCalls.
                    history.add(ProtocolMessage.Tool(tc.id, tc.name, toolResultContent, isError))
                    historyIds.addLast(assistantMsg.id)

                    // Only stored calls with this call's id receive the result; the other entries
                    // keep their earlier state.
                    val updatedToolCalls = assistantMsg.toolCalls.map {
                        if (it.id == tc.id) it.copy(result = toolResultContent, isError = isError, chartPngBase64 = chartImage)
                        else it
                    }
                    assistantMsg = assistantMsg.copy(toolCalls = updatedToolCalls)
                    // Replaces the earlier snapshot so resultMessages holds one up-to-date copy of
                    // the assistant message.
                    resultMessages[lastMsgIndex] = assistantMsg
                    onMessage(assistantMsg)
                }

                // For example, with maxTurns 3 the step ends right after the third tool-call turn,
                // and the model does not get another turn to read those results.
                turn++
                if (maxTurns > 0 && turn >= maxTurns) {
                    // Reaching the limit is an error only while a required forced tool is still
                    // missing; otherwise the step ends with the last assistant text.
                    if (forcedToolName != null && isToolSupported && !forcedToolCalled) {
                        val targetDesc = buildForcedToolTargetDescription(forcedToolName)
                        error("Maximale Turn-Anzahl ($maxTurns) erreicht, ohne dass das erzwungene Tool ($targetDesc) aufgerufen wurde.")
                    }
                    break
                }

                // Tool-Fehler-Erinnerung: nach zu vielen Fehlschlägen desselben Tools in Folge
                // eine System-Erinnerung für das Modell und eine Nachricht für die UI einfügen.
                if (toolFailureTracker.shouldRemind()) {
                    // Checked only after the turn-limit exit, so no reminder is injected on a
                    // final turn. The model content and the UI text are built separately.
                    val failedToolName = toolFailureTracker.failedToolName
                    val failureCount = toolFailureTracker.failureCount
                    // Without a tool name, nothing is injected and the tracker is not told a
                    // reminder went out.
                    if (failedToolName != null) {
                        history.add(
                            ProtocolMessage.System(
                                io.apis.ai.engine.buildToolFailureReminderModelContent(failedToolName, failureCount)
                            )
                        )
                        historyIds.addLast(null)
                        val sysMsg = StoredMessage(
                            id = "sys-toolfail-${System.nanoTime()}",
                            role = MessageRole.SYSTEM,
                            content = I18n.strings.format("chat.toolFailureReminderContent", failedToolName, failureCount),
                            title = I18n.strings.get("chat.toolFailureReminderTitle"),
                            workflowNodeId = nodeId,
                        )
                        resultMessages.add(sysMsg)
                        onMessage(sysMsg)
                        toolFailureTracker.onReminderSent()
                        log.info(
                            "Workflow-Step {}: Tool-Fehler-Erinnerung: Tool '{}' {}x hintereinander fehlgeschlagen",
                            nodeId, failedToolName, failureCount,
                        )
                    }
                }

                // Loops back so the model sees the tool results on its next turn.
                continue
            }

            // Das erzwungene Tool wurde noch nicht aufgerufen: bis zur Höchstzahl an Versuchen
            // eine Erinnerung einfügen und einen weiteren Turn machen.
            if (forcedToolName != null && isToolSupported && !forcedToolCalled) {
                // The reminders are numbered 1/3, 2/3 and 3/3; if the model still answers without
                // the tool after the third, the step fails.
                if (forcedToolAttempts < maxForcedToolAttempts) {
                    forcedToolAttempts++
                    val reminder = buildForcedToolReminder(forcedToolName, forcedToolAttempts, maxForcedToolAttempts)
                    history.add(ProtocolMessage.System(reminder))
                    val reminderMsg = StoredMessage(
                        id = "sys-${System.nanoTime()}",
                        role = MessageRole.SYSTEM,
                        content = reminder,
                        workflowNodeId = nodeId,
                    )
                    resultMessages.add(reminderMsg)
                    onMessage(reminderMsg)
                    // Unlike other synthetic system entries, this reminder carries its stored
                    // message's id, so a later compression reports it as folded.
                    historyIds.addLast(reminderMsg.id)
                    continue
                }
                val targetDesc = buildForcedToolTargetDescription(forcedToolName)
                error("Erzwungenes Tool ($targetDesc) wurde nach $maxForcedToolAttempts Versuchen nicht aufgerufen.")
            }

            // "Offene Todos"-Selbstprüfung: keine Tool-Calls mehr in diesem Turn; ist eine
            // Erinnerung fällig, folgt ein weiterer Turn.
            if (isToolSupported && maybeInjectSilentOpenTasksSelfCheck()) {
                continue
            }
            // The model answered without tools and no reminder is due, so the step is done.
            break
        }

        // Ein Schritt ohne Antwort und ohne Tool-Ausführung gilt als Fehler.
        if (totalToolCalls == 0 && isToolSupported && tools.isNotEmpty()) {
            // Only assistant text counts. Fallback and reminder system messages do not make a
            // tool-less step succeed.
            val producedText = resultMessages.any { it.role == MessageRole.ASSISTANT && it.content.isNotBlank() }
            if (!producedText) {
                log.warn("Workflow-Step {} beendete ohne Antwort und ohne Tool-Ausführung – als Fehler gewertet", nodeId)
                error(
                    "Workflow-Schritt (Node '$nodeId') beendete ohne Antwort und ohne Tool-Ausführung – bitte prüfen.",
                )
            }
        }

        // Bild-Nachrichten zählen nicht als Schritt-Ergebnis; bevorzugt wird der letzte
        // nicht-leere Assistant-Text.
        val stepResultMessages = resultMessages.filter { it.imagePngBase64 == null }
        // Picks, in order: the last non-blank assistant text among messages without an image, then
        // the last such assistant message even if blank, then the same two searches over all
        // messages, and finally an empty string.
        val lastAssistantContent = stepResultMessages.lastOrNull { it.role == MessageRole.ASSISTANT && it.content.isNotBlank() }?.content
            ?: stepResultMessages.lastOrNull { it.role == MessageRole.ASSISTANT }?.content
            ?: resultMessages.lastOrNull { it.role == MessageRole.ASSISTANT && it.content.isNotBlank() }?.content
            ?: resultMessages.lastOrNull { it.role == MessageRole.ASSISTANT }?.content
            ?: ""

        // Clears any status left behind, for example by an earlier exit path.
        publishStatus("")

        return StepResult(
            assistantContent = lastAssistantContent,
            messages = resultMessages,
        )
    }

    /**
     * Compresses the working history when the history crosses the compression threshold, the
     * estimated prompt reaches the usable input budget, or [force] is set.
     *
     * The older slice `history[1 until split]` (without the task anchor and previous summaries) is
     * summarized together with previous compression summaries, and the history is reassembled as
     * `[history[0]] [anchor] [compression] [recent raw tail]`.
     *
     * Returns whether the history was actually compressed.
     */
    private suspend fun maybeCompress(force: Boolean = false): Boolean {
        val settings = getSettings()
        val window = provider.contextWindow
        // ContextBudget derives the usable input budget and the compression trigger from the
        // window, the output token setting and the threshold; trigger is used only in the log line
        // below.
        val usable = ContextBudget.usableInputTokens(window, settings.maxTokens)
        val trigger = ContextBudget.compressionTriggerTokens(window, settings.maxTokens, settings.compressionThreshold)
        // History-only size; the tool tokens are added separately.
        val historyEstimate = estimateTokens(history)
        val currentTokens = historyEstimate + activeToolTokens
        // Taking the maximum keeps a higher provider-reported usage from being lowered by a
        // smaller local count.
        estimatedTokens = maxOf(estimatedTokens, currentTokens)
        // The threshold is tested on the history alone, while overUsable compares the full
        // estimate including tools and provider usage. A window of 0 disables the usable check.
        val messagesOverThreshold =
            ContextBudget.isOverTrigger(historyEstimate, window, settings.maxTokens, settings.compressionThreshold)
        val overUsable = window > 0 && estimatedTokens >= usable

        if (!force && !messagesOverThreshold && !overUsable) return false
        // With two or fewer entries, nothing lies between history[0] and the tail, even when
        // forced.
        if (history.size <= 2) return false

        // At least one recent message stays raw, and preserveBudget bounds the raw tail in tokens.
        val keep = settings.keepMessagesOnCompression.coerceAtLeast(1)
        val preserveBudget = ContextBudget.preserveRecentTokens(usable, settings.keepTokensOnCompression)

        // The step's task text stays pinned as an anchor and is not summarized.
        val taskAnchor = stepTaskText
        // boundary is the index where the raw tail starts, and entries from 1 up to it are summary
        // candidates. A boundary of 0 or 1 leaves nothing to fold.
        val boundary = ContextBudget.computeKeepSplit(history, keep, preserveBudget)
        if (boundary <= 1) return false // nothing to compress

        // Previous compression summaries are merged into this pass instead of accumulating.
        val previousSummaries = history.filter { it.isCompressionSummary() }
        // The subList view is filtered into a new list before history is cleared. Any user message
        // whose text equals the anchor is excluded, because the anchor is re-added verbatim.
        val toCompress = history.subList(1, boundary)
            .filterNot { it is ProtocolMessage.User && it.content == taskAnchor }
            .filterNot { it.isCompressionSummary() }
        if (toCompress.isEmpty()) return false

        // floor treats the new summary as costing nothing. For example, a history of 9000,
        // compressible 5000 and tools 1500 gives a floor of 5500, and with usable at 5000 the
        // compression is skipped.
        val compressibleNow = estimateTokens(toCompress) + estimateTokens(previousSummaries)
        // What remains after compression, tools included.
        val floor = historyEstimate - compressibleNow + activeToolTokens
        // Only checked with at least 2000 usable tokens; below that compression always proceeds.
        if (usable >= 2000 && floor >= usable) {
            log.warn("Workflow-Step {}: Kompression aussichtslos (Boden ~{} Tokens, davon Tools ~{}) >= usable {}",
                nodeId, floor, activeToolTokens, usable)
            return false
        }

        // Without a user message or non-blank assistant text there is nothing to summarize.
        val compressionSources = previousSummaries + toCompress
        // Tool results and system text alone are not summarized; at least one user message or
        // non-blank assistant text is required.
        if (compressionSources.summarizationReady().none {
                it is ProtocolMessage.User || (it is ProtocolMessage.Assistant && it.content.isNotBlank())
            }
        ) {
            log.warn("Workflow-Step {}: Kompression übersprungen – Slice ohne zusammenfassbare Nachricht", nodeId)
            return false
        }

        // DB ids of the messages folded into this compression.
        val historyIdsSnapshot = historyIds.toList()
        val foldedNodeIds = historyIdsSnapshot
            .subList(1, boundary.coerceAtMost(historyIdsSnapshot.size))
            .filterNotNull()
            .distinct()

        log.info("Workflow-Step {}: Komprimiere {} Nachrichten (~{} Tokens, usable={}, threshold={}, Tail-Budget={}, Summaries gemerged: {})",
            nodeId, compressionSources.size, estimatedTokens, usable, trigger, preserveBudget, previousSummaries.size)
        // Status shown while the engine summarizes, cleared again once validation is done.
        publishStatus(I18n.strings.get("bubble.compressing"))
        val headings = CompressionHeadings.current()
        // The third argument tells summarize whether earlier summaries are being merged into this
        // pass.
        val summaryString = engine.summarize(compressionSources, headings, previousSummaries.isNotEmpty())
        val rawValidation = SummaryValidator.validate(summaryString, headings, taskAnchor)
        // One retry if the report is invalid; the better-scored attempt is kept.
        val (summaryReport, validation) = if (rawValidation.valid) {
            summaryString to rawValidation
        } else {
            log.warn("Workflow-Step {}: Report ungültig (fehlend: {}, leer: {}) – zweiter Versuch",
                nodeId, rawValidation.missingHeadings, rawValidation.emptySections)
            val retry = engine.summarize(compressionSources, headings, previousSummaries.isNotEmpty())
            val retryValidation = SummaryValidator.validate(retry, headings, taskAnchor)
            // On a tie, the first attempt is kept.
            if (retryValidation.score > rawValidation.score) retry to retryValidation
            else summaryString to rawValidation
        }
        publishStatus("")
        // A report that fails validation but still has substance is accepted; one without
        // substance cancels the compression and leaves history unchanged.
        if (!validation.valid) {
            // A format deviation is accepted; a report without substance aborts the compression.
            if (!validation.hasSubstance) {
                log.error("Workflow-Step {}: Komprimierung abgebrochen, Report ohne Inhalt (fehlend: {}, leer: {})",
                    nodeId, validation.missingHeadings, validation.emptySections)
                return false
            }
            log.warn("Workflow-Step {}: Report weicht vom Format ab (fehlend: {}, Reihenfolge: {}) – wird trotzdem übernommen",
                nodeId, validation.missingHeadings, validation.outOfOrder)
        }

        // Reassemble: history[0] stays, the anchor is re-pinned, the compression summary follows,
        // then the recent raw tail [boundary..] verbatim.
        val firstId = historyIds.firstOrNull()
        // history[0] is kept with its id, whatever its role.
        val firstMsg = history.take(1)
        // Copies are needed because history and historyIds are cleared and refilled in place.
        val messagesOld = history.toList()
        val idsOld = historyIds.toList()
        history.clear(); historyIds.clear()
        history.addAll(firstMsg); historyIds.addLast(firstId)
        // With no anchor, the summary directly follows history[0].
        if (taskAnchor != null) {
            history.add(ProtocolMessage.User(taskAnchor)); historyIds.addLast(null)
        }
        // The summary enters with a null id, like other synthetic entries.
        history.add(ProtocolMessage.System("Compressed conversation history so far:\n" + summaryReport)); historyIds.addLast(null)
        // Tail messages keep their original ids, read with getOrNull.
        for (idx in boundary until messagesOld.size) {
            // Drop a stale task anchor and older compression summaries from the tail too.
            val m = messagesOld[idx]
            if (m is ProtocolMessage.User && m.content == taskAnchor) continue
            if (m.isCompressionSummary()) continue
            history.add(m); historyIds.addLast(idsOld.getOrNull(idx))
        }
        // The fresh local count replaces any higher provider-reported usage from before the
        // compression.
        estimatedTokens = estimateTokens(history) + activeToolTokens
        // The callback receives the report and the ids of the stored messages it now stands in
        // for.
        onCompression?.invoke(summaryReport, foldedNodeIds)
        return true
    }

    // Builds the German description used in the forced-tool reminder and error texts. For example,
    // "category:mcp:files" names the category 'files', and a plain tool name is quoted as a single
    // tool.
    private fun buildForcedToolTargetDescription(forcedConstraint: String): String =
        if (WorkflowToolCategory.isCategory(forcedConstraint)) {
            // The MCP prefix is checked before the fixed categories, and unknown categories quote
            // the whole constraint.
            if (forcedConstraint.startsWith("category:mcp:")) {
                val serverName = forcedConstraint.removePrefix("category:mcp:")
                "ein Tool aus der Kategorie '$serverName'"
            } else when (forcedConstraint) {
                "category:local" -> "ein Dateisystem-Tool (z. B. local_read_file, local_write_file, local_list_dir)"
                "category:shell" -> "ein Shell-Tool (z. B. shell_cmd)"
                "category:task" -> "ein Task-Management-Tool (z. B. task_create, task_set_status)"
                "category:scripts" -> "ein Skript-Tool (z. B. script_list, script_run)"
                else -> "ein Tool aus der Kategorie '$forcedConstraint'"
            }
        } else {
            "das Tool '$forcedConstraint'"
        }

    // Shared by the model history and the UI; the attempt number appears as, for example, "Versuch
    // 2/3".
    private fun buildForcedToolReminder(forcedConstraint: String, attempt: Int, maxAttempts: Int): String {
        val targetDesc = buildForcedToolTargetDescription(forcedConstraint)
        return "[SYSTEMANWEISUNG - nicht vom Benutzer] Du MUSST in diesem Schritt $targetDesc aufrufen. " +
            "Ohne diesen Tool-Call kann der Workflow nicht fortfahren. Versuch $attempt/$maxAttempts."
    }

    // Built once per run. extraTools are appended after both filters, so neither filter removes
    // them.
    private fun buildWorkflowTools(): List<io.apis.ai.llm.ToolDefinition> {
        val profile = toolProfileFor(getSettings(), provider.id, provider.model)
        val tools = engine.buildTools(enabledMcpServerIds, shellSandboxed, toolProfile = profile)
            // ask_questions / set_chat_title have no meaning in a workflow step.
            .filter { it.name != "ask_questions" && it.name != "set_chat_title" }
            // Per-node internal-category toggles: the disabled category's tools never reach the model.
            .filter {
                // Tools outside any internal category pass. Internal tools pass only while
                // internal tools are enabled and their category is not in the disabled set.
                val cat = WorkflowToolCategory.internalCategoryOfTool(it.name) ?: return@filter true
                !internalToolsDisabled && cat !in disabledInternalToolCategories
            } + extraTools
        logToolProfile(profile, tools)
        return tools
    }

    private fun logToolProfile(profile: io.apis.ai.model.ModelToolProfile?, tools: List<io.apis.ai.llm.ToolDefinition>) {
        // Nothing is logged for a missing or default profile.
        if (profile == null || profile.isDefault) return
        // A null server list is reported as all globally enabled servers, and an empty list as
        // none.
        val serverSelection = profile.enabledMcpServerIds?.joinToString(", ")?.ifBlank { "keine" } ?: "alle (global aktivierte)"
        val disabledGroups = profile.disabledToolGroups.joinToString(", ") { it.id }.ifBlank { "keine" }
        log.info(
            "Workflow-Step {}: Modell-Tool-Profil aktiv für {}/{}: {} Tools, MCP-Server={}, deaktivierte interne Gruppen={}",
            nodeId, provider.id, provider.model, tools.size, serverSelection, disabledGroups,
        )
    }

    // Checks run in order: the profile's tool group, local task tools, MCP server permissions,
    // then engine execution. Blocks and failures come back as text with isError set rather than as
    // exceptions, so the model sees them as tool results.
    private suspend fun executeWorkflowTool(call: ProtocolToolCall): Pair<String, Boolean> {
        val profile = toolProfileFor(getSettings(), provider.id, provider.model)
        // A tool outside any group, or a missing profile, is not blocked here.
        val blockedGroup = io.apis.ai.model.ModelToolGroup.ofTool(call.name)
            ?.takeIf { profile != null && !profile.isToolGroupEnabled(it) }
        if (blockedGroup != null) {
            log.warn("Workflow-Step {}: Tool '{}' blockiert - Gruppe '{}' ist im Modell-Profil deaktiviert",
                nodeId, call.name, blockedGroup.id)
            return "Tool '${call.name}' is disabled for this model (tool group '${blockedGroup.id}'). Do not call it; continue with the tools you have." to true
        }
        // These four tools act on this session's TaskManager and do not reach engine.executeTool.
        if (call.name in setOf("task_create", "task_toggle", "task_delete", "task_set_status")) {
            return handleTaskTool(call)
        }
        // MCP tools are checked against the node's enabled servers and the model tool profile.
        val mcpServerId = engine.mcpServerIdOfTool(call.name)
        // Non-MCP tools skip this check. For MCP tools, the node's enabled list is checked first
        // and the profile second, with globallyEnabled passed as true.
        if (mcpServerId != null && (mcpServerId !in enabledMcpServerIds || (profile != null && !profile.isMcpServerEnabled(mcpServerId, globallyEnabled = true)))) {
            log.warn("Workflow-Step {}: Tool '{}' (Server '{}') blockiert - {}",
                nodeId, call.name, mcpServerId,
                if (mcpServerId !in enabledMcpServerIds) "Server ist für diese Node deaktiviert" else "Server ist im Modell-Profil deaktiviert")
            return "MCP tool '${call.name}' is disabled for this step (server '$mcpServerId'). Do not call tools from this server in this step." to true
        }
        return try {
            // Images in the result are only counted in the log; workflow steps pass on just the
            // text.
            val toolResult = engine.executeTool(call.name, call.argumentsJson, emptyList(), shellSandboxed = shellSandboxed)
            if (toolResult.images.isNotEmpty()) {
                log.info("Workflow-Step {}: Tool '{}' lieferte {} Bild(er) - in Workflow-Schritten nicht übergeben",
                    nodeId, call.name, toolResult.images.size)
            }
            toolResult.content to toolResult.isError
        } catch (e: CancellationException) {
            // Cancellation is not a tool failure; propagate it.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes an error result carrying its message, so one failing
            // tool does not end the step.
            log.error("Workflow-Step {}: Tool '{}' fehlgeschlagen", nodeId, call.name, e)
            "Tool execution failed: ${e.message}" to true
        }
    }

    // Parses the arguments as a JSON object and dispatches on the tool name. Missing fields and
    // unknown ids return error texts, and any exception, including malformed JSON or a non-object
    // payload, becomes an error result.
    private fun handleTaskTool(call: ProtocolToolCall): Pair<String, Boolean> {
        return try {
            val json = Json.parseToJsonElement(call.argumentsJson).jsonObject
            when (call.name) {
                "task_create" -> {
                    val title = json["title"]?.jsonPrimitive?.content ?: return "Error: title is required" to true
                    // An absent parentTaskId, or a JSON null whose content reads "null", means no
                    // parent.
                    val parentTaskId = json["parentTaskId"]?.jsonPrimitive?.content?.takeIf { it != "null" }
                    val taskId = taskManager.createTask(title, parentTaskId)
                    "Task created: '$title' with task ID '$taskId'." to false
                }
                "task_toggle" -> {
                    val taskId = json["taskId"]?.jsonPrimitive?.content ?: return "Error: taskId is required" to true
                    // The id is checked before the other fields, so an unknown id is reported even
                    // when completed is missing.
                    if (!taskManager.containsTaskId(taskId)) {
                        return taskManager.unknownTaskIdError(taskId) to true
                    }
                    // toBoolean gives true only for "true", ignoring case, so a value such as
                    // "yes" marks the task not completed.
                    val completed = json["completed"]?.jsonPrimitive?.content?.toBoolean() ?: return "Error: completed is required" to true
                    taskManager.toggleTask(taskId, completed)
                    "Task '$taskId' ${if (completed) "marked as completed" else "set to not completed"}" to false
                }
                "task_set_status" -> {
                    val taskId = json["taskId"]?.jsonPrimitive?.content ?: return "Error: taskId is required" to true
                    if (!taskManager.containsTaskId(taskId)) {
                        return taskManager.unknownTaskIdError(taskId) to true
                    }
                    // Uppercasing with Locale.ROOT avoids locale-specific case rules. For example,
                    // in_progress matches IN_PROGRESS, and the success text echoes the uppercased
                    // name.
                    val statusName = json["status"]?.jsonPrimitive?.content?.uppercase(Locale.ROOT)
                        ?: return "Error: status is required" to true
                    val status = TaskStatus.entries.find { it.name == statusName }
                        ?: return "Error: unknown status '$statusName' (valid: pending, in_progress, completed, cancelled)" to true
                    taskManager.setTaskStatus(taskId, status)
                    "Task '$taskId' set to status '$statusName'" to false
                }
                "task_delete" -> {
                    val taskId = json["taskId"]?.jsonPrimitive?.content ?: return "Error: taskId is required" to true
                    if (!taskManager.containsTaskId(taskId)) {
                        return taskManager.unknownTaskIdError(taskId) to true
                    }
                    taskManager.deleteTask(taskId)
                    "Task '$taskId' deleted" to false
                }
                else -> "Unknown task tool: ${call.name}" to true
            }
        } catch (e: Exception) {
            "Error in task tool '${call.name}': ${e.message}" to true
        }
    }

    /**
     * "Offene Todos"-Selbstprüfung am Turn-Ende: gibt es offene Todos und ist eine Erinnerung
     * fällig, wird eine System-Erinnerung in die Schritt-History eingefügt. Es wird keine
     * StoredMessage emittiert, die UI bleibt still.
     *
     * @return true, wenn die Erinnerung injiziert wurde (run() geht dann in einen weiteren Turn).
     */
    private fun maybeInjectSilentOpenTasksSelfCheck(): Boolean {
        // Each skip path returns false without touching history.
        if (!openTasksReminderEnabled) return false
        // Ohne freigegebene Task-Gruppe im Modell-Tool-Profil würden die Task-Tools abgelehnt.
        val profile = toolProfileFor(getSettings(), provider.id, provider.model)
        if (profile != null && !profile.isToolGroupEnabled(io.apis.ai.model.ModelToolGroup.TASK)) return false
        if (!openTasksReminderTracker.fallbackActive) return false
        // Without open tasks, no reminder is sent, whatever the tracker reports.
        val openCount = taskManager.openTaskCount()
        if (openCount <= 0) return false
        // Fällig nach dem Tracker-Intervall, mindestens aber einmal pro Schritt.
        val due = openTasksReminderTracker.shouldSendFallback(openCount) || !openTasksReminderSentThisStep
        if (!due) return false
        // Marks both this step and the tracker as reminded before the text is built.
        openTasksReminderSentThisStep = true
        openTasksReminderTracker.onReminderSent()
        val openTodos = taskManager.formatOpenTasks()
        val content = "[SYSTEM REMINDER - not from user] Have you checked off everything you have already done in this step? " +
            "If one of the open todos below was already fulfilled by your tool calls, mark it as completed via " +
            "task_toggle / task_set_status now; mark irrelevant ones as cancelled. Do NOT start redundant work for " +
            "todos that are already done.\nOpen todos:\n" + openTodos
        log.info(
            "Workflow-Step {}: stille Todo-Selbstpr\u00fcfung \u2013 {} Open TODOs, ein weiterer Turn",
            nodeId, openCount,
        )
        // Added with a null id and no StoredMessage, so only the model sees it; run then takes
        // another turn.
        history.add(ProtocolMessage.System(content))
        historyIds.addLast(null)
        return true
    }

}
