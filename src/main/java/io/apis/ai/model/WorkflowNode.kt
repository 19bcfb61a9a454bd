package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Every property except id and title has a default, so decoding can omit those fields and they
 * take the defaults below, for example contextMode = SHARED and accessSharedHistory = true.
 */
@Serializable
data class WorkflowNode(
    val id: String,
    val type: WorkflowNodeType = WorkflowNodeType.AGENT,
    val title: String,
    val prompt: String = "",
    val providerId: String = "",
    val modelId: String = "",
    val forcedToolName: String? = null,
    /**
     * Legacy shared-history flag. Only consulted by [effectiveContextMode]
     * when [contextMode] is left at [WorkflowContextMode.SHARED].
     */
    val accessSharedHistory: Boolean = true,
    /**
     * Which context-input shape this node consumes. A value other than
     * [WorkflowContextMode.SHARED] wins outright; otherwise
     * [accessSharedHistory] decides (see [effectiveContextMode]).
     */
    val contextMode: WorkflowContextMode = WorkflowContextMode.SHARED,
    /**
     * Optional name of the field handed over to this node. Empty string = none set.
     */
    val handoverField: String = "",
    /**
     * Optional per-node cap on the handover size, counted in characters.
     * Null = no per-node value.
     */
    val handoverCharLimit: Int? = null,
    val enabledMcpServerIds: List<String> = emptyList(),
    val mcpOverrideEnabled: Boolean = false,
    /**
     * Per-node flag to disable internal tools for this node.
     */
    val internalToolsDisabled: Boolean = false,
    /**
     * Per-node override for the shell sandbox. Null = no per-node value.
     */
    val shellSandboxEnabled: Boolean? = null,
    /**
     * Per-node override for the open-tasks reminder. Null = no per-node value.
     */
    val openTasksReminderEnabled: Boolean? = null,
    /**
     * Names of internal-tool categories disabled for this node. Empty by default.
     */
    val disabledInternalToolCategories: List<String> = emptyList(),
    val onError: WorkflowOnError = WorkflowOnError.STOP,
    val subWorkflowId: String? = null,
    val subWorkflowInputSource: SubWorkflowInputSource = SubWorkflowInputSource.INPUT,
    val subWorkflowInputValue: String = "",
    /**
     * Opt-in context isolation for sub-workflow nodes. Defaults to false.
     */
    val subWorkflowIsolated: Boolean = false,
    /**
     * Id of the script this node invokes, if any.
     */
    val scriptId: String? = null,
    /**
     * Per-argument bindings for the script's inputs, keyed by argument name.
     */
    val scriptArgBindings: Map<String, ScriptArgBinding> = emptyMap(),
    val position: NodePosition = NodePosition(),
    val metadataMode: WorkflowMetadataMode = WorkflowMetadataMode.ATTACH,
    val metadataFields: List<MetadataField> = emptyList(),
    val metadataInjectTarget: WorkflowMetadataInjectTarget = WorkflowMetadataInjectTarget.ALL_NEXT,
    val metadataTargetNodeIds: List<String> = emptyList(),
) {
    /**
     * Resolve the context mode actually used. Maps the legacy
     * [accessSharedHistory] flag onto [WorkflowContextMode] when [contextMode]
     * was left at its default.
     */
    val effectiveContextMode: WorkflowContextMode
        get() = when {
            // Any mode other than SHARED is returned as is, so the legacy flag only matters at
            // SHARED. Because an explicit SHARED looks the same as the default, a node with SHARED
            // and accessSharedHistory = false still resolves to ISOLATED.
            contextMode != WorkflowContextMode.SHARED -> contextMode
            // Both defaults, SHARED and true, resolve to SHARED.
            accessSharedHistory -> WorkflowContextMode.SHARED
            else -> WorkflowContextMode.ISOLATED
        }
}
