/*
 * Holds an immutable, serializable snapshot of one workflow run: its status, current node,
 * per-node states, conversation ids, timing, progress and live text.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Defaults are filled in at construction: runId is built from System.nanoTime(), startedAt is the
 * current wall-clock millis, status starts as PENDING and progress as 0.
 */
@Serializable
data class WorkflowRunState(
    val workflowId: String,
    val runId: String = "run-${System.nanoTime()}",
    val status: WorkflowRunStatus = WorkflowRunStatus.PENDING,
    val currentNodeId: String? = null,
    val nodeStates: Map<String, WorkflowNodeState> = emptyMap(),
    val conversationId: String? = null,
    val nodeConversationIds: Map<String, String> = emptyMap(),
    val parentRunId: String? = null,
    val startedAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
    val progress: Int = 0,
    val liveThinking: String = "",
    val liveStatus: String = "",
    val errorMessage: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
