package io.apis.ai.model

import kotlinx.serialization.Serializable

/** DONE, ERROR und CANCELLED sind Endzustände (siehe [isFinished]). */
@Serializable
enum class WorkflowRunStatus { PENDING, RUNNING, DONE, ERROR, CANCELLED }
