package io.apis.ai.diff

/** A file or directory in the diff tree, with its change counts and children. */
data class DiffTreeNode(
    val name: String,
    val path: String,
    val added: Int,
    val removed: Int,
    val isDirectory: Boolean,
    val deleted: Boolean = false,
    val calls: Int = 0,
    val children: List<DiffTreeNode> = emptyList(),
)
