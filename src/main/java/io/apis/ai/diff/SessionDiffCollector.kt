/*
 * Summarizes file changes made by the edit, write and delete tool calls in a conversation, as
 * added and removed line counts per path. collect feeds the stored calls and then the live calls
 * into applyCall. applyCall skips unfinished or failed calls, parses the JSON arguments,
 * normalizes the path, and hands the counts to merge. merge adds them into a map keyed by path,
 * and the result is sorted by path, or is the shared empty diff when nothing matched.
 */
package io.apis.ai.diff

import io.apis.ai.model.StoredMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Derives a [SessionDiff] from the tool calls recorded in a conversation.
 */
object SessionDiffCollector {

    const val EDIT_TOOL = "local_edit_file"
    const val WRITE_TOOL = "local_write_file"
    const val DELETE_TOOL = "local_delete_file"

    /**
     * Collects changes from [messages] plus any [liveCalls] still streaming.
     */
    fun collect(
        messages: List<StoredMessage>,
        liveCalls: List<DiffToolCall> = emptyList(),
    ): SessionDiff {
        val files = linkedMapOf<String, FileChange>()
        for (msg in messages) {
            for (call in msg.toolCalls) {
                applyCall(files, call.name, call.argumentsJson, finished = call.result != null, failed = call.isError)
            }
        }
        for (live in liveCalls) {
            applyCall(files, live.name, live.argumentsJson, finished = live.finished, failed = live.failed)
        }
        if (files.isEmpty()) return SessionDiff.EMPTY
        return SessionDiff(files.values.sortedBy { it.path })
    }

    fun applyCall(
        files: MutableMap<String, FileChange>,
        name: String,
        argumentsJson: String,
        finished: Boolean,
        failed: Boolean = false,
    ) {
        // A streaming call counts only once it has finished, so partial arguments never add lines.
        if (!finished || failed) return
        val args = parseArgs(argumentsJson) ?: return
        // Backslashes become slashes and trailing slashes are trimmed, so "a\b/" and "a/b" merge
        // into one entry; a path that is empty after this is ignored.
        val path = normalizePath(args["path"]?.jsonPrimitive?.contentOrNull ?: return).ifEmpty { return }
        // Tool names other than the three constants leave the map unchanged.
        when (name) {
            WRITE_TOOL -> {
                val content = args["content"]?.jsonPrimitive?.contentOrNull ?: return
                merge(files, path, added = countLines(content), removed = 0)
            }
            EDIT_TOOL -> {
                // Text mode (oldText + newText), the mode the tool prefers, counts the lines of both snippets.
                args["oldText"]?.jsonPrimitive?.contentOrNull?.let { old ->
                    return merge(files, path, added = countLines(args["newText"]?.jsonPrimitive?.contentOrNull.orEmpty()), removed = countLines(old))
                }
                // In line mode the removed count is the inclusive range, so startLine 3 and
                // endLine 5 remove 3 lines; a missing or non-numeric value, a start below 1 or an
                // end before the start skips the call.
                val start = args["startLine"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return
                val end = args["endLine"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return
                val newContent = args["newContent"]?.jsonPrimitive?.contentOrNull ?: return
                if (start < 1 || end < start) return
                merge(files, path, added = countLines(newContent), removed = end - start + 1)
            }
            // A delete adds no line counts but marks the file, and merge keeps deleted true once
            // any call has set it.
            DELETE_TOOL -> merge(files, path, added = 0, removed = 0, deleted = true)
        }
    }

    private fun merge(
        files: MutableMap<String, FileChange>,
        path: String,
        added: Int,
        removed: Int,
        deleted: Boolean = false,
    ) {
        val prev = files[path]
        files[path] = if (prev == null) {
            FileChange(path, added, removed, calls = 1, deleted = deleted)
        } else {
            prev.copy(
                added = prev.added + added,
                removed = prev.removed + removed,
                calls = prev.calls + 1,
                deleted = prev.deleted || deleted,
            )
        }
    }

    fun countLines(text: String): Int = splitLines(text).size

    fun splitLines(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        // One trailing newline is dropped, so "a\nb\n" counts 2 lines and "\n" alone counts 1.
        return text.removeSuffix("\n").split("\n")
    }

    fun normalizePath(path: String): String = path.replace('\\', '/').trimEnd('/')

    /**
     * Blank or malformed JSON, or JSON that is not an object, gives null, and applyCall then skips
     * the call.
     */
    internal fun parseArgs(json: String): JsonObject? =
        if (json.isBlank()) null else try {
            Json.parseToJsonElement(json).jsonObject
        } catch (e: Exception) {
            null
        }
}
