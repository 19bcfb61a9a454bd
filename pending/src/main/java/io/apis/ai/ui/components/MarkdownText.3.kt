package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.apis.ai.model.ImageAttachment

// List item row: lays out a bullet beside its content and interleaves media blocks.
@Composable
private fun ListItemRow(
    bullet: String,
    content: String,
    linkColor: Color,
    italic: Boolean,
    artifacts: Map<Int, ImageAttachment>,
) {
    // The split reruns only when content changes.
    val segments = remember(content) { splitMediaSegments(content) }
    // No media in this item: a single row with the bullet and the inline text.
    if (segments.none { it is MediaSegment.Media }) {
        Row(verticalAlignment = Alignment.Top) {
            Text(bullet, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            InlineText(content, linkColor, null, italic)
        }
        return
    }
    Column {
        // The bullet goes beside the first non-blank text segment only, even when media comes
        // first. If every text segment is blank, the item shows no bullet at all.
        var bulletUsed = false
        segments.forEach { segment ->
            when (segment) {
                is MediaSegment.Text -> if (segment.text.isNotBlank()) {
                    Row(verticalAlignment = Alignment.Top) {
                        if (!bulletUsed) {
                            Text(bullet, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(8.dp))
                            bulletUsed = true
                        } else {
                            Spacer(Modifier.width(20.dp)) // align with text after the bullet
                        }
                        InlineText(segment.text, linkColor, null, italic)
                    }
                }
                is MediaSegment.Media -> {
                    // Each media block gets a small gap above it.
                    Spacer(Modifier.height(4.dp))
                    MediaBlock(segment.index, artifacts)
                }
            }
        }
    }
}
