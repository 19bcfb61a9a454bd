package io.apis.ai.engine

import io.apis.ai.model.Conversation
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.storage.ConversationStore
import kotlin.jvm.internal.Ref

class StepMessageRecorder(
    private val sharedMessages: Ref.ObjectRef<List<StoredMessage>>,
    private val conversation: Conversation,
    private val progress: Ref.IntRef,
    private val runState: Ref.ObjectRef<WorkflowRunState>,
    private val updateState: suspend (WorkflowRunState) -> Unit
) : suspend (StoredMessage) -> Unit {
    override suspend fun invoke(message: StoredMessage) {
        val msgs = sharedMessages.element!!
        // Replace a message already recorded under the same id, otherwise append it
        val idx = msgs.indexOfFirst { it.id == message.id }
        // The shared list is edited in place, so it must be mutable. Every holder of the ref sees
        // the change.
        if (idx >= 0) (msgs as MutableList)[idx] = message else (msgs as MutableList).add(message)
        // toList snapshots the messages, so later edits to the shared list don't alter the saved
        // conversation.
        val liveConv = conversation.copy(updatedAt = System.currentTimeMillis(), messages = msgs.toList())
        ConversationStore.save(liveConv)
        progress.element++
        runState.element = runState.element!!.copy(progress = progress.element, currentStep = "")
        updateState(runState.element!!)
    }
}
