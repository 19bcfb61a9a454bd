/*
 * Deletes the captured workflow through the controller, passing only its id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow

class SidebarWorkflowDeleteAction(
    private val controller: ChatController,
    private val workflow: Workflow
) : () -> Unit {
    override fun invoke() {
    controller.deleteWorkflow(workflow.id)
    }
}
