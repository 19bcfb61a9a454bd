package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import kotlin.jvm.internal.Ref

/**
 * Appends each streamed chunk to liveThinking and publishes it; step saves clear it.
 */
private suspend fun appendThinking(
    text: String,
    state: Ref.ObjectRef<WorkflowRunState>,
    updateState: suspend (WorkflowRunState) -> Unit,
) {
    state.element =
        state.element.copy(
            liveThinking = state.element.liveThinking + text,
        )
    updateState(state.element)
}
