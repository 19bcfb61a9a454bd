package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * isFolder defaults to false, so decoded input may omit it.
 */
@Serializable
data class FileAttachment(
    val path: String,
    val name: String,
    val isFolder: Boolean = false,
)
