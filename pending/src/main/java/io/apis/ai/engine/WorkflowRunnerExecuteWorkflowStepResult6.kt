package io.apis.ai.engine

import io.apis.ai.model.Conversation
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.storage.ConversationStore
import kotlin.jvm.internal.Ref

// Flags the folded messages and adds the node's compression summary once.
private suspend fun saveComp(
    summary: String,
    ids: List<String>,
    threadMessages: Ref.ObjectRef<MutableList<StoredMessage>>,
    step: WorkflowNode,
    conversation: Conversation,
    progress: Ref.IntRef,
    state: Ref.ObjectRef<WorkflowRunState>,
    updateState: suspend (WorkflowRunState) -> Unit,
) {
    var changed = false
    // Any non-empty ids count as a change, even when none match a message, so the conversation is
    // still saved.
    if (ids.isNotEmpty()) {
        val idSet = ids.toSet()
        // Reassigns the Ref so callers sharing it see the flagged copies.
        threadMessages.element =
            threadMessages.element.map { msg ->
                if (msg.id in idSet) msg.copy(compressed = true) else msg
            }.toMutableList()
        changed = true
    }
    // Dedup on kind, node and text: rerunning with the same summary adds nothing.
    val exists =
        threadMessages.element.any { msg ->
            msg.kind == MessageKind.COMPRESSION &&
                msg.workflowNodeId == step.id &&
                msg.content == summary
        }
    if (!exists) {
        threadMessages.element.add(
            StoredMessage(
                id = "compress-${System.nanoTime()}",
                role = MessageRole.SYSTEM,
                content = summary,
                kind = MessageKind.COMPRESSION,
                workflowNodeId = step.id,
            ),
        )
        changed = true
    }
    // Progress advances only on change; empty ids with an existing summary leave completedSteps as
    // is.
    if (changed) {
        ConversationStore.save(
            conversation.copy(
                updatedAt = System.currentTimeMillis(),
                messages = threadMessages.element.toList(),
            ),
        )
        progress.element += 1
        state.element =
            state.element.copy(
                completedSteps = progress.element,
                liveThinking = "",
            )
        updateState(state.element)
    }
}
