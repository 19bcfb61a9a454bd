package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.components.FileDiffOverlay
import io.apis.ai.ui.components.LegalDialog
import io.apis.ai.ui.components.McpWarningBanner
import io.apis.ai.ui.components.RenderFallbackBanner
import io.apis.ai.ui.components.RightPanel

/**
 * The window's content: theme and language from the settings, the sidebar, the strip of open tabs
 * (conversations and workflow runs) over the selected tab's content, the banners, the right panel
 * and the overlays (file diff, legal texts).
 */
@Composable
fun App(controller: ChatController) {
    val language = controller.settings.language
    remember(language) { I18n.setLanguage(language) }
    ApisTheme(controller.settings) {
        var sidebarTab by remember { mutableStateOf(SidebarTab.CHAT) }
        var selectedTabId by remember { mutableStateOf<String?>(null) }
        // The Workflows or Skripte screen in place of the selected tab's content; null shows the tab.
        var screen by remember { mutableStateOf<SidebarTab?>(null) }
        var rightPanelExpanded by remember { mutableStateOf(true) }
        var settingsOpen by remember { mutableStateOf(false) }
        var legalOpen by remember { mutableStateOf(false) }
        val openTab = { id: String -> selectedTabId = id; screen = null }

        // The current conversation always has its tab and is the selected one when it changes.
        val currentId = controller.currentConversationId
        LaunchedEffect(currentId) {
            val conv = controller.currentConversation ?: return@LaunchedEffect
            // A finished run's view continues the run's chat in place; that chat does not take over.
            val shownRun = controller.activeWorkflowRunId
            if (shownRun != null && controller.workflowRuns[shownRun]?.conversationId == conv.id &&
                controller.canContinueWorkflowRun(shownRun)
            ) return@LaunchedEffect
            if (controller.openTabs.none { it.conversationId == conv.id }) controller.openConversationTab(conv.id, conv.title)
            openTab(conv.id)
        }
        // A workflow or script opened anywhere shows its screen.
        LaunchedEffect(controller.activeWorkflowId) { if (controller.activeWorkflowId != null) screen = SidebarTab.WORKFLOWS }
        LaunchedEffect(controller.activeScriptId) { if (controller.activeScriptId != null) screen = SidebarTab.SCRIPTS }
        // Tabs of deleted conversations close. A new conversation is listed only once it is kept,
        // so only ids that leave the list count.
        var listedIds by remember { mutableStateOf(emptySet<String>()) }
        LaunchedEffect(controller.conversations) {
            val ids = controller.conversations.map { it.id }.toSet()
            (listedIds - ids).forEach { controller.closeConversationTab(it) }
            listedIds = ids
        }
        val selectedTab = controller.openTabs.firstOrNull { it.conversationId == selectedTabId }

        Box(Modifier.fillMaxSize().background(bgMain)) {
            Row(Modifier.fillMaxSize()) {
                Sidebar(
                    controller,
                    sidebarTab,
                    onTabSelected = { tab ->
                        sidebarTab = tab
                        screen = tab.takeIf { it == SidebarTab.WORKFLOWS || it == SidebarTab.SCRIPTS }
                    },
                    onOpenTab = openTab,
                    onOpenSettings = { settingsOpen = true },
                    onOpenLegal = { legalOpen = true },
                )
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    McpWarningBanner(controller)
                    RenderFallbackBanner(controller)
                    TabStrip(controller, if (screen == null) selectedTabId else null) { tab ->
                        openTab(tab.conversationId)
                        controller.openConversationTab(tab.conversationId, tab.title, tab.kind, tab.workflowRunId, tab.workflowId)
                    }
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when {
                            screen == SidebarTab.WORKFLOWS -> WorkflowScreen(controller, openTab)
                            screen == SidebarTab.SCRIPTS -> ScriptScreen(controller)
                            selectedTab?.kind == TabKind.WORKFLOW_RUN -> WorkflowRunScreen(controller, openTab)
                            else -> ChatScreen(controller)
                        }
                    }
                }
                RightPanel(controller, rightPanelExpanded, { rightPanelExpanded = it })
            }
            controller.diffPreviewPath?.let { path ->
                FileDiffOverlay(controller, path, onClose = { controller.closeDiffPreview() })
            }
            if (settingsOpen) SettingsScreen(controller, onClose = { settingsOpen = false })
            if (legalOpen) LegalDialog(onDismiss = { legalOpen = false })
        }
    }
}

/** The open tabs; a click selects one, the cross closes it. */
@Composable
private fun TabStrip(controller: ChatController, selectedId: String?, onSelect: (ChatTab) -> Unit) {
    val tabs = controller.openTabs
    if (tabs.isEmpty()) return
    Row(Modifier.fillMaxWidth().background(bgAside).horizontalScroll(rememberScrollState()).testTag("tabStrip")) {
        tabs.forEach { tab ->
            val selected = tab.conversationId == selectedId
            // A conversation tab follows the conversation's current title.
            val title = if (tab.kind == TabKind.CONVERSATION) {
                controller.conversations.firstOrNull { it.id == tab.conversationId }?.title ?: tab.title
            } else tab.title
            Row(
                Modifier.background(if (selected) bgMain else bgAside)
                    .clickable { onSelect(tab) }
                    .padding(start = 12.dp, end = 2.dp, top = 4.dp, bottom = 4.dp)
                    .testTag("tab-${tab.conversationId}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    Modifier.widthIn(max = 180.dp),
                    color = if (selected) textMain else textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
                IconButton(onClick = {
                    // Closing the shown tab shows its right (else left) neighbour, or the empty state after the last.
                    val index = tabs.indexOf(tab)
                    controller.closeConversationTab(tab.conversationId)
                    if (selected) (tabs.getOrNull(index + 1) ?: tabs.getOrNull(index - 1))?.let(onSelect)
                }, Modifier.size(22.dp)) {
                    Icon(Icons.Filled.Close, I18n.strings["common.close"], Modifier.size(12.dp), tint = textMuted)
                }
            }
        }
    }
}
