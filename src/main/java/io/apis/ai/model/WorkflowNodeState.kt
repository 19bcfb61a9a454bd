package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Zustand eines Knotens innerhalb eines Workflow-Laufs. */
@Serializable
data class WorkflowNodeState(
    val status: WorkflowRunStatus = WorkflowRunStatus.PENDING,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val error: String? = null,
)
