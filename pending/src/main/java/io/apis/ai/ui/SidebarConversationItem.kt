/*
 * Renders one conversation row in a lazy list: the index picks the conversation, and the
 * controller supplies its selected and running state plus its select, delete and rename actions.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

private class SidebarConversationItem(
    val items: List<Conversation>,
    val controller: ChatController
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val conv = items[index]
        ConversationItem(
            conversation = conv,
            isSelected = controller.currentConversation?.id == conv.id,
            isRunning = conv.id in controller.runningConversationIds,
            onSelect = ConversationSelectAction(controller, conv),
            onDelete = ConversationItemAction(controller),
            onRename = ConversationActionThird(controller, conv)
        )
    }
}
