package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Schedule configuration for a workflow.
 */
@Serializable
data class WorkflowSchedule(
    val cronExpression: String = "",
    val enabled: Boolean = true,
    val inputText: String = "",
    val catchUpMissed: Boolean = true,
    val nextRunAt: Long = 0L
)
