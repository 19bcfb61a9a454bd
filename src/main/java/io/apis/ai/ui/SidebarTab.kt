/*
 * Lists the sidebar tabs, each pairing a display label with a Material icon; declaration order
 * sets the entries' ordinals and iteration order.
 */
package io.apis.ai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels are literal text rather than I18n keys.
 */
internal enum class SidebarTab(val label: String, val icon: ImageVector) {
    CHAT("Chat", Icons.Filled.Forum),
    WORKFLOWS("Workflows", Icons.AutoMirrored.Filled.MenuOpen),
    LEARNING("Lernmodus", Icons.Filled.School),
    SCRIPTS("Skripte", Icons.Filled.Terminal),
}
