package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Tools address the constants by name (pending, in_progress, completed, cancelled). */
@Serializable
enum class TaskStatus { PENDING, IN_PROGRESS, COMPLETED, CANCELLED }
