package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import kotlin.jvm.internal.Ref

class SubRunStateMerger(
    private val progress: Ref.IntRef,
    private val runState: Ref.ObjectRef<WorkflowRunState>,
    private val updateState: suspend (WorkflowRunState) -> Unit
) : suspend (WorkflowRunState) -> Unit {
    override suspend fun invoke(subRunState: WorkflowRunState) {
        // Advances by one for each sub-run update. The IntRef is shared, so other callbacks
        // holding it bump the same counter.
        progress.element++
        // Merge the sub-run's node states into the parent run and mirror its live status
        runState.element = runState.element!!.copy(
            nodeStates = runState.element!!.nodeStates + subRunState.nodeStates,
            progress = progress.element,
            currentStep = "",
            liveStatus = subRunState.liveStatus
        )
        updateState(runState.element!!)
    }
}
