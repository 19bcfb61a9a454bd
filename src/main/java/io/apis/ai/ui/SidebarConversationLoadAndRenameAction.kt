/*
 * Loads the captured conversation, then renames the current conversation to that conversation's
 * own title.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

class SidebarConversationLoadAndRenameAction(
    private val controller: ChatController,
    private val conversation: Conversation
) : () -> Unit {
    override fun invoke() {
    controller.loadConversation(conversation.id)
    // Runs after the load so the rename applies to the conversation just loaded.
    controller.renameCurrentConversation(conversation.title)
    }
}
