package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.llm.formatToolResultForModel
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatEngine")

/**
 * Each image counts as 1100 * 4 = 4400 chars, which the 10/38 ratio turns back into 1157 tokens,
 * whatever the image size.
 */
private const val IMAGE_TOKEN_ESTIMATE = 1100
/**
 * The limit is applied with take, so shorter tool results pass through unchanged.
 */
private const val SUMMARY_TOOL_RESULT_CHARS = 2000

// ── Kompaktierung und Token-Schätzung (ohne API-Aufrufe) ─────────────────────

/**
 * Bereitet die Historie fuer die Zusammenfassung auf:
 *  - Assistant-Mitteilungen behalten nur ihren getrimmten Text; Tool-Aufrufe
 *    und Reasoning entfallen, Mitteilungen ohne Text entfallen ganz.
 *  - Tool-Ergebnisse werden zu User-Turns, gekuerzt auf
 *    [SUMMARY_TOOL_RESULT_CHARS] Zeichen.
 *  - Alle anderen Nachrichten bleiben unveraendert.
 */
fun List<ProtocolMessage>.summarizationReady(): List<ProtocolMessage> = mapNotNull { m ->
    when (m) {
        is ProtocolMessage.Assistant -> {
            // Reasoning und Tool-Aufrufe raus; ohne Text entfaellt die Mitteilung.
            val main = m.content.trim()
            // Returning null lets mapNotNull drop the turn, so no empty assistant message reaches
            // the summarizer.
            if (main.isEmpty()) null
            else ProtocolMessage.Assistant(main, emptyList(), null)
        }
        is ProtocolMessage.Tool -> ProtocolMessage.User(
            formatToolResultForModel(m.name, m.content.take(SUMMARY_TOOL_RESULT_CHARS), m.isError))
        else -> m
    }
}

/**
 * Prueft deterministisch, ob eine System-Nachricht eine Kompaktierungs-
 * Zusammenfassung ist.
 */
fun ProtocolMessage.isCompressionSummary(): Boolean =
    this is ProtocolMessage.System && content.startsWith("Compressed conversation history so far:")

/**
 * Baut die Nachrichten fuer einen Kompaktierungs-Aufruf:
 * [System-Anweisung] + [optionaler System-Kontext] + [aufbereitete History] + [finale User-Frage].
 * `instructions` steht immer ganz oben als System.
 */
fun buildSummarizationMessages(
    instructions: String,
    toCompress: List<ProtocolMessage>,
    finalInstruction: String,
): List<ProtocolMessage> {
    val prepared = toCompress.summarizationReady()
    // System-Nachrichten der komprimierten Historie separat sammeln; sie gehen
    // gebuendelt als ein User-Kontextblock vor das eigentliche Gespraech.
    val systemContents = prepared.filterIsInstance<ProtocolMessage.System>().map { it.content }
    // Only non-system turns stay in order, which leaves instructions as the only system message.
    val conversation = prepared.filterNot { it is ProtocolMessage.System }
    return buildList {
        add(ProtocolMessage.System(instructions))
        // Without system messages, the context block is skipped entirely.
        if (systemContents.isNotEmpty()) {
            add(
                ProtocolMessage.User(
                    "[SYSTEM CONTEXT - already applies, not a request of the user]\n\n" +
                        systemContents.joinToString("\n\n"))
                )
        }
        addAll(conversation)
        // The final instruction always comes last, after the history.
        add(ProtocolMessage.User(finalInstruction))
    }
}

/**
 * Schaetzt die Zeichen-Groesse einer Nachricht (Grundlage der Token-Schaetzung unten).
 * Bilder zaehlen mit einer festen Token-Schaetzung ([IMAGE_TOKEN_ESTIMATE] Tokens zu je
 * 4 Zeichen), NICHT nach base64-Zeichenlaenge. Reasoning zaehlt nur bei Assistant-
 * Mitteilungen mit Tool-Aufrufen mit.
 */
fun messageChars(m: ProtocolMessage): Long = when (m) {
    is ProtocolMessage.System -> m.content.length.toLong()
    is ProtocolMessage.User ->
        m.content.length + m.images.size * IMAGE_TOKEN_ESTIMATE * 4L
    is ProtocolMessage.Assistant -> m.content.length.toLong() +
        (if (m.toolCalls.isNotEmpty()) m.thinking?.length ?: 0 else 0).toLong() +
        m.toolCalls.sumOf { (it.name.length + it.argumentsJson.length).toLong() }
    is ProtocolMessage.Tool -> m.content.length.toLong()
}

/** Token-Schaetzung fuer EINE Nachricht (~3,8 Zeichen/Token, ohne festen Aufschlag). */
fun estimateMessageTokens(m: ProtocolMessage): Long = messageChars(m) * 10 / 38

/** Token-Schaetzung fuer ein Nachrichten-Array (~3,8 Zeichen/Token plus fester Aufschlag). */
fun estimateTokens(messages: List<ProtocolMessage>): Long {
    var chars = 0L
    for (m in messages) chars += messageChars(m)
    // Integer math with a flat 32-token overhead: 380 chars give 380 * 10 / 38 = 100, plus 32 =
    // 132. An empty list still gives 32.
    return chars * 10 / 38 + 32
}

/**
 * Token-Schaetzung fuer die mitgeschickten Tool-Definitionen: Name, Beschreibung und
 * Schema-JSON, ~4 Zeichen/Token plus fester Aufschlag.
 */
fun estimateToolTokens(tools: List<ToolDefinition>): Long {
    val chars = tools.sumOf { (it.name.length + it.description.length + it.inputSchema.toString().length).toLong() }
    // Tool definitions use a coarser 4 chars per token: 400 chars give 100 + 16 = 116. No tools
    // gives 16.
    return chars / 4 + 16
}
