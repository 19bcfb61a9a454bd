package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.ConversationStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Executes Workflows node-by-node, driven by the Chat Engine via streamOnce.
 */
class WorkflowRunner(
    private val getSettings: () -> AppSettings,
    private val getActiveProvider: () -> ProviderConfig,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: io.apis.ai.tools.ScriptTools,
    private val getScript: (String) -> io.apis.ai.model.CustomScript? = { null },
    private val getSkills: () -> List<io.apis.ai.model.Skill> = { emptyList() },
) {
    // Each ActiveRun gets its own CompletableDeferred unless one is passed in.
    data class ActiveRun(
        val runState: WorkflowRunState,
        val job: Job,
        val completion: CompletableDeferred<WorkflowRunState> = CompletableDeferred(),
    )

    /** Resolves the provider a node should use — its own override, else the active provider. */
    private fun resolveProvider(node: WorkflowNode): ProviderConfig {
        /**
         * Only a non-blank providerId is looked up; an id not found in settings falls back to the
         * active provider.
         */
        val override = if (node.providerId.isNotBlank()) {
            getSettings().providers.find { it.id == node.providerId }
        } else null
        val active = getActiveProvider()
        return if (override != null) {
            // A blank node modelId keeps the override provider's own model; only the model is
            // replaced.
            override.copy(model = node.modelId.ifBlank { override.model })
        } else active
    }

    /**
     * Asks the model whether the failed workflow needs cleanup or can simply
     * be ended; it must not carry out the original task.
     *
     * Posts the answer to the run's conversation and returns the run state
     * marked as ERROR.
     */
    private suspend fun handleCleanup(
        runState: WorkflowRunState,
        workflow: Workflow,
        failedNode: WorkflowNode,
        errorMessage: String?,
    ): WorkflowRunState {
        // The active provider is read once, so streamOnce and the thinking flag both use the same
        // provider even if the active one changes mid-call.
        val active = getActiveProvider()
        val engine = ChatEngine(
            getSettings = getSettings,
            getActiveProvider = { active },
            mcpManager = mcpManager,
            localTools = localTools,
            shellTools = shellTools,
            scriptTools = scriptTools,
            getSkills = getSkills,
        )

        val failureContext = buildString {
            appendLine("Workflow: ${workflow.title}")
            appendLine("Failed step: ${failedNode.title} (${failedNode.id})")
            appendLine("Error: ${errorMessage ?: "Unknown error"}")
            appendLine("Decide whether the workflow should be cleaned up or simply ended.")
        }

        // The request has no history, only these two messages, so the model sees just the failure
        // and not the task's conversation.
        val messages = listOf(
            ProtocolMessage.System(
                "You are a workflow manager. A workflow step has failed. " +
                    "Decide whether cleanup work is needed, or whether the workflow can simply be ended. " +
                    "You must NOT carry out the original task anyway.",
            ),
            ProtocolMessage.User(failureContext),
        )

        val sb = StringBuilder()
        engine.streamOnce(
            messages = messages,
            history = emptyList(),
            params = GenerationParams(
                temperature = getSettings().temperature,
                maxTokens = getSettings().maxTokens,
                enableThinking = active.thinkingEnabled,
            ),
        ) { token -> sb.append(token) }

        val result = sb.toString().trim()
        // A blank or whitespace-only answer still leaves a fixed message in the conversation.
        val summary = result.ifBlank {
            "Workflow wegen Fehler beendet."
        }

        // Persist the cleanup result on the conversation.
        val conv = ConversationStore.load(runState.conversationId!!)
        // If the conversation cannot be loaded, nothing is persisted, but the run is still
        // returned as ERROR.
        if (conv != null) {
            val messages = conv.messages + StoredMessage(
                id = "sys-${System.nanoTime()}",
                role = MessageRole.SYSTEM,
                content = summary,
                modelInfo = "Workflow-Fehler",
            )
            ConversationStore.save(conv.copy(messages = messages, updatedAt = System.currentTimeMillis()))
        }

        // The status is ERROR whatever the model decided; the original errorMessage is kept, even
        // when null.
        return runState.copy(
            status = WorkflowRunStatus.ERROR,
            updatedAt = System.currentTimeMillis(),
            errorMessage = errorMessage,
        )
    }
}
