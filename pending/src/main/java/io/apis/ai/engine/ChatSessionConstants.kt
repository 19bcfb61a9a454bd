package io.apis.ai.engine

import io.apis.ai.model.ModelToolGroup
import org.slf4j.LoggerFactory

/**
 * Same logger name as in SendMessageJob.kt, so output from both files shares one category.
 */
private val log = LoggerFactory.getLogger("Apis.ChatSession")

/** Volles Tool-Ergebnis nur bis dieser Größe in die Historie - darüber Vorschau. */
private const val TOOL_RESULT_OFFLOAD_THRESHOLD = 16_000
/**
 * Preview length for results above TOOL_RESULT_OFFLOAD_THRESHOLD. It must stay below 16000 so the
 * preview is actually shorter.
 */
private const val TOOL_RESULT_HEAD_CHARS = 4_000

/** Alte Tool-Ergebnisse kürzer als das bleiben ungeprünt. */
private const val PRUNE_MIN_TOOL_CHARS = 2_000


/**
 * Wie viel der JÜNGSTEN History (in Tokens) die Tool-Ergebnis-Kappung ausspart.
 */
private const val TOOL_RESULT_PROTECT_TOKENS = 8_000L

/** Der Shell-Hinweis erscheint höchstens alle so viele Turns. */
private const val SHELL_HINT_TURN_INTERVAL = 10

/** shell_exec-Kommandos, die eigentlich ein reines Lesen sind - eigene Tools sparen Rohausgabe. */
internal val SHELL_READ_COMMAND = Regex(
    """\b(cat|sed|grep|rg|ls|find|head|tail|wc|tree)\b""")

/** Standard-Tool-Ausstattung: genau Datei- und Shell-Werkzeuge. */
internal val BASIC_TOOL_GROUPS = setOf(ModelToolGroup.FILE, ModelToolGroup.SHELL)


/**
 * This matches the literal 4 in prepareToolImages, so change both together.
 */
private const val MAX_TOOL_IMAGES_PER_CALL = 4

/**
 * Text for the tool result when the model takes no image input, so the model learns that images
 * existed.
 */
private const val TOOL_IMAGES_NOT_SENT =
    "[Hint: the tool produced images, but the current model does not accept image input - " +
        "they were not sent. Use a vision-capable model to look at them.]"

/**
 * Hinweis im Tool-Ergebnis: zum Lesen und Suchen von Dateien die local_*-Tools
 * statt shell_exec nutzen - sie liefern Zeilennummern und sparen Tokens.
 */
private const val SHELL_TOOL_HINT =
    "[Hint: for reading and searching files prefer local_read_file (offset/limit, numbered=true), " +
        "local_grep (before/after context), local_list_dir and local_find_files - " +
        "they return line numbers and cost fewer tokens than shell output.]"

/** Maximal so viele Zusammenfassungsversuche bei Kontextüberlauf. */
private const val MAX_SUMMARY_ATTEMPTS = 2

/**
 * Maximal so viele durchsetzende Fortsetzungen pro Nutzerauftrag.
 */
private const val MAX_TASK_ENFORCEMENT_ATTEMPTS = 3
