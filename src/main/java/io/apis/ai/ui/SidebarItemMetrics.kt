/*
 * Collects the fixed spacing, sizes, corner shape and text styles for compact sidebar rows, so
 * those rows can share one set of values.
 */
package io.apis.ai.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact sidebar row metrics.
internal object SidebarItemMetrics {
    val outerHorizontal = 6.dp
    val outerVertical = 1.dp
    val insetStart = 8.dp
    val insetEnd = 4.dp
    val insetVertical = 5.dp
    val actionSize = 20.dp
    val actionIconSize = 12.dp
    val accentBarWidth = 2.dp
    val accentBarHeight = 16.dp
    val accentBarGap = 6.dp
    val spinnerSize = 8.dp
    val spinnerGap = 4.dp
    val metaMaxWidth = 116.dp
    val metaGap = 8.dp

    val shape = RoundedCornerShape(ApisRadius.controlSmall)

    /**
     * Computed on each read from the current MaterialTheme, so it can only be read from composable
     * code and follows theme changes.
     */
    val titleStyle: TextStyle
        @Composable get() = MaterialTheme.typography.bodyMedium.copy(
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
        )

    val metaStyle: TextStyle
        @Composable get() = MaterialTheme.typography.labelSmall.copy(
            fontSize = 11.sp,
            lineHeight = 13.sp,
        )
}
