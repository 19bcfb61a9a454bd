package io.apis.ai.diff

/** A single file change for the diff tree. */
data class FileChange(
    val path: String,
    val added: Int = 0,
    val removed: Int = 0,
    val calls: Int = 1,
    val deleted: Boolean = false,
)
