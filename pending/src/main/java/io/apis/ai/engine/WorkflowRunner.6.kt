package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.model.CustomScript
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowNode

class WorkflowRunner(
    private val getScript: (String) -> CustomScript?,
    private val scriptRunner: ScriptRunner,
) {

    /** Führt einen Skript-Knoten aus und schreibt das Ergebnis wie ein Skript-Prompt in den Chat. */
    private suspend fun runScriptNode(
        node: WorkflowNode,
        previousOutput: String?,
        onStatus: suspend (String) -> Unit,
        onNodeMessage: suspend (StoredMessage) -> Unit = {},
    ): StepResult {
        val script = getScript(node.scriptId ?: "")
            ?: error("Skript '${node.scriptId}' wurde nicht gefunden.")

        // Argumente auffüllen: feste Werte werden übernommen, leere zunächst von der KI bestimmt.
        val plan = planScriptArguments(node, script, previousOutput)
        val aiNeeded = plan.filter { it.value == null }
        val aiValues = if (aiNeeded.isEmpty()) {
            emptyMap()
        } else {
            onStatus(I18n.strings["workflowRun.statusScriptArgs"])
            // The finally block clears the status even if argument generation throws.
            try { generateAiScriptArguments(node, script, previousOutput, aiNeeded) }
            finally { onStatus("") }
        }
        // Arguments keep plan order. A planned null takes the AI value, and a value the AI did not
        // return becomes an empty string.
        val args = plan.map { it.value ?: aiValues[it.argument.id].orEmpty() }
        val aiNote = if (aiNeeded.isNotEmpty()) {
            "Argumente (KI bestimmt):\n" + aiNeeded.joinToString("\n") { p ->
                "- ${p.argument.name} = ${aiValues[p.argument.id].orEmpty()}"
            }
        } else null

        val commandLine = buildString {
            append("bash ").append(script.path)
            // Each argument is single-quoted for bash. An embedded quote closes the quote, adds an
            // escaped quote and reopens, so it's becomes 'it'\''s'.
            args.forEach { append(" '").append(it.replace("'", "'\\''")).append("'") }
        }
        val promptText = buildString {
            if (aiNote != null) append(aiNote).append("\n\n")
            append("Befehl: ").append(commandLine)
        }

        // Schreibt die Skript-Meldung in den Chat des Knotens – die Ausgabe wird live ergänzt.
        val messageId = "script-${System.nanoTime()}"
        val scriptName = script.scriptDisplayName()
        // Every later copy keeps this id, so each onNodeMessage call updates the same chat
        // message.
        var message = StoredMessage(
            id = messageId,
            role = MessageRole.SYSTEM,
            content = if (aiNeeded.isNotEmpty()) {
                "Die KI bestimmt ${aiNeeded.size} Argument(e) aus dem Kontext…\n\nSkript läuft…"
            } else {
                "$promptText\n\nSkript läuft…"
            },
            modelNameAtCreation = "Skript: $scriptName",
            messageKind = MessageKind.SCRIPT,
            nodeId = node.id,
        )
        onNodeMessage(message)

        message = message.copy(content = "$promptText\n\nSkript läuft…")
        onNodeMessage(message)

        // Live-Ausgabe: jeder Chunk aktualisiert die Nachricht im Chat.
        var streamed = ""
        val result = scriptRunner.run(script, args) { chunk ->
            streamed += chunk
            message = message.copy(content = "$promptText\n\n$streamed")
            onNodeMessage(message)
        }

        val output = result.output
        // The final output replaces the streamed text rather than being appended to it.
        message = message.copy(
            content = "$promptText\n\n$output",
            isError = result.isError,
        )
        onNodeMessage(message)

        // The failed message is already in the chat before the error is thrown.
        if (result.isError) {
            error("Skript '$scriptName' fehlgeschlagen (Exit-Code ${result.exitCode}).")
        }
        return StepResult(output, listOf(message))
    }

}
