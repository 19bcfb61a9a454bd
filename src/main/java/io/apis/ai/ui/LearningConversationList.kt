/*
 * Lists the learning conversations under a button that starts a new one, with each row drawn by
 * ConversationItem with renaming switched off. Selection and the running spinner are read from the
 * controller, and a click opens the conversation as a conversation tab.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n

/**
 * The Lernmodus tab: "new learning chat" and the learning conversations, newest first. A click
 * opens the conversation in the chat screen.
 */
@Composable
internal fun LearningConversationList(controller: ChatController) {
    SidebarNewButton(I18n.strings["sidebar.newLearningConversation"], "newLearningConversation") { controller.newLearningConversation() }
    // The list is sorted again on every recomposition with the shared sidebar order.
    val conversations = controller.learningConversations.sortedWith(SidebarConversationsByUpdateDesc)
    LazyColumn(Modifier.fillMaxWidth()) {
        // Keyed by id, so a row's remembered hover state stays with its conversation when the
        // order changes.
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
