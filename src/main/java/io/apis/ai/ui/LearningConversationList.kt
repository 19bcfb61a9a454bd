package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n

/**
 * The Lernmodus tab: "new learning chat" and the learning conversations, newest first. A click
 * opens the conversation in the chat screen.
 */
@Composable
internal fun LearningConversationList(controller: ChatController) {
    TextButton(
        onClick = { controller.newLearningConversation() },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("newLearningConversation"),
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = seafoam)
        Spacer(Modifier.size(6.dp))
        Text(I18n.strings["sidebar.newLearningConversation"], Modifier.weight(1f), color = textMain)
    }
    val conversations = controller.learningConversations.sortedWith(SidebarConversationsByUpdateDesc)
    LazyColumn(Modifier.fillMaxWidth()) {
        items(conversations, key = { it.id }) { conv ->
            ConversationItem(
                conversation = conv,
                isSelected = controller.currentConversation?.id == conv.id,
                isRunning = conv.id in controller.runningConversationIds,
                onSelect = { controller.openConversationTab(conv.id, conv.title, TabKind.CONVERSATION) },
                onDelete = SidebarConversationDeleteAction(controller, conv),
                onRename = null,
            )
        }
    }
}
