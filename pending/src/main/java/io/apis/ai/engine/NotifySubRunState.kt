package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState

/**
 * Forwards the state unchanged; callback exceptions propagate to the caller.
 */
private suspend fun notifySubRunState(subRunState: WorkflowRunState, onSubRunState: suspend (WorkflowRunState) -> Unit) { onSubRunState(subRunState) }
