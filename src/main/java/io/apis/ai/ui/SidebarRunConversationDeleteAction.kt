/*
 * Deletes the conversation linked to a workflow run; a null conversationId means nothing is
 * deleted.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

class SidebarRunConversationDeleteAction(
    private val runState: WorkflowRunState,
    private val controller: ChatController
) : () -> Unit {
    override fun invoke() {
    runState.conversationId?.let(controller::deleteConversation)
    }
}
