package io.apis.ai.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

// TreeNodeRow draws the indent lines for a node and its chip, then recurses into the node's children.
@Composable
private fun TreeNodeRow(
    node: TreeNode,
    depth: Int,
    lastFlags: List<Boolean>,  // whether each ancestor was last in its parent's children
    isLast: Boolean,
) {
    val lineColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TREE_ROW_HEIGHT),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (depth > 0) {
            // The draw lambda is rebuilt only when a key changes; lastFlags is compared by list
            // equality.
            val drawScope = remember(depth, lastFlags, lineColor, isLast) {
                { scope: DrawScope ->
                    with(scope) {
                        val w = TREE_INDENT.toPx()
                        val h = size.height
                        val mid = h / 2f
                        // ancestor columns: draw a vertical pipe when the ancestor is NOT last
                        for (col in 0 until depth - 1) {
                            // A missing flag counts as not last, so the pipe is still drawn.
                            if (!(lastFlags.getOrElse(col) { false })) {
                                // Centres the pipe in its column; with a 24px indent, col 1 gives
                                // x = 36.
                                val x = w * col + w / 2f
                                drawLine(lineColor, Offset(x, 0f), Offset(x, h), strokeWidth = 1.5f)
                            }
                        }
                        // ├ or └ at this depth
                        val cx = w * (depth - 1) + w / 2f
                        // A last child's vertical stops at mid-row, giving └; other children run
                        // full height to the next sibling, giving ├.
                        drawLine(lineColor, Offset(cx, 0f), Offset(cx, if (isLast) mid else h), strokeWidth = 1.5f)
                        drawLine(lineColor, Offset(cx, mid), Offset(cx + w / 2f, mid), strokeWidth = 1.5f)
                    }
                }
            }
            Canvas(
                modifier = Modifier
                    .width(TREE_INDENT * depth)
                    .height(TREE_ROW_HEIGHT),
                onDraw = drawScope,
            )
        }
        // fill = false lets the chip take its own width but never more than the space left after
        // the indent.
        NodeChip(node = node, isRoot = depth == 0, modifier = Modifier.weight(1f, fill = false))
    }
    // Children are emitted as separate rows below this one, each carrying one more flag.
    node.children.forEachIndexed { i, child ->
        TreeNodeRow(
            node = child,
            depth = depth + 1,
            lastFlags = lastFlags + isLast,
            isLast = i == node.children.lastIndex,
        )
    }
}
