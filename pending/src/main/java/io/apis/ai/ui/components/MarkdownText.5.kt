package io.apis.ai.ui.components

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// --- Clipboard helper ---

fun copyToClipboard(text: String) {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    clipboard.setContents(StringSelection(text), null)
}

// --- Tree diagram parsing utilities ---

private val TREE_BRANCH_CHARS = setOf('├', '└', '|')
private val TREE_CONNECTOR_CHARS = setOf('├', '└', '│', '|', '─')
private val TREE_ANNOTATION_MARKERS = listOf("←", "->", "<-")

fun isTreeDiagram(text: String): Boolean {
    val lines = text.lines().filter { it.isNotBlank() }
    if (lines.size < 2) return false
    val connectorLines = lines.count { line -> line.any { it in TREE_CONNECTOR_CHARS } }
    // Only '├', '└' and '|' count as branches, so lines with just '│' or '─' do not.
    val branchLines = lines.count { line -> line.any { it in TREE_BRANCH_CHARS } }
    return branchLines >= 2 && connectorLines >= 2
}

fun parseTreeDiagram(text: String): List<TreeNode> {
    // Each non-empty line becomes (content, column where the content starts)
    val lines = text.lines()
        .mapNotNull { line ->
            val contentStart = line.indexOfFirst { !it.isWhitespace() && it !in TREE_CONNECTOR_CHARS }
            if (contentStart < 0) return@mapNotNull null
            val content = line.substring(contentStart).trim()
            if (content.isEmpty()) null else content to contentStart
        }
    if (lines.isEmpty()) return emptyList()

    val minCol = lines.minOf { it.second }
    // The step is the smallest positive offset. It falls back to 4 only when every line starts at
    // the same column, where every level is 0 anyway.
    val indentStep = lines
        .map { it.second - minCol }
        .filter { it > 0 }
        .minOrNull() ?: 4

    val roots = mutableListOf<TreeNode>()
    val nodeStack = mutableListOf<TreeNode>()

    for ((content, col) in lines) {
        // The level is the offset from the leftmost column divided by the indent step. For
        // example, columns 2, 6 and 10 with a step of 4 give levels 0, 1 and 2.
        val level = (col - minCol) / indentStep

        // Trim the stack to this level so its top is the parent. A level that skips ahead attaches
        // to the deepest open node.
        while (nodeStack.size > level) {
            nodeStack.removeAt(nodeStack.size - 1)
        }

        val node = parseTreeNodeContent(content)
        val parent = nodeStack.lastOrNull()
        if (parent == null) {
            roots.add(node)
        } else {
            parent.children.add(node)
        }
        nodeStack.add(node)
    }
    return roots
}

private fun parseTreeNodeContent(content: String): TreeNode {
    // First, extract the annotation (everything after the earliest annotation marker)
    var labelPart = content
    var annotation: String? = null

    var earliestMarkerIndex = -1
    var earliestMarker = ""
    // The earliest marker in the text wins, whatever its order in the list.
    for (marker in TREE_ANNOTATION_MARKERS) {
        val idx = content.indexOf(marker)
        if (idx >= 0 && (earliestMarkerIndex < 0 || idx < earliestMarkerIndex)) {
            earliestMarkerIndex = idx
            earliestMarker = marker
        }
    }
    if (earliestMarkerIndex >= 0) {
        labelPart = content.substring(0, earliestMarkerIndex).trim()
        annotation = content.substring(earliestMarkerIndex + earliestMarker.length).trim()
            .takeIf { it.isNotBlank() }
    }

    // Then detect type in parentheses: "Name (YAML)" → label="Name", type="YAML"
    var type: String? = null
    val openParen = labelPart.indexOf('(')
    if (openParen >= 0) {
        val closeParen = labelPart.indexOf(')', openParen)
        if (closeParen > openParen) {
            val potentialType = labelPart.substring(openParen + 1, closeParen).trim()
            // A parenthesised part containing whitespace stays in the label.
            if (potentialType.isNotEmpty() && potentialType.none { it.isWhitespace() }) {
                type = potentialType
                labelPart = (labelPart.substring(0, openParen) + " " + labelPart.substring(closeParen + 1)).trim()
            }
        }
    }

    // An empty label, as for "(YAML)" or "← note", falls back to the whole content.
    return TreeNode(
        label = labelPart.trim().ifBlank { content.trim() },
        type = type,
        annotation = annotation
    )
}
