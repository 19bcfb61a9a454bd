/*
 * Makes the captured workflow the controller's active one, passing only its id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow

class SidebarWorkflowSelectAction(
    private val controller: ChatController,
    private val workflow: Workflow
) : () -> Unit {
    override fun invoke() {
    controller.setActiveWorkflow(workflow.id)
    }
}
