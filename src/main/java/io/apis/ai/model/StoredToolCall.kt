/*
 * Serializable record of one tool call; every field except id and name has a default, so stored
 * JSON that lacks those fields still decodes.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class StoredToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String = "{}",
    val result: String? = null,
    val isError: Boolean = false,
    val thoughtSignature: String? = null,
    val images: List<ImageAttachment> = emptyList(),
    val chartPngBase64: String? = null,
    val reference: Int? = null,
)
