package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import kotlin.jvm.internal.Ref

/**
 * Forwards to setStatus, which takes status as its last argument.
 */
private suspend fun setStepStatus(
    status: String,
    state: Ref.ObjectRef<WorkflowRunState>,
    updateState: suspend (WorkflowRunState) -> Unit,
) {
    setStatus(state, updateState, status)
}
