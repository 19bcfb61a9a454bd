/*
 * Renders LaTeX as a bitmap in Compose, or shows the raw source as text when rendering throws or
 * returns null. MathBlock centres MathView across the full width with vertical padding.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun MathView(latex: String, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val color = MaterialTheme.colorScheme.onSurface
    // Converting sp to pixels lets the rendered image match body text at the current density.
    val fontPx = with(density) { MaterialTheme.typography.bodyMedium.fontSize.toPx() }
    // The bitmap is rebuilt only when the source, colour or pixel size changes, and any rendering
    // exception becomes null.
    val bitmap = remember(latex, color, fontPx) {
        runCatching { MathImageRenderer.render(latex, fontPx, color.toArgb())?.toComposeImageBitmap() }.getOrNull()
    }
    if (bitmap == null) {
        // Fallback: show the raw LaTeX as text
        Text(
            text = latex,
            modifier = modifier,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Image(
            bitmap = bitmap,
            contentDescription = latex,
            modifier = modifier,
        )
    }
}

@Composable
fun MathBlock(latex: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's modifier goes to the Box, so MathView gets the default Modifier.
        MathView(latex)
    }
}
