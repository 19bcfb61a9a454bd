/*
 * Builds the left sidebar as one column: a title, a row of icon buttons for the tabs, the selected
 * tab's label, a list area and a footer with the settings and legal buttons. The caller owns which
 * tab is selected. Button clicks only report the tab through onTabSelected, and the passed-in
 * selectedTab decides both the highlight and which list is drawn. The Chat list reads its
 * conversations from ChatController, sorts them for display, and sends select, delete and rename
 * back to the controller.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n

/**
 * The left column: the [SidebarTab] switcher, the list of the selected tab (the Chat tab lists the
 * conversations and makes new ones) and the footer with the settings and the legal texts.
 * [onOpenTab] selects an open tab of the tab strip by its id (a run's rows open their run tab with it).
 */
@Composable
internal fun Sidebar(
    controller: ChatController,
    selectedTab: SidebarTab,
    onTabSelected: (SidebarTab) -> Unit,
    onOpenTab: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLegal: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 260.dp,
) {
    val s = I18n.strings
    // The caller's modifier comes first in the chain, so its own constraints apply before the
    // fixed width, which defaults to 260 dp.
    Column(modifier.fillMaxHeight().width(width).background(bgSidebar)) {
        Text(
            "Apis AI",
            Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp),
            color = textMain,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // One button per SidebarTab entry, in declaration order; the test tag uses the enum
            // name, so the Chat tab is tagged "sidebarTab-CHAT".
            SidebarTab.entries.forEach { tab ->
                IconButton(onClick = { onTabSelected(tab) }, modifier = Modifier.testTag("sidebarTab-${tab.name}")) {
                    // Only the selected tab's icon is tinted seafoam, the rest textMuted; the
                    // label doubles as the icon's content description.
                    Icon(tab.icon, tab.label, tint = if (tab == selectedTab) seafoam else textMuted)
                }
            }
        }
        Text(
            selectedTab.label,
            Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
            color = textMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        // weight(1f) gives the list area all the height the header, tab row and footer leave over,
        // which keeps the footer at the bottom and gives the lazy lists inside a bounded height.
        Column(Modifier.weight(1f).fillMaxWidth()) {
            when (selectedTab) {
                SidebarTab.CHAT -> ChatConversationList(controller)
                // The workflow and script lists get a callback that selects their own tab again
                // through onTabSelected; the workflow list also gets onOpenTab to open run tabs.
                SidebarTab.WORKFLOWS -> WorkflowSidebarList(controller, onOpenTab) { onTabSelected(SidebarTab.WORKFLOWS) }
                SidebarTab.LEARNING -> LearningConversationList(controller)
                SidebarTab.SCRIPTS -> ScriptSidebarList(controller) { onTabSelected(SidebarTab.SCRIPTS) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the settings button carries a test tag; the legal button has none.
            TextButton(onClick = onOpenSettings, modifier = Modifier.testTag("openSettings")) {
                Icon(Icons.Filled.Settings, null, Modifier.size(14.dp), tint = textMuted)
                Spacer(Modifier.size(6.dp))
                Text(s["settings.title"], color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = onOpenLegal) {
                Icon(Icons.Filled.Gavel, null, Modifier.size(14.dp), tint = textMuted)
                Spacer(Modifier.size(6.dp))
                Text(s["legal.dialogTitle"], color = textMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** The "new …" button at the top of a sidebar tab's list. */
@Composable
internal fun SidebarNewButton(label: String, tag: String, onClick: () -> Unit) {
    // The label's weight(1f) makes it take the width left after the 16 dp icon and 6 dp spacer, so
    // the text starts right of the icon and fills the rest of the row.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag(tag)) {
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = seafoam)
        Spacer(Modifier.size(6.dp))
        Text(label, Modifier.weight(1f), color = textMain)
    }
}

/** The Chat tab: "new conversation" and the chat conversations, newest first. */
@Composable
private fun ChatConversationList(controller: ChatController) {
    SidebarNewButton(I18n.strings["sidebar.newConversation"], "newConversation") { controller.newConversation() }
    // sortedWith builds a new sorted list on each recomposition; the controller's own list is not
    // reordered.
    val conversations = controller.chatConversations.sortedWith(SidebarConversationsByUpdateDesc)
    LazyColumn(Modifier.fillMaxWidth().testTag("conversationList")) {
        // Keying items by conversation id keeps each row's state with its conversation when the
        // sort order changes.
        items(conversations, key = { it.id }) { conv ->
            ConversationItem(
                conversation = conv,
                isSelected = controller.currentConversation?.id == conv.id,
                isRunning = conv.id in controller.runningConversationIds,
                onSelect = { controller.openConversationTab(conv.id, conv.title, TabKind.CONVERSATION) },
                onDelete = SidebarConversationDeleteAction(controller, conv),
                onRename = { title ->
                    // The controller renames the current conversation, so this one is loaded first.
                    controller.loadConversation(conv.id)
                    controller.renameCurrentConversation(title)
                },
            )
        }
    }
}
