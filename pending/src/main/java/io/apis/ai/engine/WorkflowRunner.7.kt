package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.CustomScript
import io.apis.ai.model.Skill
import io.apis.ai.model.WorkflowNode
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools

class WorkflowRunner(
    private val getSettings: () -> AppSettings,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: ScriptTools,
    private val getSkills: () -> List<Skill>
) {

    /**
     * Lässt die KI die Werte der benötigten Skript-Argumente aus dem Workflow-Kontext
     * bestimmen und liefert sie als Zuordnung Argument-Name → Wert.
     */
    private suspend fun generateAiScriptArguments(
        node: WorkflowNode,
        script: CustomScript,
        previousOutput: String,
        needed: List<PlannedScriptArg>
    ): Map<String, String> {
        log.info("Skript '{}': KI bestimmt {} Argument(e) (Kontext {} Zeichen)",
            script.scriptDisplayName(), needed.size, previousOutput.length)
        // The provider is resolved once per node and captured by the lambda below, so this engine
        // always uses the node's provider.
        val provider = resolveProvider(node)
        val engine = ChatEngine(
            getSettings = getSettings,
            getProvider = { provider },
            mcpManager = mcpManager,
            localTools = localTools,
            shellTools = shellTools,
            scriptTools = scriptTools,
            getSkills = getSkills
        )

        val requiredCount = needed.count { it.argument.required }
        val argLines = needed.joinToString("\n") { arg ->
            val req = if (arg.argument.required) "erforderlich" else "optional"
            // A blank description becomes a dash so every argument line keeps the same "name
            // [kind]: text" shape.
            val desc = arg.argument.description.ifBlank { "–" }
            "- ${arg.argument.name} [$req]: $desc"
        }

        val system = "You determine argument values for a local script that runs in a workflow. " +
            "The script receives its arguments in positional order. " +
            "Reply with ONLY a JSON object that maps each argument name to its value, " +
            "e.g. {\"url\": \"https://example.com/video\"}. " +
            "Do NOT call any tools. Do NOT write prose, explanations or markdown. " +
            "You may reason internally before answering."

        val user = buildString {
            appendLine("Skript: ${script.scriptDisplayName()}")
            if (script.description.isNotBlank()) {
                appendLine("Beschreibung: ${script.description}")
            }
            appendLine()
            appendLine("Kontext des Workflows (User-Input / Ergebnis des vorherigen Schritts):")
            // A blank context gets a placeholder so the model sees that no context exists.
            appendLine(previousOutput.ifBlank { "(kein Kontext vorhanden)" })
            appendLine()
            appendLine("Das Skript erwartet ${needed.size} Argumente (davon $requiredCount erforderlich).")
            appendLine("Argumente:")
            appendLine(argLines)
            appendLine()
            appendLine("Bestimme die Werte aus dem Kontext und liefere sie als JSON-Objekt.")
        }

        val messages = listOf(
            ProtocolMessage.System(system),
            ProtocolMessage.User(user),
        )
        // Tokens are only collected here; parsing waits until the stream has finished, because
        // partial JSON cannot be read.
        val buffer = StringBuilder()
        // No tools are offered, which matches the prompt's ban on tool calls, so the reply should
        // be the JSON object alone.
        engine.streamOnce(
            messages = messages,
            tools = emptyList(),
            params = GenerationParams(
                temperature = getSettings().temperature,
                maxTokens = getSettings().maxTokens,
                enableThinking = provider.thinkingEnabled
            ),
            handler = { token -> buffer.append(token) }
        )
        // Only the first 500 characters are logged so a long reply does not flood the log.
        log.info("Skript '{}': KI-Antwort (Argumente): {}",
            script.scriptDisplayName(), buffer.toString().take(500))
        val values = parseAiArgumentValues(buffer.toString(), needed)
        log.info("Skript '{}': KI-Argumente bestimmt: {}", script.scriptDisplayName(), values)
        return values
    }

}
