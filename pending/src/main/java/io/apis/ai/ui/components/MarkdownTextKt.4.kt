package io.apis.ai.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n

@Composable
private fun CodeLanguageLabel(language: String) {
    // Label shows " Kotlin " as "kotlin".
    val display = language.trim().lowercase()
    Text(
        text = display,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
private fun CopyCodeIcon(copied: MutableState<Boolean>) {
    Icon(
        imageVector = if (copied.value) Icons.Filled.Check else Icons.Filled.ContentCopy,
        contentDescription = "Code kopieren",
        modifier = Modifier.size(14.dp),
        tint = if (copied.value) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun TreeCopyIcon(
    accent: Color,
    copied: MutableState<Boolean>,
) {
    // Switches to a check in the accent colour while copied is true; the caller owns and resets
    // that state.
    Icon(
        imageVector = if (copied.value) Icons.Filled.Check else Icons.Filled.ContentCopy,
        contentDescription = I18n.strings["common.copy"],
        modifier = Modifier.size(14.dp),
        tint = if (copied.value) accent
               else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** X pixel of column [level] — vertical line for that level / node centre. */
private fun treeColumnX(indentPx: Float, level: Int): Float =
    level * indentPx + indentPx / 2f

/**
 * Draws the connector lines of one tree row: a full vertical line in every ancestor column
 * that is not a last sibling, and in the node's own column a line from the top to the middle,
 * a horizontal line from there to the right edge and, unless the node is the last sibling,
 * a line from the middle down to the row bottom.
 */
private fun drawTreeLines(
    canvas: DrawScope,
    depth: Int,
    lastFlags: List<Boolean>,
    lineColor: Color,
    isLast: Boolean,
) {
    // Converted with the canvas density, so spacing follows screen density.
    val indentPx = with(canvas) { TREE_INDENT.toPx() }
    val strokePx = with(canvas) { 1.5f.dp.toPx() }
    val height = canvas.size.height
    val midY = height / 2f

    // Full vertical line for each ancestor level that is not a last sibling.
    for (i in 0 until depth - 1) {
        // A last sibling has nothing below it, so its column stays blank; lastFlags needs at least
        // depth - 1 entries.
        if (lastFlags[i]) continue
        val x = treeColumnX(indentPx, i)
        canvas.drawLine(lineColor, Offset(x, 0f), Offset(x, height), strokePx)
    }

    // Connector: half vertical at the node column + horizontal into the row.
    val x = treeColumnX(indentPx, depth - 1)
    canvas.drawLine(lineColor, Offset(x, 0f), Offset(x, midY), strokePx)
    // Runs to the full canvas width, so the line meets the row content wherever it starts.
    canvas.drawLine(lineColor, Offset(x, midY), Offset(canvas.size.width, midY), strokePx)
    if (!isLast) {
        // Only a non-last node continues down, so the line joins the next sibling's row.
        canvas.drawLine(lineColor, Offset(x, midY), Offset(x, height), strokePx)
    }
}
