package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.ApiHttpException
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.LlamaServerNotices
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.MediaReferences
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.newMessageId

/**
 * Keeps the protocol history and per-session trackers across user turns. Settings are read through
 * getSettings on each use, so changes apply to the next request.
 */
class ChatSession(
    private val getSettings: () -> AppSettings,
    private val getModelsWithoutTools: (providerId: String) -> Set<String>,
) {
    private val engine = ChatEngine(getSettings)

    internal val history = mutableListOf<ProtocolMessage>()
    private var todoReminderTracker = OpenTasksReminderTracker()
    private var toolFailureTracker = ToolFailureReminderTracker()
    // Kontextverbrauch der letzten Provider-Antwort plus notfalls lokale Nachrichtenschaetzung.
    private var estimatedTokens: Long = 0
    /**
     * Only raised via maxOf in this method, so the largest usage a provider reported stays the
     * floor for estimates.
     */
    private var lastKnownUsage: Long = 0

    /** Pfade, auf die der aktuelle Turn im Verlauf steht (User-Anhaenge + Tool-Argumente) – in ihren Baum koennen Trigger-AGENTS-Dateien liegen. */
    private val turnTriggerPaths = mutableListOf<String>()
    /** Bereits in diesem Turn als Trigger-Kontext injizierte AGENTS-Dateien (Signaturen) – verhindert Doppelinjektion in derselben Runde. */
    private val injectedTriggerSigs = mutableSetOf<String>()
    
    /** Der reine Nutzertext des aktuellen Turns – ergaenzt das Trigger-Matching um Schluesselwoerter aus dem Chat. */
    private var turnTriggerText: String = ""

    /** Wie viele [maybeCompress]-Pässe durchgeschaltet haben, ohne dass das Modell danach eine Antwort lieferte. */
    private var consecutiveEmptyCompressions = 0

    /** Vom Provider gemeldeter Modellname fuer diese Session. Null = nicht verfuegbar. */
    internal var effectiveModelId: String? = null

    /**
     * Ein Nutzer-Turn: bereitet Tools und Kontext vor, streamt die Modellantwort, behandelt
     * Kontextueberlauf, leere Antworten und Reasoning-Fallbacks und fuehrt die Tool-Calls aus.
     */
    private suspend fun runTurnInternal() {
        updateSystemPrompt()

        // baseParams is captured once per user turn. The reasoning ladder replaces params
        // temporarily, and this is the value restored afterward.
        val baseParams = GenerationParams(getSettings().temperature, getSettings().maxTokens, chatThinking())
        // Reasoning-Fallback-Leiter: beginnt beim regulaeren Parametersatz und wird nur bei
        // "gesamtes Ausgabe-Budget im Thinking, keine Antwort" (finish_reason=length) durchschritten.
        var params = baseParams
        var reasoningFallback: ReasoningOutputFallback? = null
        val provider = chatProvider()
        // Modellnamen beim Provider abfragen; Fehler ergeben null.
        effectiveModelId = runCatching { engine.provider().effectiveModelId() }.getOrNull()
        // Tools auslassen, wenn das Modell in den konfigurierten "Modelle ohne Tools" steht.
        val toolsAllowed = provider.model.isBlank() || provider.model !in getModelsWithoutTools(provider.id)
        val toolProfile = chatToolProfile()
        var tools = if (toolsAllowed) buildList {
            addAll(engine.buildTools(enableShell = effectiveShellSandboxEnabled(), profile = toolProfile, canUseAgent = true, planMode = conversation.planMode))
            if (toolGroupEnabled(ModelToolGroup.HISTORY)) {
                addAll(engine.historyToolDefinitions())
            }
        } else emptyList()
        logToolProfile(provider, toolProfile, tools)
        // AGENTS-Trigger-Kontext pro Turn neu sammeln – die Fixierung der Trigger lebt nur fuer einen Nutzer-Request.
        turnTriggerPaths.clear()
        injectedTriggerSigs.clear()
        val lastUser = conversation.messages.lastOrNull { it.role == MessageRole.USER }
        // Anhaenge der letzten Nutzernachricht zaehlen als Trigger-Pfade.
        lastUser?.attachments?.forEach { turnTriggerPaths.add(it.path) }
        // Reiner Nutzertext fuer das Trigger-Matching.
        turnTriggerText = lastUser?.content ?: ""
        // AGENTS-Dateien zu den Trigger-Pfaden laden.
        maybeLoadAgentsFiles(turnTriggerPaths.toList())
        maybeInjectLearningReminder()
        maybeInjectPlanReminder()
        maybeInjectPlanModeReminder()

        // Bei der ersten Nachricht: passt die Konversation samt Tools in das Kontextfenster?
        // Bei lokalen Providern wird das vom Server gemeldete Kontextfenster beruecksichtigt.
        // Reicht es nicht fuer alle Tools, werden nur die Basis-Tools gesendet, sonst gar keine.
        var toolsDisabled = false
        // True until the stored conversation holds any assistant message.
        val isFirstMessage = conversation.messages.none { it.role == MessageRole.ASSISTANT }
        if (isFirstMessage && toolsAllowed && tools.isNotEmpty() && provider.contextWindow > 0) {
            val toolTokens = estimateToolTokens(tools)
            var effectiveContext = provider.contextWindow
            // Only min(maxTokens, 256) of output is reserved here, not the full output budget.
            // Example: 1200 conversation + 6000 tool + min(4096, 256) gives 7456 needed, which
            // fits an 8192 window.
            var needed = estimatedTokens + toolTokens + minOf(params.maxTokens.toLong(), 256L)
            // For local providers, a smaller server window always replaces the setting. A larger
            // server window is adopted only when the setting would not fit, so this block never
            // lowers a window that already fits. Example: setting 4096, server 16384, needed 7456
            // gives 16384.
            if (provider.isLocalProvider()) {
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
            if (needed > effectiveContext) {
                // Stufe 2: nur die Basis-Tools senden, wenn sie in das Kontextfenster passen
                val allowedGroups = if (conversation.planMode) BASIC_TOOL_GROUPS + setOf(ModelToolGroup.PLAN, ModelToolGroup.QUESTIONS) else BASIC_TOOL_GROUPS
                val basicTools = tools.filter { ModelToolGroup.ofTool(it.name) in allowedGroups }
                val basicToolTokens = estimateToolTokens(basicTools)
                val basicNeeded = estimatedTokens + basicToolTokens + minOf(params.maxTokens.toLong(), 256L)
                // Basic tools are used only if some exist and they fit. Otherwise tools are
                // disabled for the first message.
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
                    val text = "Das Kontextfenster (${effectiveContext} Tokens) ist zu klein f\u00fcr alle ${allToolCount} Tools (~${toolTokens} Tokens). Es werden nur die Basis-Tools gesendet (Dateien lesen/schreiben/bearbeiten und Shell, ~${basicToolTokens} Tokens). F\u00fcr alle Tools: Kontextfenster erh\u00f6hen (Einstellungen \u2192 Provider & Modelle \u2192 Llama (lokal) \u2192 Kontextfenster) oder das Modell-Tool-Profil einschr\u00e4nken."
                    val newMsgs = conversation.messages + StoredMessage(msg, MessageRole.SYSTEM, text, title = "Tools reduziert", kind = MessageKind.NORMAL)
                    conversation = conversation.copy(messages = newMsgs, updatedAt = System.currentTimeMillis())
                    saveConversation()
                } else {
                    // Tools stay off for the rest of this user turn. Requests go through
                    // withoutTools and an empty tool list.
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
                    // tools.size here is still the full count, because the list was not reduced in
                    // this branch.
                    val textBody = I18n.strings.format("chat.toolsDeactivatedContent", tools.size, toolTokens, effectiveContext) + "\n\n" + I18n.strings.get("chat.toolsDeactivatedHint")
                    val newMsgs = conversation.messages + StoredMessage(msg, MessageRole.SYSTEM, textBody, title = text, kind = MessageKind.NORMAL)
                    conversation = conversation.copy(messages = newMsgs, updatedAt = System.currentTimeMillis())
                    saveConversation()
                }
            }
        }

        // Gesammelte Hinweise des lokalen Llama-Servers einmal als Systemnachricht sichtbar machen.
        if (provider.isLlamaProvider()) {
            // Notices appear only for Llama providers and only when some are pending.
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

        // Both the setting and the TITLE tool group are required.
        val titleEnabled = getSettings().chatTitleMode == ChatTitleMode.AI_GENERATED
            && toolGroupEnabled(ModelToolGroup.TITLE)

        // Neue Konversation: den Aufruf von set_chat_title per Systemanweisung erzwingen.
        if (toolsAllowed && !toolsDisabled && titleEnabled) {
            val hasTitleTool = tools.any { it.name == "set_chat_title" }
            // The literal "Neue Konversation" is compared in three places in this method, and all
            // must stay identical.
            if (hasTitleTool && conversation.title == "Neue Konversation") {
                // Added to history before the loop, so it is sent with every request of this turn.
                history.add(ProtocolMessage.System("[SYSTEM INSTRUCTION - not from user] This is a MANDATORY step. You MUST first call the 'set_chat_title' tool BEFORE you answer the following user request. The title should summarize the topic in at most 3-5 words. Do not output any explanatory text when calling it. If you do not call the tool, you cannot process the request."))
            }
        }

        var turn = 0
        // Per user turn, so an earlier turn's empty-reply series does not count toward the limit.
        consecutiveEmptyCompressions = 0
        // Wiederholungen des Turns nach einem Provider-Kontextueberlauf.
        var overflowReplayCount = 0
        val maxTurns = getSettings().maxTurns
        var titleEnforcementAttempts = 0
        // Caps the reminders sent per user turn when the model skips set_chat_title.
        val maxTitleEnforcementAttempts = 2

        mainLoop@ while (true) {
            // Recomputed on each pass because tools and toolsDisabled can change inside the loop.
            val baseTools = if (toolsAllowed && !toolsDisabled) tools else emptyList()
            // Vor dem Senden: Medien auf das Byte-Budget deckeln – fuer jeden Provider, nicht nur lokal.
            pruneMediaToByteBudget()

            // Alte Tool-Ausgaben im Request beschneiden.
            pruneOldToolResultsInRequest()

            // Bei Bedarf komprimieren, bevor die Tools an das Budget angepasst werden.
            maybeCompress(tokens = estimateToolTokens(baseTools))
            // Bei lokalen Providern die Tools an das verbleibende Eingabe-Budget anpassen.
            val (turnTools, toolStage) = if (baseTools.isNotEmpty() && provider.isLocalProvider()) {
                fitToolsToContext(
                    baseTools,
                    conversation.planMode,
                    estimatedTokens,
                    ContextBudget.usableInputTokens(provider.contextWindow, params.maxTokens)
                )
            } else {
                Pair(baseTools, ToolBudgetStage.FULL)
            }
            val effectiveTools = turnTools
            val toolTokens = estimateToolTokens(effectiveTools)
            notifyToolBudgetStage(toolStage, effectiveTools, toolTokens)
            // Getriggerten AGENTS-Kontext vor dem Senden injizieren.
            maybeInjectTriggeredContext()
            val messagesToSend = if (toolsAllowed && !toolsDisabled) history else withoutTools(history)

            // Streamed state is reset before each attempt and again on every rate-limit retry, so
            // a retried stream does not append to a partial earlier one.
            liveMessage = LiveMessageState()
            val result: StreamResult
            try {
                result = withRateLimitRetry(
                    onRetry = { liveMessage = LiveMessageState() }
                ) {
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
                throw exception
            }
            // Den exakten Provider-Wert nie mit der lokalen Schätzung verlieren.
            lastKnownUsage = maxOf(lastKnownUsage, result.inputTokens)
            estimatedTokens = maxOf(estimatedTokens, maxOf(lastKnownUsage, estimateTokens(history)))
            updateContextPercentage()

            // Reasoning-/Thinking-Modelle (Qwen3, DeepSeek-R1, …) verbrauchen manchmal ihr GESAMTES
            // max_tokens-Budget innerhalb ihres Denkens und liefern dann keinen Antwort-Inhalt und keinen
            // Tool-Call (finish_reason=length). Dann wird die Fallback-Leiter schrittweise durchlaufen,
            // bevor der Turn mit einem Hinweis abgebrochen wird.
            if (result.content.isBlank() && result.toolCalls.isEmpty() && result.finishReason == "length") {
                // The ladder is created lazily from the parameters in force at the first empty
                // "length" result. It is kept across loop iterations so each further empty result
                // advances it instead of restarting.
                val fallback = reasoningFallback ?: ReasoningOutputFallback(
                    provider.kind,
                    params.thinking,
                    params.maxTokens,
                    params.temperature
                ).also { reasoningFallback = it }
                // A null step means the ladder is exhausted.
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
                    // Only PROMPT steps add an instruction to history. Other steps change only the
                    // parameters for the replay.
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
                    params = step.params
                    continue@mainLoop
                }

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
                // return rather than break, so the status reset and the title fallback after the
                // loop are skipped.
                return
            }
            // Eine gültige Antwort setzt die Fallback-Leiter für den nächsten Turn zurück.
            reasoningFallback = null
            // Parameters lowered by the ladder are restored once any reply is not an empty
            // "length" result.
            params = baseParams

            // Leere erste Antwort trotz angebotener Tools: bei lokalen Providern mit den Basis-Tools,
            // sonst ohne Tools erneut versuchen.
            val isFirstAssistant = conversation.messages.none { it.role == MessageRole.ASSISTANT }
            if (isFirstAssistant && toolsAllowed && !toolsDisabled && tools.isNotEmpty()) {
                if (result.content.isBlank() && result.toolCalls.isEmpty()) {
                    val basicTools = if (provider.isLocalProvider()) {
                        tools.filter { ModelToolGroup.ofTool(it.name) in BASIC_TOOL_GROUPS }
                    } else {
                        emptyList()
                    }
                    // Retry with basic tools only if filtering really removes some. After tools =
                    // basicTools, a second empty reply has equal sizes and falls through to
                    // disabling all tools. The ladder is therefore all, then basic, then none for
                    // local providers, and all, then none otherwise.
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

                    // The next request strips tools from history via withoutTools.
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

            // When the first-reply branch does not apply, an empty first reply skips this block
            // and ends in the error path below.
            val isSubsequentAssistant = conversation.messages.any { it.role == MessageRole.ASSISTANT }
            if (isSubsequentAssistant && result.content.isBlank() && result.toolCalls.isEmpty()) {
                log.warn("Leere Antwort bei Folge-Nachricht (finishReason={}) - versuche Kontextkomprimierung", result.finishReason)
             
                if (maybeCompress(true, toolTokens)) {
                    consecutiveEmptyCompressions++
                    log.warn("Leere Antwort in Folge (#{}): wiederhole Turn mit komprimiertem Verlauf", consecutiveEmptyCompressions)
                  
                    // Counted only while compression keeps succeeding after empty replies. The
                    // fourth empty reply in a row throws, after three replays of a compressed
                    // history.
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
                // The unaccepted reply is discarded and only the instruction is appended. After
                // two attempts an answer without a title call is accepted, and the fallback after
                // the loop may derive the title instead.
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
                        thinkingBlockPresent = liveMessage?.reasoningFieldPresent ?: false
                    )
                )
                finalizeAssistant()
                break@mainLoop
            }

            // Ab hier gelten die normalen Pfade fuer Antwort und Tool-Calls.
            history.add(ProtocolMessage.Assistant(result.content, result.toolCalls, result.thinking, result.reasoningFieldPresent || result.thinking.isNotBlank()))

            if (result.toolCalls.isEmpty()) {
                finalizeAssistant()

                // maxTurns <= 0 means no limit. A positive validateOpenTasks result counts as a
                // turn and loops again without a new tool round.
                if (toolsAllowed && (maxTurns <= 0 || turn < maxTurns)) {
                    val todoDecisionMade = validateOpenTasks(result)

                    if (todoDecisionMade) {
                        turn++
                        continue@mainLoop
                    }
                }

                break@mainLoop
            }

            val pendingImageMessages = mutableListOf<ProtocolMessage.User>()
            result.toolCalls.forEach { call ->
                setStatusText(I18n.strings.format("chat.statusTool", call.name))
                // The tracker only learns whether the tool name starts with "task_".
                todoReminderTracker.onToolCallExecuted(call.name.startsWith("task_"))

                val execution = handleToolExecution(call)
                var content = execution.content
                val isError = execution.isError

                // Zähle Fehler für den proaktiven Reminder
                toolFailureTracker.onToolResult(call.name, isError)

                // Den Dateipfad des ausgeführten Tools als Trigger-Pfad merken
                extractToolPath(call.argumentsJson)?.let { turnTriggerPaths.add(it) }

                // Tool-Bilder fuer das aktuelle Modell aufbereiten.
                val preparedImages = prepareToolImages(call.name, execution.images)
                // The hint is added only when the tool produced images but none survived
                // preparation for the current model.
                val imageHint = if (execution.images.isNotEmpty() && preparedImages.isEmpty()) {
                    // Das Tool hat Bilder erzeugt, die das Modell nicht annimmt – einen Hinweis anhaengen.
                    "\n[Hint: the tool produced images, but the current model does not accept image input - " +
                        "they were not sent. Use a vision-capable model to look at them.]"
                } else ""
                content += imageHint
                handleStreamEvent(ChatEvent.ToolResult(call.id, call.name,
                    content,
                    isError,
                    preparedImages
                ))

                // For "CHART_IMAGE:a:b:c" the model receives only "a". split with limit 3 keeps
                // any further colons in the third part. The UI event above already received the
                // full string.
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
                // Images come from the live message's entry for this call id, not from
                // preparedImages.
                val imagesForTurn = ref?.images.orEmpty()
                if (imagesForTurn.isNotEmpty()) {
                    pendingImageMessages.add(
                        ProtocolMessage.User(
                            content = toolImageTurnLabel(call.name, modelFacingContent),
                            attachments = imagesForTurn
                        )
                    )
                }

                history.add(ProtocolMessage.Tool(
                    toolCallId = call.id,
                    name = call.name,
                    result = MediaReferences.modelFacingResult(modelFacingContent, ref?.reference),
                    isError = isError
                ))
            }
            // Image messages are appended only after every Tool message of this round. That way
            // each Tool result directly follows the Assistant message that carries its call id,
            // which tool-calling chat protocols expect. The token estimate is then recomputed
            // because the images enlarge the request.
            if (pendingImageMessages.isNotEmpty()) {
                pendingImageMessages.forEach { history.add(it) }
                estimatedTokens = estimateTokens(history)
                updateContextPercentage()
            }

            // AGENTS-Dateien zu den neuen Trigger-Pfaden laden.
            maybeLoadAgentsFiles(turnTriggerPaths.toList())
            
            setStatusText(null)

            finalizeAssistant()

            maybeInjectToolFailureReminder()

            // A turn is counted after every completed tool round.
            turn++

            if (maxTurns > 0 && turn >= maxTurns) break@mainLoop
        }
       
        setStatusText(null)

        // Fallback: Hat das Modell keinen Titel gesetzt, ihn aus der ersten Nutzernachricht erzeugen.
        if (titleEnabled && conversation.title == "Neue Konversation") {
            val firstUserMessage = conversation.messages.firstOrNull { it.role == MessageRole.USER }?.content
            if (!firstUserMessage.isNullOrBlank()) {
                generateTitleFromUserMessage(firstUserMessage)
            }
        }
    }
}
