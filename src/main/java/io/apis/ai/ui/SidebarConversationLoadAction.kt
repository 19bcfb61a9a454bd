/*
 * Loads the captured conversation into the controller by its id when invoked, as a no-argument
 * callback.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

class SidebarConversationLoadAction(
    private val controller: ChatController,
    private val conversation: Conversation
) : () -> Unit {
    override fun invoke() {
    controller.loadConversation(conversation.id)
    }
}
