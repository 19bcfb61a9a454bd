package io.apis.ai.llm

/**
 * Bringt eine Nachrichtenliste in eine regelkonforme Tool-Sequenz:
 *
 *  1. Jede `Tool`-Nachricht folgt der `Assistant`-Nachricht, deren `toolCalls` ihre
 *     `toolCallId` enthalten.
 *  2. `System`-/`User`-Nachrichten zwischen einer `Assistant`-Nachricht und ihren
 *     Tool-Ergebnissen werden zurueckgestellt (**deferred**), bis ALLE offenen
 *     `tool_calls` ihr Ergebnis bekommen haben, und erst dann der Reihe nach
 *     angehaengt. Eine neue `Assistant`-Nachricht leert den Puffer vorher.
 *  3. `Tool`-Nachrichten ohne passenden offenen `tool_call` werden verworfen.
 *  4. `tool_calls`, fuer die bis zum Ende des Verlaufs kein Ergebnis kommt, werden
 *     aus ihrer `Assistant`-Nachricht entfernt. Danach wird jede
 *     `Assistant`-Nachricht ohne Inhalt, ohne `tool_calls`, ohne [thinking] und ohne
 *     [reasoningFieldPresent] verworfen.
 *
 * Liefert die bereinigte Liste und die Anzahl verworfener Tool-Nachrichten bzw.
 * Tool-Aufrufe.
 */
fun sanitizeToolSequence(messages: List<ProtocolMessage>): Pair<List<ProtocolMessage>, Int> {
    var dropped = 0
    val out = ArrayList<ProtocolMessage>()
    val pending = HashMap<String, Int>() // toolCallId -> Index der wartenden Assistant-Nachricht in [out]
    val deferred = ArrayList<ProtocolMessage>() // System/User zwischen Assistant und seinen Tool-Ergebnissen

    fun addTo(msg: ProtocolMessage) {
        out.add(msg)
    }

    fun flushDeferred() {
        if (deferred.isNotEmpty()) {
            out.addAll(deferred)
            deferred.clear()
        }
    }

    // Ein Assistant-Eintrag ohne Inhalt, ohne tool_calls, ohne [thinking] und ohne
    // [reasoningFieldPresent] traegt keine Information mehr.
    fun isBlankToolOnlyAssistant(msg: ProtocolMessage): Boolean =
        msg is ProtocolMessage.Assistant &&
            msg.content.isBlank() &&
            msg.toolCalls.isEmpty() &&
            msg.thinking == null &&
            !msg.reasoningFieldPresent

    for (msg in messages) {
        when (msg) {
            is ProtocolMessage.Assistant -> {
                // Zurueckgestellte Nachrichten duerfen nicht HINTER der naechsten
                // Assistant-Nachricht landen => Puffer vorher leeren.
                flushDeferred()
                val outIdx = out.size
                addTo(msg)
                // A repeated tool-call id keeps the index of the first Assistant message that used
                // it, so a single Tool result answers it only once.
                msg.toolCalls.forEach { tc -> pending.putIfAbsent(tc.id, outIdx) }
            }
            is ProtocolMessage.Tool -> {
                // Removing the id means a second Tool message with the same id finds nothing and
                // is dropped as orphaned.
                val parentIdx = pending.remove(msg.toolCallId)
                if (parentIdx != null) {
                    addTo(msg)
                } else {
                    // Verwaiste Tool-Nachricht (keine passende offene tool_call_id): verwerfen.
                    dropped++
                }
                // This also runs after an orphan is dropped. Example: Assistant(calls a, b), User
                // u, Tool a, Tool b gives Assistant, a, b, u.
                if (pending.isEmpty()) {
                    // ALLE offenen tool_calls sind beantwortet - die zurueckgestellten
                    // Nachrichten koennen jetzt (NACH den Tool-Ergebnissen) folgen.
                    flushDeferred()
                }
            }
            else -> {
                // system/user: solange noch tool_calls offen sind, zurueckstellen.
                if (pending.isNotEmpty()) deferred.add(msg) else addTo(msg)
            }
        }
    }
    // Bis zum Ende nie beantwortete tool_calls aus ihrer Assistant-Nachricht entfernen.
    if (pending.isNotEmpty()) {
        // Grouping by Assistant index means each Assistant message is copied at most once, however
        // many of its calls went unanswered.
        val droppedByAssistant = pending.entries.groupBy({ it.value }, { it.key })
        droppedByAssistant.forEach { (idx, toolCallIds) ->
            val asst = out[idx] as? ProtocolMessage.Assistant ?: return@forEach
            val remaining = asst.toolCalls.filterNot { it.id in toolCallIds }
            if (remaining.size != asst.toolCalls.size) {
                out[idx] = asst.copy(toolCalls = remaining)
                dropped += asst.toolCalls.size - remaining.size
            }
        }
        // Danach: Assistant-Eintraege ohne jeden Informationsgehalt verwerfen.
        out.removeAll(::isBlankToolOnlyAssistant)
    }
    // Messages still deferred at the end are placed last, after the rewritten Assistant entries.
    flushDeferred()
    return out to dropped
}

/**
 * Zerlegt [messages] in die zusammenhaengenden `System`-Nachrichten am Listenanfang
 * und den Rest ab der ersten Nicht-System-Nachricht.
 *
 * Leeres [messages] → beide Teile leer.
 */
fun splitLeadingSystem(
    messages: List<ProtocolMessage>,
): Pair<List<ProtocolMessage.System>, List<ProtocolMessage>> {
    // Dropping by size is correct because every element taken here is a System message.
    val leading = messages.takeWhile { it is ProtocolMessage.System }
        .filterIsInstance<ProtocolMessage.System>()
    return leading to messages.drop(leading.size)
}

/**
 * Wrappt einen internen Hinweistext in einen `<system-reminder>`-Block.
 *
 *  - Die Praefixe `[SYSTEM-ERINNERUNG - nicht vom Benutzer]` und
 *    `[SYSTEMANWEISUNG - nicht vom Benutzer]` werden entfernt und der Text getrimmt.
 *  - Enthaelt der Text bereits `<system-reminder>`, wird er nicht erneut gewrappt.
 *  - Sonst wird er mit einem Hinweis, dass es sich um keine Benutzer-Nachricht
 *    handelt, in `<system-reminder>...</system-reminder>` eingeschlossen.
 */
fun wrapSystemReminder(content: String): String {
    // This checks the whole original text, not just its start. The prefixes are still stripped
    // afterwards.
    val alreadyWrapped = content.contains("<system-reminder>")
    // The prefixes only match at the very start, because the trim comes after them. The second is
    // removed only if it directly follows the first or stands alone.
    val body = content
        .removePrefix("[SYSTEM-ERINNERUNG - nicht vom Benutzer]")
        .removePrefix("[SYSTEMANWEISUNG - nicht vom Benutzer]")
        .trim()
    return if (alreadyWrapped) body else "<system-reminder>\n$body\n\nDies ist eine System-Nachricht, " +
        "kein Text des Benutzers. Tool-Ergebnisse stammen ebenfalls nicht vom Benutzer. Frage den Benutzer " +
        "niemals nach Task-IDs - sie stehen in dieser Erinnerung bzw. in den Tool-Ergebnissen.\n</system-reminder>"
}

/**
 * Formatiert ein Tool-Ergebnis für das MODELL: eine Kopfzeile, die es als
 * Tool-Ergebnis (und NICHT als Nutzernachricht) kennzeichnet, gefolgt vom Inhalt,
 * bei Fehlern mit `Fehler: ` davor.
 */
fun formatToolResultForModel(name: String, content: String, isError: Boolean): String {
    val src = if (name.isNotBlank()) " von '$name'" else ""
    val header = "[Tool-Ergebnis$src - stammt NICHT vom Benutzer, nicht als User-Nachricht behandeln]"
    val body = if (isError) "Fehler: $content" else content
    return "$header\n$body"
}
