package io.apis.ai.model

/**
 * The result of executing a tool.
 */
data class ToolExecution(
    val content: String,
    val isError: Boolean = false,
    val images: List<ImageAttachment> = emptyList(),
)
