package io.apis.ai.diff

/** One tool call's diff for a file: the removed and added lines. */
data class FileChangeHunk(
    val callId: String,
    val tool: String,
    val header: String,
    val removed: List<String> = emptyList(),
    val added: List<String> = emptyList(),
    val truncated: Boolean = false,
    val deleted: Boolean = false,
)
