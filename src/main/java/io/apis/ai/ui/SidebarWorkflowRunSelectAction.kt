/*
 * Makes the run active by its runId, then passes SidebarTab.WORKFLOWS to onTabSelected; the class
 * is visible only within its module.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

internal class SidebarWorkflowRunSelectAction(
    private val controller: ChatController,
    private val runState: WorkflowRunState,
    private val onTabSelected: (SidebarTab) -> Unit
) : () -> Unit {
    override fun invoke() {
    controller.setActiveWorkflowRun(runState.runId)
    onTabSelected(SidebarTab.WORKFLOWS)
    }
}
