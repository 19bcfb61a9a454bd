package io.apis.ai.tools

import io.apis.ai.engine.ScriptRunner
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.CustomScript
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ScriptTools")

/**
 * Stellt dem LLM als Tool-Calling-Tools alle **freigegebenen Custom-Skripte** bereit.
 *
 * Tools:
 * - `<prefix>_list`   – listet alle aktivierten Skripte inkl. Name, Beschreibung
 *                       und deklarierter Argumente auf.
 * - `<prefix>_run`    – führt ein Skript mit gegebenen Argumenten aus (analog zu
 *                       `bash <pfad> <argumente>`) und gibt dessen Ausgabe zurück.
 *
 * Argumente werden **positional** in der Reihenfolge übergeben, wie sie das
 * Skript deklariert hat (erste deklarierte Argumente werden zuerst an das Skript
 * weitergereicht). Das LLM erhält die Reihenfolge über `<prefix>_list`.
 *
 * Sicherheit:
 * - Nur Skripte, die aktiviert sind ([CustomScript.enabled]) und einen Pfad haben,
 *   sind für das LLM verfügbar.
 * - Fehlen Pflicht-Argumente, wird das Skript nicht ausgeführt, sondern eine
 *   Fehlermeldung an das LLM zurückgegeben.
 */
class ScriptTools(
    /** Liefert die aktuell konfigurierten Skripte. */
    private val getScripts: () -> List<CustomScript>,
    private val scriptRunner: ScriptRunner = ScriptRunner()
) {
    /** Präfix der Tool-Namen. */
    val toolPrefix: String = "script"

    data class Result(val content: String, val isError: Boolean = false)

    /** Nur die aktivierten Skripte sind für das LLM sichtbar. */
    private fun enabledScripts(): List<CustomScript> =
        getScripts().filter { it.enabled && it.path.isNotBlank() }

    fun definitions(): List<ToolDefinition> {
        // With no enabled script, no tools are offered at all. call() still answers if invoked.
        if (enabledScripts().isEmpty()) return emptyList()
        return listOf(
            ToolDefinition(
                name = "${toolPrefix}_list",
                description = "Listet alle freigegebenen Custom-Skripte auf (Name, ID, Beschreibung, " +
                    "deklarierte Argumente inkl. Name, Pflichtfeld und Standardwert). Rufe dieses Tool " +
                    "zuerst auf, um verfügbare Skripte und ihre Argumente zu sehen, bevor du " +
                    "script_run verwendest.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // The list tool takes no parameters, so the schema has an empty properties
                    // object.
                    put("properties", buildJsonObject { })
                }
            ),
            ToolDefinition(
                name = "${toolPrefix}_run",
                description = "Führt ein freigegebenes Custom-Skript aus (bash <pfad> <argumente>). " +
                    "Der Name oder die ID des Skripts stammt aus script_list. Argumente werden " +
                    "POSITIONAL in der Reihenfolge übergeben, in der sie das Skript deklariert " +
                    "(siehe script_list: erste deklarierte Argumente zuerst). Fehlende Argumente " +
                    "am Ende fallen auf ihren Standardwert zurück; leere Strings erlauben das " +
                    "Überspringen optionaler Argumente. Die Skript-Ausgabe wird als " +
                    "Tool-Ergebnis zurückgegeben.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("script", buildJsonObject {
                            put("type", "string")
                            put("description", "Name oder ID des auszuführenden Skripts (aus script_list).")
                        })
                        put("arguments", buildJsonObject {
                            put("type", "array")
                            put("items", buildJsonObject { put("type", "string") })
                            put(
                                "description",
                                "Positionsargumente in der deklarierten Reihenfolge des Skripts " +
                                    "(optional)."
                            )
                        })
                    })
                    // Only "script" is mandatory. "arguments" may be omitted, which yields an
                    // empty list at 166.
                    put("required", buildJsonArray { add(JsonPrimitive("script")) })
                }
            )
        )
    }

    /**
     * Führt das gewünschte Tool-Call aus; `onOutput` erhält die Ausgabe des Skripts.
     */
    suspend fun call(
        name: String,
        argumentsJson: String,
        onOutput: suspend (String) -> Unit = {}
    ): Result {
        // removePrefix leaves a name without the prefix unchanged, so a bare "list" or "run" is
        // also accepted.
        val action = name.removePrefix("${toolPrefix}_")
        return when (action) {
            "list" -> Result(listScripts())
            "run" -> runScript(argumentsJson, onOutput)
            else -> Result("Unbekanntes Tool: $name", isError = true)
        }
    }

    // ---------------- list ----------------

    private fun listScripts(): String {
        val scripts = enabledScripts()
        if (scripts.isEmpty()) {
            return "Keine aktivierten Skripte vorhanden. " +
                "Skripte können im Skripte-Tab angelegt und freigegeben werden."
        }
        // trimEnd removes the newline after the last entry.
        return buildString {
            appendLine("Aktivierte Skripte (${scripts.size}):")
            scripts.forEach { script ->
                appendLine("• ${script.scriptDisplayName()}  (ID: ${script.id})")
                if (script.description.isNotBlank()) {
                    appendLine("    Beschreibung: ${script.description.trim().take(200)}")
                }
                if (script.arguments.isEmpty()) {
                    appendLine("    Argumente: keine deklariert – beliebige Positionsargumente erlaubt")
                } else {
                    appendLine("    Argumente (positionsweise, in dieser Reihenfolge):")
                    script.arguments.forEach { a ->
                        val required = if (a.required) "erforderlich" else "optional"
                        val default = if (a.defaultValue.isNotBlank())
                            " (Standard: ${a.defaultValue.take(50)})" else ""
                        // An argument with a blank name is listed under its id.
                        appendLine("      ${a.name.ifBlank { a.id }} [$required]$default")
                    }
                }
            }
        }.trimEnd()
    }

    // ---------------- run ----------------

    private suspend fun runScript(argumentsJson: String, onOutput: suspend (String) -> Unit = {}): Result {
        val args = try {
            // jsonObject throws for valid JSON that is not an object, such as an array. That case
            // lands in the same catch as a parse error.
            Json.parseToJsonElement(argumentsJson).jsonObject
        } catch (e: Exception) {
            log.warn("Ungültige Argumente für script_run: raw='{}' -> {}", argumentsJson, e.message)
            return Result("Ungültige Argumente: $e", isError = true)
        }
        // A JSON null for "script" counts as missing, because contentOrNull returns null.
        val ref = args["script"]?.jsonPrimitive?.contentOrNull
            ?: return Result("Fehlender Parameter: 'script' (Name oder ID aus script_list)", isError = true)

        val script = findScript(ref)
            ?: return Result(
                "Skript '$ref' nicht gefunden oder nicht aktiviert. " +
                    "Verfügbare Skripte (ID/Name): " +
                    enabledScripts().joinToString(", ") { "${it.scriptDisplayName()} (${it.id})" },
                isError = true
            )

        // Argumente entgegennehmen – sowohl positionsweise als auch (Fallback) benannt.
        val providedArgs: List<String> = when (val a = args["arguments"]) {
            null -> emptyList()
            is JsonArray ->
                a.map { it.jsonPrimitive.contentOrNull.orEmpty() }
            is JsonObject ->
                resolveNamedArguments(script, a)   // bequem-Fallback
            else ->
                return Result("Fehler: 'arguments' muss ein Array von Strings sein.", isError = true)
        }

        val resolved = resolveRunArguments(script, providedArgs)
        // If any required argument is missing, the script is not run, and the LLM gets the missing
        // names instead.
        if (resolved.missingRequired.isNotEmpty()) {
            return Result(
                "Das Skript '${script.scriptDisplayName()}' benötigt fehlende Pflicht-Argumente: " +
                    resolved.missingRequired.joinToString(", ") +
                    ". Argumente werden positional in der Reihenfolge aus script_list übergeben.",
                isError = true
            )
        }

        // Dokumentation: bash <pfad> <argumente>
        val command = buildString {
            append("bash ").append(script.path)
            // Each argument is wrapped in single quotes, and an embedded quote becomes '\''
            // (close, escaped quote, reopen). For example, it's becomes 'it'\''s'. This string is
            // only shown in the result; the runner at 192 receives resolved.args as a list.
            resolved.args.forEach { a -> append(" '").append(a.replace("'", "'\\''")).append("'") }
        }

        val result = try {
            scriptRunner.run(script, resolved.args, onOutput)
        } catch (e: Exception) {
            // The broad catch would otherwise swallow coroutine cancellation and report it as a
            // script error, so cancellation is rethrown and keeps propagating.
            if (e is CancellationException) throw e
            log.error("Skript '{}' via script_run fehlgeschlagen: {}", script.scriptDisplayName(), e.message)
            return Result("Fehler bei der Skript-Ausführung: ${e.message}", isError = true)
        }

        log.info("Skript '{}' via script_run ausgeführt: exit={}", script.scriptDisplayName(), result.exitCode)
        // The error flag comes from the runner's result, not from this method, so a failing script
        // still returns its output.
        return Result(
            content = "Skript: ${script.scriptDisplayName()}\nBefehl: $command\n\n${result.output}",
            isError = result.isError
        )
    }

    // ---------------- helpers ----------------

    private fun findScript(ref: String): CustomScript? {
        val scripts = enabledScripts()
        val needle = ref.trim()
        val lower = needle.lowercase()
        // Lookup order is exact ID first (case-sensitive, after trim), then name, then display
        // name, both case-insensitive. If several scripts match, the first in list order wins.
        scripts.firstOrNull { it.id == needle }?.let { return it }
        scripts.firstOrNull { it.name.lowercase() == lower }?.let { return it }
        scripts.firstOrNull { it.scriptDisplayName().lowercase() == lower }?.let { return it }
        return null
    }

    /**
     * Fallback: Matcht ein benanntes Argument-Objekt auf Deklarationspositionen.
     * Nur relevant, falls ein Modell entgegen der Schema-Vorgabe ein
     * Objekt sendet.
     */
    private fun resolveNamedArguments(
        script: CustomScript,
        givenNamed: JsonObject
    ): List<String> {
        // Each declaration is matched by name, then id, then label. Declarations not present in
        // the object are filled with "", not dropped. For declared a, b, c and {a:"1", c:"3"}, the
        // result is ["1", "", "3"], so "3" stays in the third position.
        val positions = script.arguments.map { arg ->
            val key = listOf(arg.name, arg.id, arg.label).firstOrNull { givenNamed.containsKey(it) }
            // A JSON null value becomes an empty string rather than being dropped.
            key?.let { givenNamed[it]?.jsonPrimitive?.contentOrNull ?: "" } ?: ""
        }
        // leftover extras
        val used = script.arguments.flatMap { listOf(it.name, it.id, it.label) }.toSet()
        // Keys that match no declaration are appended after the matched values, in object order.
        // Null values among them are dropped.
        val extras = givenNamed.keys.filterNot { it in used }
            .mapNotNull { k -> givenNamed[k]?.jsonPrimitive?.contentOrNull }
        return positions + extras
    }
}

/**
 * Binds [provided] (the tool-call `args`, 1:1 with the script's declared arguments) to the
 * declared [script] arguments. Each slot is the provided string when non-empty, else the declared
 * default. Required slots that stay blank are reported in [ScriptRunResolution.missingRequired].
 * When no required argument is missing, any provided args beyond the declared count are appended
 * as raw extras. When a declared-args script has no supplied value at all the binding still
 * returns the defaults, so a purely-defaulted script needs no args.
 */
fun resolveRunArguments(
    script: CustomScript,
    provided: List<String>,
): ScriptRunResolution {
    // With no declared arguments, the provided list passes through untouched as the argv and
    // nothing is ever reported missing.
    if (script.arguments.isEmpty()) return ScriptRunResolution(provided, emptyList())
    val bound = ArrayList<String>(script.arguments.size)
    val missing = mutableListOf<String>()
    script.arguments.forEachIndexed { i, arg ->
        val supplied = provided.getOrNull(i)
        // Only an empty or absent value takes the default. A whitespace-only value is kept, but a
        // required slot holding it is still reported missing.
        val value = if (supplied.isNullOrEmpty()) arg.defaultValue else supplied
        if (value.isBlank() && arg.required) {
            // Report the declared name (fall back to the id if the name is blank).
            missing += arg.name.ifBlank { arg.id }
            // The empty placeholder keeps later arguments at their declared positions.
            bound += ""
        } else {
            bound += value
        }
    }
    // Skip appending extras when a required argument is missing.
    val extras = if (missing.isEmpty()) provided.drop(script.arguments.size) else emptyList()
    // Example: declared (a, b = "d") with provided ["x", "", "y"] gives ["x", "d", "y"].
    return ScriptRunResolution(bound + extras, missing)
}
