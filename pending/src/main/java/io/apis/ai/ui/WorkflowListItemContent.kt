package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
): (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mask 6 holds itemScope's change state; if the caller left it unset, the composer
        // decides: 4 changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) {
                4
            } else {
                2
            }
        }
        // Mask 48 does the same for index: 32 changed, 16 unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Masked value 146 means scope and index are both unchanged; only then may the body be
        // skipped.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val workflow = items[index]
            val itemChanged = 14 and dirty
            composer.startReplaceGroup(314152800)
            sourceInformation(
                composer,
                "CN(workflow)*143@6035L45,144@6113L42,145@6191L30,146@6251L388,140@5806L852,155@6675L29:WorkflowScreen.kt#367ryl"
            )
            // Rescans every run on each recomposition; true if any run of this workflow is
            // RUNNING.
            val isRunning = controller.workflowRuns.values.any {
                it.workflowId == workflow.id && it.status == WorkflowRunStatus.RUNNING
            }
            // Callbacks are remembered per workflow, so the same lambda is reused until its keys
            // change.
            val select = remember(controller, workflow) {
                { controller.setActiveWorkflow(workflow.id) }
            }
            val delete = remember(controller, workflow) {
                { controller.deleteWorkflow(workflow.id) }
            }
            // Only records the workflow in duplicateTarget; no copy is made here.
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
                        // Workflows with an input node are parked in pendingStart; others start at
                        // once with an empty input.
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
                workflow, isRunning, select, delete, duplicate, start, composer, 14 and (itemChanged shr 3)
            )
            Spacer(
                Modifier.height(8.dp),
                composer,
                6
            )
            // Must pair with startReplaceGroup above, or the composer's group structure breaks.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
