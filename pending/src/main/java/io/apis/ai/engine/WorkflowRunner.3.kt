package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Skill
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowContextMode
import io.apis.ai.model.WorkflowNode
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools

class WorkflowRunner(
    private val getSettings: () -> AppSettings,
    private val getModelsWithoutTools: (String) -> Set<String>,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: ScriptTools,
    private val getSkills: () -> List<Skill>,
) {
    private suspend fun executeNode(
        node: WorkflowNode,
        executionMessages: List<ProtocolMessage>,
        executionMessageIds: List<String> = emptyList(),
        onNodeMessage: suspend (StoredMessage) -> Unit = {},
        onCompression: (suspend (String, List<String>) -> Unit)? = null,
        onThinking: suspend (String) -> Unit = {},
        onStatus: suspend (String) -> Unit = {},
        shellSandboxed: Boolean = true,
        openTasksReminderEnabled: Boolean = true,
    ): StepResult {
        val provider = resolveProvider(node)
        // Each node gets its own engine, bound to the provider resolved for that node.
        val engine =
            ChatEngine(getSettings, { provider }, mcpManager, localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills)
        val globallyEnabledIds = getSettings().mcpServers.filter { it.enabled }.map { it.id }.toSet()
        // A node narrows MCP servers when its override flag is set or it lists server IDs. The
        // list is intersected with globally enabled servers, so a node can never turn on a server
        // that is disabled globally. With the override on and an empty list, the node gets no MCP
        // servers.
        val effectiveMcpIds =
            if (node.mcpOverrideEnabled || node.enabledMcpServerIds.isNotEmpty()) {
                node.enabledMcpServerIds.filter { it in globallyEnabledIds }
            } else {
                globallyEnabledIds.toList()
            }
        val session = WorkflowStepSession(
            engine = engine,
            provider = provider,
            getSettings = getSettings,
            getModelsWithoutTools = getModelsWithoutTools,
            contextModeShared = node.effectiveContextMode == WorkflowContextMode.SHARED,
            nodeId = node.id,
            forcedToolName = node.forcedToolName,
            effectiveMcpIds = effectiveMcpIds,
            internalToolsDisabled = node.internalToolsDisabled,
            disabledInternalToolCategories = node.disabledInternalToolCategories.toSet(),
            shellSandboxed = shellSandboxed,
            onCompression = onCompression,
            onStatus = onStatus,
            openTasksReminderEnabled = openTasksReminderEnabled,
        )

        // IDs are passed only when they pair one-to-one with the messages. Any mismatch, including
        // the default empty list against a non-empty history, drops all IDs.
        if (executionMessageIds.size == executionMessages.size) {
            session.setHistory(executionMessages, executionMessageIds)
        } else {
            session.setHistory(executionMessages)
        }

        return session.run(onNodeMessage, onThinking)
    }

    /** Kurze Zusammenfassung eines isolierten Node-Verlaufs für den Log. */
    private suspend fun summarizeWorkflowStep(
        node: WorkflowNode,
        messages: List<StoredMessage>,
    ): String {
        val provider = resolveProvider(node)
        val engine = ChatEngine(getSettings, { provider }, mcpManager, localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills)
        val msgs = listOf(
            ProtocolMessage.System(
                "Summarize what this isolated workflow step did for the overall progress log. Write in German, max 3 sentences: what was done, the most important results/facts, and anything still open. Reply with only the summary.",
            ),
        ) + messages.toProtocolMessages().summarizationReady()
        val sb = StringBuilder()
        // Collect the streamed chunks into the summary buffer
        engine.streamOnce(msgs, emptyList(), GenerationParams(0.2, 1024, provider.thinkingEnabled)) { chunk: String ->
            sb.append(chunk)
        }
        // Blank model output counts as a failure: error() throws IllegalStateException instead of
        // returning an empty summary.
        return sb.toString().trim().ifBlank { error("leere Zusammenfassung") }
    }

}
