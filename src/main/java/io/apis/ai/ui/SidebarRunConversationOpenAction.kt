/*
 * Opens a run's conversation by loading it, then renaming the current conversation to its title.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

class SidebarRunConversationOpenAction(
    private val runConversation: Conversation?,
    private val controller: ChatController
) : () -> Unit {
    override fun invoke() {
    // A null runConversation makes invoke return without calling the controller.
    val conversation = runConversation ?: return
    controller.loadConversation(conversation.id)
    controller.renameCurrentConversation(conversation.title)
    }
}
