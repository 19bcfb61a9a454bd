package io.apis.ai.engine

import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.storage.ToolResultStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// This file shows part 12 of the ChatSession class. It holds the shell-hint logic and the
// history tools (overview, search, read) plus the offloading of large tool results.
// Members used here but declared in other parts of the class:
//   val conversation: Conversation
//   val id: String
//   private fun parseJsonObject(argsJson: String): JsonObject?
class ChatSession {

    /** Turn, nach dem zuletzt ein Shell-Hinweis auf die `local_*`-Read-Tools
     *  angehängt wurde — für die Cooldown-Drosselung von [maybeShellToolHint].
     *  -1 = nie gehintet. */
    private var shellHintTurn = -1

    /**
     * Haengt einen knappen Hinweis auf die `local_*`-Read-Tools an das
     * Tool-Result an, wenn das `shell_exec`-Command typische Lese-/Such-
     * Operationen enthaelt. Gedrosselt per Cooldown.
     */
    private fun maybeShellToolHint(content: String, argsJson: String): String {
        val command = try {
            Json.parseToJsonElement(argsJson)
                .jsonObject["command"]?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            // This also covers arguments that are not a JSON object and a "command" that is an
            // array or object. In each case the result goes back unchanged and no hint is added.
            null
        } ?: return content

        if (!SHELL_READ_COMMAND.containsMatchIn(command)) return content

        // Cooldown: höchstens 1x pro 10 User-Turns
        val turn = conversation.messages.count { it.role == MessageRole.USER }
        // The turn is the number of user messages so far, and -1 means no hint yet, so the first
        // match always gets a hint. After a hint at turn 3, the next one can come at turn 13 at
        // the earliest.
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
        val offset = (args["offset"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (args["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val all = conversation.messages
        if (all.isEmpty()) return "The conversation archive is empty." to false

        val sb = StringBuilder()
        sb.appendLine("Conversation archive: ${all.size} message(s) total.")
        // Printed indices are archive positions, not page positions, so history_read can use them
        // directly. An offset past the end prints only the header.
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
        // The character cap may cut the last line in the middle.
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
        val limit = (args["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val needle = query.lowercase()

        val sb = StringBuilder()
        var matches = 0
        conversation.messages.forEachIndexed { idx, m ->
            if (matches >= limit) return@forEachIndexed
            // Durchsuchbare Texte: Hauptinhalt + Titel + Tool-Namen + Tool-Results.
            val haystacks = buildList {
                if (m.content.isNotBlank()) add(m.content)
                m.title?.takeIf { it.isNotBlank() }?.let { add(it) }
                m.toolCalls.forEach { tc ->
                    add(tc.name)
                    tc.result?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
            // Only the first matching text counts, checked in the order content, title, tool name,
            // tool result. Each message yields at most one line.
            val hit = haystacks.firstOrNull { hay -> hay.lowercase().contains(needle) }
                ?: return@forEachIndexed
            // Kurzer Ausschnitt um den ersten Treffer (je 60 Zeichen davor und danach)
            val pos = hit.lowercase().indexOf(needle)
            val start = (pos - 60).coerceAtLeast(0)
            // With pos 10 and a 5-character needle, start is 0 and end is 75, or the text length
            // if that is shorter.
            val end = (pos + needle.length + 60).coerceAtMost(hit.length)
            val snippet = hit.substring(start, end)
                .replace(Regex("\\s+"), " ")
                .trim()
            sb.appendLine("$idx | ${m.role.name.lowercase()} | ${m.id} | …$snippet…")
            matches++
        }
        if (matches == 0) return "No matches for '$query' in the conversation archive." to false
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
        val before = (args["before"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceIn(0, 20)
        val after = (args["after"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceIn(0, 20)
        val maxChars = (args["maxChars"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 4000).coerceIn(200, 8000)

        val all = conversation.messages
        // A value that parses as an integer is always taken as an archive index, even if a message
        // id happens to be numeric.
        val centerIdx = rawId.toIntOrNull()
            ?: all.indexOfFirst { it.id == rawId }   // Id → Index
        // A negative index and a failed id lookup, which gives -1, both end up in this branch.
        if (centerIdx < 0 || centerIdx >= all.size) {
            return "Error: message '$rawId' not found. Use history_overview or history_search to get valid ids/indices." to true
        }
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
            // The size check runs only after a whole message and its tool calls have been added,
            // so the text can pass maxChars by one entry. The cut below trims it back.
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
        // Error results are never offloaded, however long they are.
        if (isError || content.length <= 16000) return content
        // If saving fails, the full content stays in the prompt.
        if (!ToolResultStore.save(id, call.id, content)) return content
        return buildString {
            // A 20000-character result keeps its first 4000 characters here, and the note reports
            // 20000 in total.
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

}
