/*
 * Deletes one captured conversation by its id when invoked, serving as a no-argument callback.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

class SidebarConversationMenuDeleteAction(
    private val controller: ChatController,
    private val conversation: Conversation
) : () -> Unit {
    override fun invoke() {
    controller.deleteConversation(conversation.id)
    }
}
