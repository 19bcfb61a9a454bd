/*
 * Keeps the newest non-blank stderr lines up to limit and drops the oldest; render joins the last
 * few and cuts long lines with an ellipsis.
 */
package io.apis.ai.mcp

import kotlin.collections.ArrayDeque

/**
 * A bounded ring buffer of the stderr lines of a server process.
 */
class McpStderrTail(private val limit: Int = 40) {
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        if (line.isBlank()) return
        if (lines.size >= limit) lines.removeFirst()
        lines.addLast(line)
    }

    /**
     * Copies under the lock, so callers get a snapshot; an n above the size returns all lines.
     */
    @Synchronized
    fun last(n: Int = 2): List<String> = lines.toList().takeLast(n)

    @Synchronized
    fun isEmpty(): Boolean = lines.isEmpty()

    @Synchronized
    fun render(maxLines: Int = 12, maxLineLength: Int = 300): String =
        last(maxLines).joinToString("\n") { line ->
            if (line.length > maxLineLength) line.take(maxLineLength) + "…" else line
        }
}
