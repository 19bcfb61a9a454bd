package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Skill
import io.apis.ai.model.SubWorkflowInputSource
import io.apis.ai.model.Workflow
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
    private val getSkills: () -> List<Skill>,
) {

    // --- Sub-Workflow-Run ---

    /**
     * Ermittelt den Input fuer einen Sub-Workflow gemaess der konfigurierten Quelle:
     * - INPUT: der rohe Output des vorherigen Workflow-Schritts
     * - FIXED: der feste, konfigurierte Wert
     * - AI: eine KI bestimmt den Input aus dem bisherigen Kontext
     */
    private suspend fun resolveSubWorkflowInput(
        node: WorkflowNode,
        subWorkflow: Workflow,
        previousOutput: String,
    ): String = when (node.subWorkflowInputSource) {
        // The previous output is passed on unchanged, even when blank.
        SubWorkflowInputSource.INPUT -> previousOutput
        SubWorkflowInputSource.FIXED -> node.subWorkflowInputValue
        SubWorkflowInputSource.AI -> generateAiSubWorkflowInput(node, subWorkflow, previousOutput)
    }

    /**
     * Laesst eine KI den Input fuer den Sub-Workflow bestimmen. Die KI bekommt den bisherigen
     * Kontext und die Beschreibung des Ziel-Workflows und soll NUR den Input-Text liefern.
     */
    private suspend fun generateAiSubWorkflowInput(
        node: WorkflowNode,
        subWorkflow: Workflow,
        previousOutput: String,
    ): String {
        log.info("Sub-Workflow '{}': KI bestimmt den Input (Kontext {} Zeichen)", subWorkflow.title, previousOutput.length)
        val provider = resolveProvider(node)
        // A separate engine is built for each call, bound to the provider resolved for this node
        // rather than the global one.
        val engine = ChatEngine(getSettings, { provider }, mcpManager,
            localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills)

        val context = buildString {
            append("Ziel-Workflow: ${subWorkflow.title}").append('\n')
            // The description line is left out when blank, so the prompt carries no empty label.
            if (subWorkflow.description.isNotBlank()) {
                append("Beschreibung: ${subWorkflow.description}").append('\n')
            }
            append('\n')
            append("Kontext des aktuellen Workflows (User-Input / Ergebnis des vorherigen Schritts):").append('\n')
            // A blank context is replaced by an explicit placeholder, so the model sees that no
            // context exists rather than an empty section.
            append(previousOutput.ifBlank { "(kein Kontext vorhanden)" }).append('\n')
        }

        val messages = listOf<ProtocolMessage>(
            ProtocolMessage.System(
                "You prepare the input for a sub-workflow that is started from the current workflow. " +
                "Determine what input the target workflow needs based on the given context. " +
                "Reply with ONLY the input text for the target workflow. " +
                "Do NOT call any tools. Do NOT write prose, explanations or markdown. " +
                "If there is no meaningful input, reply with an empty string."
            ),
            ProtocolMessage.User(context),
        )
        val sb = StringBuilder()
        // Collects the streamed text chunks into sb
        engine.streamOnce(
            messages, emptyList(),
            GenerationParams(getSettings().temperature, getSettings().maxTokens, provider.thinkingEnabled),
            { chunk -> sb.append(chunk) },
        )
        // Trimming strips whitespace around the reply; a blank reply becomes an empty string,
        // which the system prompt defines as "no meaningful input".
        val input = sb.toString().trim()
        // Only the first 200 characters are logged, so long inputs do not flood the log.
        log.info("Sub-Workflow '{}': KI-Input bestimmt: {}", subWorkflow.title, input.take(200))
        return input
    }

}
