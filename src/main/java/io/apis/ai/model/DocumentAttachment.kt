package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without extractedText, which then becomes null.
 */
@Serializable
data class DocumentAttachment(
    val name: String,
    val mimeType: String,
    val base64: String,
    val extractedText: String? = null,
) {
    /** Der extrahierte Text als abgegrenzter Block für Modelle ohne native Dokumente. */
    val textBlock: String
        get() = "--- Document: $name ---\n${extractedText.orEmpty()}\n--- End of document: $name ---"
}
