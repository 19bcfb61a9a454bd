package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Draws a bordered table with a shaded header row, a divider and striped body rows.
@Composable
private fun TableBlock(table: Block.Table, linkColor: Color) {
    // This one colour is used for both the outer border and the divider under the header.
    val borderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(8.dp)),
    ) {
        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        ) {
            // Header and body cells all take weight 1f, so every column gets an equal share of the
            // width and columns line up across rows.
            table.header.forEach { cell ->
                TableCell(
                    content = cell,
                    linkColor = linkColor,
                    isHeader = true,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        HorizontalDivider(color = borderColor)
        // Data rows
        table.rows.forEachIndexed { rowIdx, row ->
            val bg = if (rowIdx % 2 == 1) {
                // Only odd indices are shaded, so the first body row stays transparent and stands
                // apart from the shaded header.
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
            } else Color.Transparent
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bg),
            ) {
                // Rows shorter than the header are padded with empty cells
                val cols = table.header.size
                for (col in 0 until cols) {
                    // Cells past the header's count are never drawn, so a row longer than the
                    // header is cut to the header's width.
                    val cellText = if (col < row.size) row[col] else ""
                    TableCell(
                        content = cellText,
                        linkColor = linkColor,
                        isHeader = false,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
