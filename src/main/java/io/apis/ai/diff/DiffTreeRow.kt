package io.apis.ai.diff

/** One rendered row: the node plus its depth. */
data class DiffTreeRow(val node: DiffTreeNode, val depth: Int)
