package io.apis.ai.diff

/** One event in the history strip: a tool call. */
data class DiffToolCall(
    val id: String = "",
    val name: String,
    val argumentsJson: String,
    val finished: Boolean,
    val failed: Boolean = false,
    val result: String? = null,
)
