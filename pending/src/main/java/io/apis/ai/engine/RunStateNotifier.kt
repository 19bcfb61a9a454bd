package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import kotlin.jvm.internal.Ref

class RunStateNotifier(
    private val runState: Ref.ObjectRef<WorkflowRunState>,
    private val notifyOnStateChange: Boolean,
    private val runner: WorkflowRunner,
    private val additionalStateListener: (suspend (WorkflowRunState) -> Unit)?
) : suspend (WorkflowRunState) -> Unit {
    override suspend fun invoke(newState: WorkflowRunState) {
        // The shared ref is updated before any listener runs, so listeners that read it see the
        // state they receive.
        runState.element = newState
        if (notifyOnStateChange) runner.onRunStateChanged?.invoke(newState)
        additionalStateListener?.invoke(newState)
    }
}
