package io.apis.ai.ui

import androidx.compose.ui.unit.dp

/**
 * Corner-radius scale for Apis elements (Compose `Dp` form).
 */
object ApisRadius {
    /**
     * Radii shrink from modal down to badge.
     */
    val modal = 16.dp
    val card = 12.dp
    val nested = 8.dp
    val control = 8.dp
    val controlSmall = 6.dp
    val badge = 4.dp
}
