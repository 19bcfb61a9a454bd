package io.apis.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.engine.LiveMessageState
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.ui.components.CompressionProgressBubble
import io.apis.ai.ui.components.LiveMessageView
import io.apis.ai.ui.components.LiveThinking
import io.apis.ai.ui.components.MessageBubble

/**
 * Stops this run's workflow whenever the effect leaves composition, so leaving the screen or
 * changing the effect's keys ends the run.
 */
private fun DisposableEffectScope.workflowRunDisposable(
    controller: ChatController,
    runId: String,
): DisposableEffectResult = onDispose { controller.stopWorkflow(runId) }

// Selects the tab belonging to the given workflow node.
private fun selectWorkflowTab(node: WorkflowNode, selectedTabDelegate: MutableState<String>) {
    setSelectedTab(selectedTabDelegate, node.id)
}

/**
 * Keys by message id, so item state follows a message when earlier items are inserted or removed.
 * Ids must be unique within the list, because lazy lists reject duplicate keys.
 */
private fun messageKey(index: Int, message: StoredMessage): String {
    return message.id
}

@Composable
private fun LazyItemScope.MessageItem(message: StoredMessage) {
    MessageBubble(message)
    Spacer(Modifier.size(14.dp))
}

private fun LazyListScope.workflowMessages(
    visibleMessages: List<StoredMessage>,
    showLiveThinking: Boolean,
    showLiveStatus: Boolean,
    liveAnswerVisible: Boolean,
    liveAnswer: LiveMessageState?,
    showCompressionIndicator: Boolean,
    runState: WorkflowRunState,
    showCompressingDelegate: MutableState<Boolean>,
) {
    itemsIndexed(visibleMessages, key = { index, message -> messageKey(index, message) }) { _, message ->
        MessageItem(message)
    }
    // Live items always come after the stored messages, in this fixed order. Their literal keys
    // must never equal a message id.
    if (showLiveThinking) item(key = "live-thinking") { LiveThinkingItem(runState) }
    if (showLiveStatus) item(key = "live-status") { LiveStatusItem(runState) }
    // The null check is needed even when the visible flag is set.
    if (liveAnswerVisible && liveAnswer != null) item(key = "live-answer") { LiveAnswerItem(liveAnswer, showCompressingDelegate) }
    if (showCompressionIndicator) item(key = "compression-pending") { CompressionPending() }
}

@Composable
private fun LazyItemScope.LiveThinkingItem(runState: WorkflowRunState) {
    LiveThinking(runState.liveThinking)
    Spacer(Modifier.size(14.dp))
}

@Composable
private fun LazyItemScope.LiveStatusItem(runState: WorkflowRunState) {
    CompressionProgressBubble(runState.liveStatus)
    Spacer(Modifier.size(14.dp))
}

@Composable
private fun LazyItemScope.LiveAnswerItem(liveAnswer: LiveMessageState, showCompressingDelegate: MutableState<Boolean>) {
    LiveMessageView(liveAnswer, isCompressing(showCompressingDelegate))
    Spacer(Modifier.size(14.dp))
}

@Composable
private fun ErrorBanner(error: String, controller: ChatController) {
    Row(
        modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 2.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the leftover width, so the 24dp button is not pushed out
        // of the row.
        Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        // Remembering the bound reference keeps one callback instance across recompositions until
        // the controller changes.
        IconButton(onClick = remember(controller) { controller::dismissError }, modifier = Modifier.size(24.dp)) {
            ErrorIcon()
        }
    }
}
