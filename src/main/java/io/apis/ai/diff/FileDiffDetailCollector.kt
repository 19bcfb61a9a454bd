/*
 * Builds the list of change hunks for one file from tool calls, taking the calls stored in
 * messages first and then the live calls. collect normalizes the requested path and passes each
 * call to hunkOf. hunkOf discards calls that failed, have no result yet, or whose normalized
 * "path" argument differs from the target. It then picks a hunk builder by tool name. Edit hunks
 * reuse the "- "/"+ " lines from the tool's result text, and write hunks list the content argument
 * as added lines. Each side is capped at MAX_LINES_PER_SIDE, and a truncated flag is set when
 * lines are dropped.
 */
package io.apis.ai.diff

import io.apis.ai.model.StoredMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object FileDiffDetailCollector {

    /**
     * Cap per side. For example, writing 250 lines yields the first 200 as added lines with
     * truncated = true.
     */
    const val MAX_LINES_PER_SIDE: Int = 200

    fun collect(
        messages: List<StoredMessage>,
        liveCalls: List<DiffToolCall> = emptyList(),
        path: String,
    ): List<FileChangeHunk> {
        val target = SessionDiffCollector.normalizePath(path)
        // An empty normalized target can match no call, so the scan is skipped.
        if (target.isEmpty()) return emptyList()
        val hunks = mutableListOf<FileChangeHunk>()

        for (message in messages) {
            for (call in message.toolCalls) {
                hunkOf(call.id, call.name, call.argumentsJson, call.result, call.isError, target)
                    ?.let(hunks::add)
            }
        }
        // Live calls are appended after all stored ones and use their failed flag where stored
        // calls use isError.
        for (call in liveCalls) {
            hunkOf(call.id, call.name, call.argumentsJson, call.result, call.failed, target)
                ?.let(hunks::add)
        }

        return hunks
    }

    fun hunkOf(
        callId: String,
        name: String,
        argumentsJson: String,
        result: String?,
        failed: Boolean,
        target: String,
    ): FileChangeHunk? {
        // A null result means the call has not finished, so neither it nor a failed call produces
        // a hunk.
        if (failed || result == null) return null

        val args = SessionDiffCollector.parseArgs(argumentsJson) ?: return null
        val path = args["path"]?.jsonPrimitive?.contentOrNull
            ?.let { SessionDiffCollector.normalizePath(it) } ?: return null
        // Both sides are normalized before comparing, so differently written spellings of the same
        // path can still match.
        if (path != target) return null

        // Unknown tool names yield null. The delete header is the first non-blank result line,
        // trimmed, with fixed text as the fallback.
        return when (name) {
            "local_edit_file" -> editHunk(callId, args, result)
            "local_write_file" -> writeHunk(callId, args, result)
            "local_delete_file" -> FileChangeHunk(
                callId = callId,
                tool = name,
                header = result.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "Datei gelöscht",
                deleted = true,
            )
            else -> null
        }
    }

    /**
     * Der Result-Block von local_edit_file enthält die exakte diff (`- old` / `+ new`);
     * hier holen wir dieselben Zeilen für die Anzeige, ohne den Diff neu zu berechnen.
     */
    private fun editHunk(callId: String, args: JsonObject, result: String): FileChangeHunk {
        val lines = result.split("\n")
        val summary = lines.firstOrNull { it.isNotBlank() }?.trim() ?: "Datei editiert"

        val removedLines = mutableListOf<String>()
        val addedLines = mutableListOf<String>()
        var truncated = false

        for (line in lines) {
            when {
                // Ellipsis marker lines mean the result text itself was shortened. They only set
                // truncated and must be checked first, because they also start with "- " or "+ ".
                line.startsWith("- …") || line.startsWith("+ …") -> truncated = true
                line.startsWith("- ") -> {
                    // Once 200 removed lines are collected, further ones are dropped and only set
                    // truncated.
                    if (removedLines.size < MAX_LINES_PER_SIDE) {
                        removedLines += line.removePrefix("- ")
                    } else {
                        truncated = true
                    }
                }
                line.startsWith("+ ") -> {
                    if (addedLines.size < MAX_LINES_PER_SIDE) {
                        addedLines += line.removePrefix("+ ")
                    } else {
                        truncated = true
                    }
                }
            }
        }

        // Kein Block parsebar: fall back auf den neuen Inhalt aus args
        if (removedLines.isEmpty() && addedLines.isEmpty()) {
            // A missing or non-string newContent becomes an empty string.
            val newContent = args["newContent"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val newLines = SessionDiffCollector.splitLines(newContent)
            return FileChangeHunk(
                callId = callId,
                tool = "local_edit_file",
                header = summary,
                added = newLines.take(MAX_LINES_PER_SIDE),
                truncated = newLines.size > MAX_LINES_PER_SIDE,
            )
        }

        // Removed and added lines are kept in the order they appear in the result.
        return FileChangeHunk(
            callId = callId,
            tool = "local_edit_file",
            header = summary,
            added = addedLines,
            removed = removedLines,
            truncated = truncated,
        )
    }

    /**
     * write_file hat keinen "old" — es ist eine reine Neu-Liste. Wir führen sie als
     * grüne Zeilen-Liste, ohne `removed`-Seite.
     */
    private fun writeHunk(
        callId: String,
        args: JsonObject,
        result: String,
    ): FileChangeHunk {
        // A missing content argument becomes an empty string, so the hunk can still be built.
        val content = args["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val lines = SessionDiffCollector.splitLines(content)
        val summary = result.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "Datei geschrieben"
        return FileChangeHunk(
            callId = callId,
            tool = "local_write_file",
            header = summary,
            added = lines.take(MAX_LINES_PER_SIDE),
            truncated = lines.size > MAX_LINES_PER_SIDE,
        )
    }
}
