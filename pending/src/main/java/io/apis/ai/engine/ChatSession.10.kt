package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.ToolExecution
import io.apis.ai.model.newMessageId

class ChatSession(
    private val engine: ChatEngine,
    private val getSettings: () -> AppSettings,
) {
    private val history = mutableListOf<ProtocolMessage>()
    private var estimatedTokens: Long = 0L
    private var lastKnownUsage: Long = 0L

    // Verhindert, dass ein Kompressions-Fehlschlag mehrfach als Systemhinweis gemeldet wird.
    private var compressionFailureNotified = false

    /**
     * Komprimiert die History, wenn das Kontextbudget überschritten ist
     * oder bei explizitem Aufruf mit [force]=true.
     */
    private suspend fun maybeCompress(force: Boolean = false, toolTokens: Long = 0L): Boolean {
        // Without an assistant reply there is nothing to summarize.
        if (conversation.messages.none { it.role == MessageRole.ASSISTANT }) return false

        val settings = getSettings()
        val contextWindow = chatProvider().contextWindow
        val thresholdPct = settings.compressionThreshold
        val usable = ContextBudget.usableInputTokens(contextWindow, settings.maxTokens)
        val minForTrigger = ContextBudget.compressionTriggerTokens(contextWindow, settings.maxTokens, thresholdPct)
        val messageHistoryTokens = estimateTokens(history)

        // Token-Buchhaltung: wir nutzen das GRÖSSERE aus lokaler Schätzung (Nachrichten + Tool-Inhalte)
        // und dem letzten offiziellen Usage-Wert.
        val currentTokens = messageHistoryTokens + toolTokens
        estimatedTokens = maxOf(estimatedTokens, maxOf(lastKnownUsage, currentTokens))
        updateContextPercentage()

        val triggered = ContextBudget.isOverTrigger(messageHistoryTokens, contextWindow, settings.maxTokens, thresholdPct)
        // Der tatsächliche Prompt hat das nutzbare Budget erreicht.
        val overflow = contextWindow > 0 && maxOf(lastKnownUsage, currentTokens) >= usable

        // Force skips only the threshold checks. The guards below still apply.
        if (!force && !triggered && !overflow) {
            log.debug(
                "Kontextbudget: usable={} threshold={} estimated={} (History {} + Tools {} = {}, usage={}, Fenster {}, maxTokens {})",
                usable, minForTrigger, estimatedTokens,
                messageHistoryTokens, toolTokens, currentTokens, lastKnownUsage, contextWindow, settings.maxTokens
            )
            return false
        }
        // With two messages or fewer there is nothing beyond the system prompt and one message.
        if (history.size <= 2) return false

        // At least one message is kept, even when the setting is 0.
        val keepMessages = settings.keepMessagesOnCompression.coerceAtLeast(1)
        val keepTokenBudget = ContextBudget.preserveRecentTokens(usable, settings.keepTokensOnCompression)
        val splitIndex = ContextBudget.computeKeepSplit(history, minMessages = keepMessages, minTokens = keepTokenBudget)
        // At index 1 or below, the slice starting after the system prompt would be empty.
        if (splitIndex <= 1) return false

        // Anker, die ein Komprimieren überleben und nicht in den Summary-Input gehen:
        //  • die erste User-Nachricht der Session;
        //  • die aktive Task-Instruktion: die erste angeheftete (`pinned`) User-Nachricht.
        val firstUserContent = conversation.messages
            .firstOrNull { it.role == MessageRole.USER }?.content?.takeIf { it.isNotBlank() }
        val activeTaskContent = conversation.messages
            .firstOrNull { it.pinned && it.role == MessageRole.USER }?.content?.takeIf { it.isNotBlank() }
        // When the first user message is also the pinned one, it is hoisted only once.
        val anchorContents = listOfNotNull(firstUserContent, activeTaskContent).distinct()
        val existingSummaries = history.filter(::isCompressionSummary)
        val rawToCompress = history.subList(1, splitIndex)
            .filterNot { msg -> msg is ProtocolMessage.User && msg.content in anchorContents }
            .filterNot(::isCompressionSummary)
        if (rawToCompress.isEmpty()) return false

        // Ist der nicht komprimierbare Anteil allein schon zu groß, bringt eine Kompression nichts.
        val compressible = estimateTokens(rawToCompress) + estimateTokens(existingSummaries)
        // Worked example: a history of 10000 tokens, 6000 of them compressible, plus 3000 tool
        // tokens, gives a fixed floor of 7000.
        val fixedOverhead = messageHistoryTokens - compressible + toolTokens
        // For budgets under 2000 tokens this check is skipped.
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
            pruneToolResultsForSummary(rawToCompress.toList())
        else rawToCompress.toList() to 0
        if (prunedSaved > 0) log.info("Prune vor Komprimierung: {} Tokens durch Handle-Platzhalter freigegeben", prunedSaved)
        val toCompress: List<ProtocolMessage> = existingSummaries + prunedSlice
        // Ein Slice ohne User-/Assistant-Text ist nicht zusammenfassbar.
        val summarizable = summarizationReady(toCompress)
        if (summarizable.none { it is ProtocolMessage.User || (it is ProtocolMessage.Assistant && it.content.isNotBlank()) }) {
            log.warn("Kompression übersprungen: Slice enthält keine zusammenfassbare Nachricht (nur Tool-Call-/Metadaten)")
            return false
        }
        val keepFromIdx = splitIndex
        // Anker, die im behaltenen Rest ohnehin vorkommen, werden nicht zusätzlich gehoistet.
        val keptPart = history.subList(keepFromIdx, history.size).toList()
        val keptUserContents = keptPart.filterIsInstance<ProtocolMessage.User>()
            .map { it.content }.toSet()
        // Anchors that already appear in the kept tail are not repeated.
        val anchorsToHoist = anchorContents.filterNot { it in keptUserContents }
        log.info(
            "Komprimiere Chat-History: {} Nachrichten von {} (~{} Tokens, History={}, Tools={}, usable={}, threshold={}, usage={}, Tail-Budget={}, Anker gehoistet: {}, Summaries gemerged: {})",
            toCompress.size, history.size, estimatedTokens, estimateTokens(history), toolTokens, usable, minForTrigger, lastKnownUsage, keepTokenBudget, anchorsToHoist.size, existingSummaries.size,
        )

        compressionPending = true
        compressionSummary = null
        val headings = CompressionHeadings.current()
        val lastRealUserText = conversation.messages
            .lastOrNull { it.role == MessageRole.USER }?.content

        val summary = try {
            var candidate = withRateLimitRetry {
                engine.summarize(toCompress, headings, existingSummaries.isNotEmpty())
            }
            var validation = SummaryValidator.validate(candidate, headings, lastRealUserText)
            var attempt = 1
            // Ungültiger Report: ein weiterer Versuch, der bessere Report nach Score gewinnt.
            while (!validation.valid && attempt < 2) {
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
            if (!validation.valid) {
                // A report that has the wrong format but still has content is accepted. Only a
                // report without content aborts the compression.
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

        // The rebuilt order is system prompt, hoisted anchors, summary, then the kept tail.
        history.clear()
        history.add(ProtocolMessage.System(composedSystemPrompt()))
        anchorsToHoist.forEach { history.add(ProtocolMessage.User(it)) }
        history.add(ProtocolMessage.System("Compressed conversation history so far:\n$summary"))
        keptPart
            .filterNot { it is ProtocolMessage.User && it.content in anchorsToHoist }
            .filterNot(::isCompressionSummary)
            .forEach { history.add(it) }
        maybeInjectPlanReminder()
        lastKnownUsage = 0L
        // A later failure may be reported again after a success.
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
        val uncompressedCount = conversation.messages.count { !it.compressed &&
            (it.role == MessageRole.USER || it.role == MessageRole.ASSISTANT) && !isAnchored(it) }
        // This is the number of user/assistant turns to fold. For example, 12 unfolded turns minus
        // 4 kept turns folds the 8 oldest. Tool messages are folded alongside them but are not
        // counted.
        var rollToFold = uncompressedCount - keptUncompressedCount

        // Ältere Nachrichten als komprimiert markieren und den Marker an der Grenze einfügen.
        val updatedMessages = mutableListOf<StoredMessage>()
        var inserted = false
        for (old in conversation.messages) {
            if (old.kind == MessageKind.COMPRESSION) {
                // Earlier markers are folded, so only the newest marker stays visible.
                updatedMessages.add(if (old.compressed) old else old.copy(compressed = true))
                continue
            }
            // Pinned and anchored messages are never folded.
            if (old.pinned || isAnchored(old)) {
                updatedMessages.add(old)
                continue
            }
            if (old.compressed || (old.role != MessageRole.USER && old.role != MessageRole.ASSISTANT && old.role != MessageRole.TOOL)) {
                updatedMessages.add(old)
                continue
            }
            if (rollToFold > 0) {
                updatedMessages.add(old.copy(compressed = true))
                if (old.role == MessageRole.USER || old.role == MessageRole.ASSISTANT) rollToFold--
                if (rollToFold <= 0 && !inserted) {
                    updatedMessages.add(compressionMarker)
                    inserted = true
                }
                continue
            }
            // When nothing is left to fold, the marker goes before the first message that stays
            // visible.
            if (!inserted) {
                updatedMessages.add(compressionMarker)
                inserted = true
            }
            updatedMessages.add(old)
        }
        // This is reached when every candidate was folded without the count reaching zero, or when
        // no candidate existed. The marker then goes before the first visible, non-anchored user
        // message, or at the end.
        if (!inserted) {
            val firstUncompressedIdx = updatedMessages.indexOfFirst {
                !it.compressed && it.role == MessageRole.USER && !isAnchored(it)
            }
            if (firstUncompressedIdx >= 0) updatedMessages.add(firstUncompressedIdx, compressionMarker)
            else updatedMessages.add(compressionMarker)
        }

        // Tool-Ergebnisse gefalteter Assistant-Turns werden mitgefaltet.
        val foldedToolIds = mutableSetOf<String>()
        // The loop only catches tool results that come after their assistant message. Replacing an
        // element by index does not change the list's size, so iterating continues.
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
        compressionSummary = summary
        log.info("Komprimierung abgeschlossen. Tokens nachher: ~{}", estimatedTokens)
        return true
    }

    private suspend fun handleToolExecution(call: ProtocolToolCall): ToolExecution {
        val imagesOut = mutableListOf<ImageAttachment>()
        val (content, isError) = handleToolExecutionRaw(call, imagesOut)
        return ToolExecution(content, isError, imagesOut)
    }

}
