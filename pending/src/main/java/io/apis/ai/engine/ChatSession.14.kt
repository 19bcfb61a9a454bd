package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.newMessageId
import io.apis.ai.storage.ToolResultStore

private val log = logger<ChatSession>()

/**
 * JVM-Engine fuer eine Chat-Sitzung.
 */
class ChatSession(
    private val toolFilter: (String) -> Set<String> = { emptySet() },
    private val disabledTools: (String) -> Set<String> = { emptySet() },
) {
    /** Request history sent to the LLM; may be pruned independently of the persisted conversation. */
    private val history: MutableList<ProtocolMessage> = mutableListOf()

    /** Estimated token count of [history]. */
    private var estimatedTokens: Long = 0L

    /**
     * Prunes older tool results from a copy of [input] before it is summarized.
     * The newest tool results up to ~40k tokens stay verbatim; older, large ones are
     * saved to [ToolResultStore] and replaced by a handle notice. Returns the pruned
     * copy and the freed tokens, or [input] unchanged and 0 if less than 20k tokens
     * would be freed.
     */
    internal fun pruneToolResultsForSummary(input: List<ProtocolMessage>): Pair<List<ProtocolMessage>, Int> {
        if (input.size <= 2) return input to 0
        val result = input.toMutableList()
        var protectedTokens = 0L
        val pruneIndices = mutableListOf<Int>()
        // Walks from newest to oldest. The budget is checked before adding, so the result that
        // crosses 40,000 tokens still stays verbatim.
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
            // Short results, results that already carry a handle notice and results whose save
            // fails stay verbatim. Save runs only after the cheaper checks pass.
            if (m.toolCallId.isNotBlank() && m.content.length >= 2000 &&
                !m.content.contains("stored under handle") &&
                ToolResultStore.save(id, m.toolCallId, m.content)
            ) {
                val notice = "[Tool output pruned to save context: ${m.content.length}" +
                    " chars total, stored under handle \"${m.toolCallId}" +
                    "\". Use tool_result_read(handle=\"${m.toolCallId}\") to read it.]"
                // The notice can be longer than the content when toolCallId is long; the clamp
                // keeps freedChars from going negative.
                freedChars += (m.content.length - notice.length).coerceAtLeast(0).toLong()
                result[i] = m.copy(content = notice, isError = false)
            }
        }
        // Converts freed characters to tokens at about 3.8 characters per token: 38,000 freed
        // characters give 10,000 tokens.
        val freedTokens = (freedChars * 10 / 38).toInt()
        // All or nothing: below 20,000 freed tokens the untouched input is returned, although the
        // results were already written to ToolResultStore.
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
        // Window 16,000 gives a budget of 4,000, and window 128,000 gives 8,000. An unknown window
        // (0 or less) falls back to 8,000.
        val budget = if (window > 0) minOf(8_000L, window / 4L) else 8_000L
        var protectedTokens = 0L
        var pruned = 0
        var freedChars = 0L
        for (i in history.indices.reversed()) {
            val m = history[i]
            if (m is ProtocolMessage.Tool) {
                // Edits history in place. Results that already carry either notice marker are
                // skipped, so a second pass does not wrap a notice again.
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
        // Nothing replaced, so the token estimate and log stay as they are.
        if (pruned == 0) return
        // Re-estimates from scratch because the replaced contents shrank.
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
        val (pruned, result) = ContextBudget.pruneMediaToBudget(history)
        if (!result.changed) {
            log.debug(
                "Medien im Request: {} KB von max. {} KB",
                result.keptBytes / 1024,
                10_240L,
            )
            return
        }
        // Refills the same list so the reference to history stays valid.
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
        // Is -1 when there is no user message, so every user message loses its images.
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
            // maxOf means this step never lowers the estimate.
            estimatedTokens = maxOf(estimatedTokens, estimateTokens(history))
            updateContextPercentage()
        }
    }

    /** Appends a system notice to the persisted conversation and saves it. */
    private fun appendSystemNotice(content: String, titleKey: String = "chat.compressionSkippedTitle") {
        val stored = StoredMessage(
            newMessageId("sys-compress"),
            MessageRole.SYSTEM,
            content,
            I18n.strings.get(titleKey),
            kind = MessageKind.NORMAL,
        )
        // Appends to a copy and bumps updatedAt before saving.
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conversation.messages + stored,
        )
        saveConversation()
    }

    /** Context fill rate for the UI (0–100), null if the context window is unknown. */
    private fun updateContextPercentage() {
        val window = chatProvider().contextWindow
        // Clamped to 0–100; 50,000 tokens in a 200,000 window give 25.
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
