package io.apis.ai.engine

import io.apis.ai.model.Conversation
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.storage.ConversationStore
import kotlin.jvm.internal.Ref

// Replaces a message with the same id or appends it, then saves the conversation and reports progress.
private suspend fun saveStepResult(
    workflowRunStepResult: StoredMessage,
    threadMessages: Ref.ObjectRef<MutableList<StoredMessage>>,
    conversation: Conversation,
    progress: Ref.IntRef,
    state: Ref.ObjectRef<WorkflowRunState>,
    updateState: suspend (WorkflowRunState) -> Unit,
) {
    // Same-id messages are overwritten in place, so re-saving a step result never duplicates it.
    val idx = threadMessages.element.indexOfFirst { msg -> msg.id == workflowRunStepResult.id }
    if (idx >= 0) {
        threadMessages.element[idx] = workflowRunStepResult
    } else {
        threadMessages.element.add(workflowRunStepResult)
    }
    // toList() snapshots the messages so later edits to the shared list don't alter the saved
    // copy.
    val stepResultConversation =
        conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = threadMessages.element.toList(),
        )
    ConversationStore.save(stepResultConversation)
    progress.element += 1
    // Clears liveThinking so the next step streams from empty.
    state.element =
        state.element.copy(
            completedSteps = progress.element,
            liveThinking = "",
        )
    updateState(state.element)
}
