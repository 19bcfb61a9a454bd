package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import kotlin.jvm.internal.Ref

class StatusUpdater(
    private val runState: Ref.ObjectRef<WorkflowRunState>,
    private val updateState: suspend (WorkflowRunState) -> Unit
) : suspend (String) -> Unit {
    /**
     * Status writes go through the shared setter, using the same runState ref.
     */
    override suspend fun invoke(status: String) = WorkflowRunner.executeWorkflowSetStatus(runState, updateState, status)
}
