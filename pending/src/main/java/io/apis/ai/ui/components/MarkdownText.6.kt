package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.apis.ai.ui.apisMono

// Draws a single tree node as a small bordered chip with its label, type and annotation.
@Composable
private fun NodeChip(node: TreeNode, isRoot: Boolean, modifier: Modifier = Modifier) {
    // Shared by the root styling and the type badge.
    val accent = MaterialTheme.colorScheme.primary
    // The root stands out with an accent tint (14% fill, 45% border); other nodes get a faint
    // neutral fill and border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (isRoot) accent.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            )
            .border(
                1.dp,
                if (isRoot) accent.copy(alpha = 0.45f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
                shape = RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each text is capped at one line with an ellipsis, so long values truncate instead of
        // making the chip taller.
        Text(
            node.label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isRoot) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Type and annotation are both optional, and each spacer sits inside its let, so a missing
        // value leaves no stray gap.
        node.type?.let { type ->
            Spacer(Modifier.width(6.dp))
            // The type is drawn as a monospace accent badge on a 12% accent fill.
            Text(
                type,
                fontSize = 10.sp,
                fontFamily = apisMono,
                color = accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(accent.copy(alpha = 0.12f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
        node.annotation?.let { ann ->
            Spacer(Modifier.width(6.dp))
            Text(
                ann,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
