package io.apis.ai.llm

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Notices from `llama-server`, collected until drained. Each distinct message is
 * queued only once.
 */
object LlamaServerNotices {
    /**
     * Never cleared, so a message that was already drained is never queued again.
     */
    private val seen = ConcurrentHashMap.newKeySet<String>()
    private val queue = ConcurrentLinkedQueue<String>()

    /** Reports a notice; blank messages and messages reported before are ignored. */
    fun report(message: String) {
        if (message.isBlank()) return
        // add succeeds only once per message, so concurrent duplicate reports queue a single copy.
        if (seen.add(message)) queue.add(message)
    }

    /** Removes and yields all pending notices (empty list without reports). */
    fun drain(): List<String> {
        val out = ArrayList<String>()
        while (true) out.add(queue.poll() ?: break)
        return out
    }
}
