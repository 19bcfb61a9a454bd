/*
 * Serializable value holding an image as base64 text, with its MIME type and an optional name.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageAttachment(
    val mimeType: String,
    val base64: String,
    val name: String = ""
)
