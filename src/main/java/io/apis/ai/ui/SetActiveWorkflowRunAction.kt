/*
 * Zero-argument callback that makes the captured run the controller's active workflow run, passing
 * only its runId.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

internal class SetActiveWorkflowRunAction(
    private val controller: ChatController,
    private val runState: WorkflowRunState,
) : () -> Unit {
    override fun invoke() {
        controller.setActiveWorkflowRun(runState.runId)
    }

}
