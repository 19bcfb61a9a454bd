/*
 * Labeled tree whose nodes optionally carry a type and annotation.
 */
package io.apis.ai.ui.components

/**
 * Each instance gets its own mutable children list, appendable later.
 */
data class TreeNode(
    val label: String,
    val type:  String? = null,
    val annotation: String? = null,
    val children: MutableList<TreeNode> = mutableListOf(),
)
