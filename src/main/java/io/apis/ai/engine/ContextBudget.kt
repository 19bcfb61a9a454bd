package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage

/**
 * Pure, context-window-aware budgeting for history compression. Everything takes plain numbers or a
 * message list and returns plain numbers or a new list.
 *
 * Window arithmetic: request input must fit `contextWindow - min(maxTokens, MAX_RESPONSE_RESERVE)`
 * because the model's own reply has to fit too.
 */
object ContextBudget {
    /** Cap on how much of the window we RESERVE for the model reply, even when max_tokens is huge. */
    const val MAX_RESPONSE_RESERVE = 20_000

    /** The floor / ceiling for the recent-token window a proactive cut preserves when the knob is Auto (0). */
    const val MIN_PRESERVE_RECENT_TOKENS = 2_000L
    /**
     * Auto example: usable 108_000 gives a quarter of 27_000, clamped to 15_000; usable 4_000
     * gives 1_000, raised to 2_000.
     */
    const val MAX_PRESERVE_RECENT_TOKENS = 15_000L

    /** Recent tokens protected from tool-output pruning. */
    const val PRUNE_PROTECT_TOKENS = 40_000L
    /** Minimum number of tokens a tool-output prune has to free. */
    const val PRUNE_MIN_FREED_TOKENS = 20_000L

    /** Cap on the BASE64 CHARACTER bytes of media a single provider request may carry. */
    const val MAX_MEDIA_BYTES_PER_REQUEST = 10L * 1024 * 1024

    /** Usable input size below which a request is treated as hopeless. */
    const val MIN_USABLE_FOR_HOPELESS_CHECK = 2_000L

    /** Tokens held back for the model's reply when sizing the input window. */
    fun reserveForResponse(maxTokens: Int): Int = minOf(MAX_RESPONSE_RESERVE, maxTokens.coerceAtLeast(0))

    /** The largest input (in estimated tokens) the window admits once the reply reserve is set aside. */
    fun usableInputTokens(contextWindow: Int, maxTokens: Int): Long {
        // A zero or negative window means unknown. Returning 0 keeps it apart from a known but
        // tiny window, which yields at least 1.
        if (contextWindow <= 0) return 0L
        // Example: window 128_000 with maxTokens 64_000 reserves 20_000, leaving 108_000. A window
        // smaller than the reserve still yields 1.
        return (contextWindow - reserveForResponse(maxTokens)).coerceAtLeast(1).toLong()
    }

    /** The estimated-token level at which history compression starts - a fraction of the usable window. */
    fun compressionTriggerTokens(contextWindow: Int, maxTokens: Int, threshold: Double): Long {
        if (contextWindow <= 0) return 0L
        // Truncates toward zero: threshold 0.8 on 108_000 usable gives 86_400.
        return (usableInputTokens(contextWindow, maxTokens) * threshold).toLong()
    }

    /** True when [estimatedInputTokens] has reached the trigger of a known window (never for an unknown one). */
    fun isOverTrigger(estimatedInputTokens: Long, contextWindow: Int, maxTokens: Int, threshold: Double): Boolean =
        contextWindow > 0 && estimatedInputTokens >= compressionTriggerTokens(contextWindow, maxTokens, threshold)

    /** The recent-token window a proactive cut preserves: the configured knob, else Auto (a quarter of usable, clamped). */
    fun preserveRecentTokens(usable: Long, configured: Int): Long =
        if (configured > 0) configured.toLong() else (usable * 25 / 100).coerceIn(MIN_PRESERVE_RECENT_TOKENS, MAX_PRESERVE_RECENT_TOKENS)

    /**
     * Where to split [history] for compaction: index 0 stays untouched. The suffix `[split, size)`
     * survives verbatim and the prefix `[1, split)` is replaced by the summary. Walks backward keeping at
     * least two recent messages, then more until either [keepMessages] messages or [keepTokens] estimated
     * tokens are kept, then moves the boundary forward off any [ProtocolMessage.Tool] message so a kept
     * tool result is never orphaned from the summarized assistant call that issued it. Never returns < 1.
     */
    fun computeKeepSplit(history: List<ProtocolMessage>, keepMessages: Int, keepTokens: Long): Int {
        val n = history.size
        // With two or fewer messages the summarized prefix [1, split) is empty.
        if (n <= 2) return 1
        val keepCount = keepMessages.coerceAtLeast(1)
        var split = n
        var kept = 0
        var keptTokens = 0L
        var i = n - 1
        while (i >= 1) {
            // Example: ten messages, keepMessages 4 and a large keepTokens stop after four kept,
            // giving split 6.
            if (kept >= 2 && (kept >= keepCount || keptTokens >= keepTokens)) break
            keptTokens += estimateMessageTokens(history[i])
            kept++
            split = i
            i--
        }
        split = split.coerceAtLeast(1)
        // Lowering split pulls preceding messages into the kept suffix, so it does not start on a
        // tool result.
        while (split > 1 && history[split] is ProtocolMessage.Tool) split--
        if (n - split < 2) split = (n - 2).coerceAtLeast(1)
        return split
    }

    /**
     * True when a provider error means the REQUEST overflowed the model's context window: HTTP 413, or an
     * error message containing one of the known overflow phrasings.
     */
    fun isContextOverflow(message: String?, statusCode: Int? = null): Boolean {
        // A 413 decides on its own; the message is not consulted.
        if (statusCode == 413) return true
        val lower = message.orEmpty().lowercase()
        if (lower.isBlank()) return false
        val markers = listOf(
            "context length", "context_length", "maximum context", "context window", "context size",
            "too many tokens", "token count", "input is too long", "prompt is too long", "prompt too long",
            "request too large", "request entity too large", "payload too large", "body too large", "content too large",
            "exceeds the maximum", "exceed context",
            "reduce the length", "too long for the model",
        )
        // Plain lowercase substring match, so any error text containing one of these phrases
        // counts, whatever its cause.
        return markers.any { lower.contains(it) }
    }

    /** Outcome of [pruneMediaToBudget]: how many images were dropped and how many bytes survive vs were freed. */
    data class MediaPruneResult(val droppedImages: Int, val freedBytes: Long, val keptBytes: Long) {
        val changed: Boolean get() = droppedImages > 0
    }

    /** Total base64 bytes of every image on a [ProtocolMessage.User] in [messages]. */
    fun mediaBytes(messages: List<ProtocolMessage>): Long {
        var total = 0L
        // Counts base64 characters, about four thirds of the decoded size, and only images on User
        // messages.
        for (m in messages) if (m is ProtocolMessage.User) for (it in m.images) total += it.base64.length
        return total
    }

    /**
     * Drop the OLDEST images (walking backward, keeping the newest under [maxBytes]) from [messages],
     * replacing a pruned message's images with a small text placeholder. Returns the (possibly)
     * compacted list plus a [MediaPruneResult].
     */
    fun pruneMediaToBudget(
        messages: List<ProtocolMessage>,
        maxBytes: Long = MAX_MEDIA_BYTES_PER_REQUEST,
    ): Pair<List<ProtocolMessage>, MediaPruneResult> {
        // Under budget the same list instance comes back unchanged.
        if (mediaBytes(messages) <= maxBytes) return messages to MediaPruneResult(0, 0L, mediaBytes(messages))
        val out = messages.toMutableList()
        var kept = 0L
        var dropped = 0
        var freed = 0L
        // Newest first, so recent images claim the budget before older ones.
        for (i in out.indices.reversed()) {
            val user = out[i] as? ProtocolMessage.User ?: continue
            if (user.images.isEmpty()) continue
            val bytes = user.images.fold(0L) { acc, img -> acc + img.base64.length }
            // A message's images are kept or dropped together. Greedy: after a drop, an older,
            // smaller message may still fit, e.g. 6 MiB kept, 5 MiB dropped, 3 MiB kept under 10
            // MiB.
            if (kept + bytes <= maxBytes) {
                kept += bytes
                continue
            }
            freed += bytes
            dropped += user.images.size
            // The placeholder follows any existing text; blank content is filtered out so no
            // leading newline appears.
            out[i] = user.copy(
                images = emptyList(),
                content = (listOf(user.content, mediaPlaceholder(user.images.size))
                    .filter { it.isNotBlank() }.joinToString("\n")),
            )
        }
        return out to MediaPruneResult(dropped, freed, kept)
    }

    /** The text that stands in for pruned images. */
    fun mediaPlaceholder(count: Int): String =
        if (count == 1) {
            "[Image removed to keep the request size down - it is still visible in the chat.]"
        } else {
            "[$count images removed to keep the request size down - they are still visible in the chat.]"
        }
}
