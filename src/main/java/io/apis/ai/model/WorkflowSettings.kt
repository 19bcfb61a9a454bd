package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Serializable settings of a workflow.
 */
@Serializable
data class WorkflowSettings(
    val allowQuestions: Boolean = false,
    val enabledMcpServerIds: List<String> = emptyList(),
    val shellSandboxEnabled: Boolean? = null,
    val openTasksReminderEnabled: Boolean? = null,
    val handoverCharLimit: Int? = null
)
