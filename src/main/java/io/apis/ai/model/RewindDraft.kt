package io.apis.ai.model

/** Text und Anhänge einer zurückgespulten Nutzernachricht, die wieder ins Eingabefeld kommen. */
data class RewindDraft(
    val content: String,
    val attachments: List<FileAttachment> = emptyList(),
    val images: List<ImageAttachment> = emptyList(),
)
