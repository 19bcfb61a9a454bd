/*
 * Renders one row of a lazy workflow list: it looks up the workflow at the index, derives a
 * running flag from the controller's runs and builds four remembered callbacks for
 * WorkflowListItem. Select and delete call the controller directly, while duplicate and
 * input-needing starts only write the shared duplicateTarget and pendingStart holders.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunStatus

// Item content of the workflow list: one WorkflowListItem per workflow followed by a spacer.
class WorkflowListItemContent(
    private val items: List<Workflow>,
    private val controller: ChatController,
    private val duplicateTarget: MutableState<Workflow?>,
    private val pendingStart: MutableState<Workflow?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
            // The index must be below items.size, or this lookup throws.
            val workflow = items[index]
            // True if any run of this workflow is RUNNING; an empty run map gives false.
            val isRunning = controller.workflowRuns.values.any {
                it.workflowId == workflow.id && it.status == WorkflowRunStatus.RUNNING
            }
            val select = remember(controller, workflow) {
                { controller.setActiveWorkflow(workflow.id) }
            }
            val delete = remember(controller, workflow) {
                { controller.deleteWorkflow(workflow.id) }
            }
            // Keyed only on workflow; it touches duplicateTarget, not the controller.
            val duplicate =
                remember(workflow) {
                    { duplicateTarget.value = workflow }
                }
            val start =
                remember(workflow, controller) {
                    {
                        // Workflows with an input node ask for input before starting.
                        val requiresInput =
                            workflow.nodes.any { it.type == WorkflowNodeType.INPUT }
                        if (requiresInput)
                            pendingStart.value = workflow
                        else
                            controller.startWorkflow(
                                workflow.id,
                                ""
                            )
                    }
                }
            WorkflowListItem(
                workflow, isRunning, select, delete, duplicate, start
            )
            Spacer(Modifier.height(8.dp))
    }

}
