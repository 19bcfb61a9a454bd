/*
 * Turns a flat list of file changes into a directory tree for display, and flattens that tree into
 * rows tagged with depth. Paths are split into segments, and the deepest parent directory shared
 * by every file becomes the root. Each file hangs under mutable directory nodes created on demand.
 * These become immutable nodes with summed line counts and sorted children, and chains of lone
 * subdirectories are merged into one node.
 */
package io.apis.ai.diff

object DiffTreeBuilder {
    fun build(files: List<FileChange>): DiffTreeNode? {
        if (files.isEmpty()) return null
        val normalized = files.map { it.copy(path = SessionDiffCollector.normalizePath(it.path)) }
        val splits = normalized.map { splitSegments(it.path) }
        val rootDepth = commonParentDepth(splits.map { it.segments })
        // Whether the tree is absolute is decided by the first path alone; the empty check above
        // guarantees a first entry exists.
        val absolute = splits.firstOrNull()?.absolute ?: true
        val rootSegments = splits.first().segments.take(rootDepth)

        val root = MutableNode(
            name = rootSegments.lastOrNull() ?: if (absolute) "/" else ".",
            path = joinSegments(rootSegments, absolute),
            isDirectory = true,
        )
        normalized.forEach { change ->
            val segments = splitSegments(change.path).segments
            var node = root
            // Only the directories below the shared root are created here. For /a/b/x.kt and
            // /a/c/y.kt the root depth is 1, so the root is "a" at "/a" with children "b" and "c".
            segments.dropLast(1).drop(rootDepth).forEachIndexed { index, segment ->
                node = node.child(segment, joinSegments(segments.take(rootDepth + index + 1), absolute), true)
            }
            // A path with no usable segments, such as "./", adds no file node.
            val fileName = segments.lastOrNull() ?: return@forEach
            // If the same path appears twice, getOrPut reuses the node and the later change
            // overwrites the earlier one.
            node.child(fileName, change.path, false).change = change
        }
        return root.toNode().compact()
    }

    fun flatten(root: DiffTreeNode?): List<DiffTreeRow> {
        if (root == null) return emptyList()
        val rows = mutableListOf<DiffTreeRow>()
        // Visits in pre-order, so each directory row comes just before its children's rows.
        fun visit(node: DiffTreeNode, depth: Int) {
            rows += DiffTreeRow(node, depth)
            node.children.forEach { visit(it, depth + 1) }
        }
        visit(root, 0)
        return rows
    }

    private fun DiffTreeNode.compact(): DiffTreeNode {
        if (!isDirectory) return this
        val compactedChildren = children.map { it.compact() }
        // A directory whose only child is a directory absorbs it, so "src" holding just "main"
        // shows as "src/main". The child's totals equal the parent's because it is the sole child.
        val onlyDirectory = compactedChildren.singleOrNull()?.takeIf { it.isDirectory }
        if (onlyDirectory != null) return copy(name = "$name/${onlyDirectory.name}", path = onlyDirectory.path, added = onlyDirectory.added, removed = onlyDirectory.removed, children = onlyDirectory.children)
        return copy(children = compactedChildren)
    }

    private fun splitSegments(path: String): PathSplit {
        val normalized = path.replace('\\', '/')
        val absolute = normalized.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(normalized)
        // "." and ".." segments are dropped, not resolved against their parent.
        return PathSplit(absolute, normalized.split('/').filter { it.isNotBlank() && it != "." && it != ".." })
    }

    private fun joinSegments(segments: List<String>, absolute: Boolean): String = if (segments.isEmpty()) {
        if (absolute) "/" else "."
    } else {
        segments.joinToString("/").let { if (absolute) "/$it" else it }
    }

    private fun commonParentDepth(paths: List<List<String>>): Int {
        if (paths.isEmpty()) return 0
        val parents = paths.map { it.dropLast(1) }
        // The shortest parent list bounds the scan so that it[depth] stays in range.
        val maxDepth = parents.minOf { it.size }
        var depth = 0
        while (depth < maxDepth && parents.all { it[depth] == parents.first()[depth] }) depth++
        return depth
    }

    private data class PathSplit(val absolute: Boolean, val segments: List<String>)
    private class MutableNode(val name: String, val path: String, val isDirectory: Boolean) {
        var change: FileChange? = null
        val children = linkedMapOf<String, MutableNode>()
        /**
         * The first call fixes a node's isDirectory flag; later calls with the same name reuse
         * that node.
         */
        fun child(name: String, path: String, isDirectory: Boolean) = children.getOrPut(name) { MutableNode(name, path, isDirectory) }
        fun toNode(): DiffTreeNode {
            val resolvedChildren = children.values.map { it.toNode() }
                .sortedWith(compareByDescending<DiffTreeNode> { it.isDirectory }.thenBy { it.name.lowercase() })
            return DiffTreeNode(
                name = name,
                path = path,
                added = if (isDirectory) resolvedChildren.sumOf { it.added } else change?.added ?: 0,
                removed = if (isDirectory) resolvedChildren.sumOf { it.removed } else change?.removed ?: 0,
                isDirectory = isDirectory,
                deleted = change?.deleted ?: false,
                calls = change?.calls ?: 0,
                children = resolvedChildren,
            )
        }
    }
}
