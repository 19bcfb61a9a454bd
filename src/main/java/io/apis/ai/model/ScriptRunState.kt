/*
 * Serializable record of one script run; a new instance defaults to RUNNING, with empty command
 * and output and the construction time as its start.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class ScriptRunState(
    val scriptId: String,
    val runId: String = "run-${System.nanoTime()}",
    val status: ScriptRunStatus = ScriptRunStatus.RUNNING,
    val command: String = "",
    val output: String = "",
    val startedAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
    val errorMessage: String? = null
)
