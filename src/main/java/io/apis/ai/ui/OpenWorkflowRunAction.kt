/*
 * Zero-argument callback that asks the controller to open the captured run, by its runId, as a
 * conversation.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

internal class OpenWorkflowRunAction(
    private val controller: ChatController,
    private val runState: WorkflowRunState,
) : () -> Unit {
    override fun invoke() {
        controller.openWorkflowRunAsConversation(runState.runId)
    }

}
