package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import kotlin.jvm.internal.Ref

class StepStatusUpdater(
    private val runState: Ref.ObjectRef<WorkflowRunState>,
    private val updateState: suspend (WorkflowRunState) -> Unit
) : suspend (String) -> Unit {
    /**
     * Same path as StatusUpdater: the shared setter, with the same ref.
     */
    override suspend fun invoke(status: String) = WorkflowRunner.executeWorkflowSetStatus(runState, updateState, status)
}
