/*
 * Loads the captured conversation, then passes SidebarTab.CHAT to the caller's onTabSelected
 * callback; the class is visible only within its module.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarConversationOpenAction(
    private val controller: ChatController,
    private val conversation: Conversation,
    private val onTabSelected: (SidebarTab) -> Unit
) : () -> Unit {
    override fun invoke() {
    controller.loadConversation(conversation.id)
    onTabSelected(SidebarTab.CHAT)
    }
}
