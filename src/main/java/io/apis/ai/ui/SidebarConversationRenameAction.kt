/*
 * Forwards each submitted title string to the controller as the current conversation's new name.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController

class SidebarConversationRenameAction(
    private val controller: ChatController
) : (String) -> Unit {
    override fun invoke(it: String) {
    controller.renameCurrentConversation(it)
    }
}
