package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowRunStatus

/**
 * Callbacks are remembered per controller and workflow, so the item gets the same lambda instances
 * until either changes.
 */
@Composable
internal fun LazyItemScope.SidebarWorkflowItem(
    workflow: Workflow,
    controller: ChatController,
    duplicateTarget: MutableState<Workflow?>,
) {
    val isActive = controller.activeWorkflowId == workflow.id
    // A workflow counts as running while any of its runs is still in progress.
    val isRunning = controller.workflowRuns.values.any {
        // A workflow with no runs in the map is never shown as running.
        it.workflowId == workflow.id && it.status == WorkflowRunStatus.RUNNING
    }
    // Passed positionally: active flag, running flag, then open, duplicate and delete callbacks.
    WorkflowSidebarItem(
        workflow,
        isActive,
        isRunning,
        remember(controller, workflow) { { controller.openWorkflow(workflow.id) } },
        remember(workflow) { { duplicateTarget.value = workflow } },
        remember(controller, workflow) { { controller.deleteWorkflow(workflow.id) } },
    )
}
