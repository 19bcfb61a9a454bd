package io.apis.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.MessageRole
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.orderedNodes
import io.apis.ai.storage.ConversationStore
import io.apis.ai.ui.components.QuestionUI
import io.apis.ai.ui.components.ScrollToBottomFab
import io.apis.ai.ui.components.rememberChatAutoFollow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shows the active workflow run: header, node tabs, message list and continuation controls.
@Composable
fun WorkflowRunScreen(controller: ChatController) {
    // Nothing is drawn unless there is an active run and its state exists.
    val runId = controller.activeWorkflowRunId ?: return
    val runState = controller.workflowRuns[runId] ?: return
    // The workflow definition may be missing. In that case the title falls back to a generic
    // string, and there are no node tabs and no status panel.
    val workflow = controller.workflows.firstOrNull { it.id == runState.workflowId }
    val continuable = controller.canContinueWorkflowRun(runId)
    // The controller's live state (live message, error, status, question, input) belongs to this
    // run only when its conversation is the controller's current one.
    val continuationBound = runState.conversationId != null &&
        controller.currentConversationId == runState.conversationId
    // Keyed on continuable as well as runId, so continuation is entered again when the run becomes
    // continuable while the screen stays open.
    LaunchedEffect(runId, continuable) {
        if (continuable) controller.enterWorkflowRunContinuation(runId)
    }
    // Clears the active run on leave only if it is still this run. When runId changes, the old
    // effect disposes after the new id is already set, and this check stops it from clearing the
    // new one.
    DisposableEffect(runId) {
        onDispose {
            if (controller.activeWorkflowRunId == runId) {
                controller.setActiveWorkflowRun(null)
            }
        }
    }
    val conversationId = runState.conversationId
    // Keyed on progress, so the stored snapshot is reloaded from the store each time the run
    // advances, not only when the conversation id changes.
    val storedConversation = remember(conversationId, runState.progress) { runState.conversationId?.let { ConversationStore.load(it) } }
    // A bound run shows the controller's live conversation, and an unbound one shows the stored
    // snapshot. Null means the loading placeholder below.
    val conversation = if (continuationBound) controller.currentConversation else storedConversation
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { controller.setActiveWorkflowRun(null) }) { apisAiBackIcon() }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(workflow?.title ?: I18n.strings["workflowRun.title"], style = MaterialTheme.typography.titleLarge, color = textMain, fontWeight = FontWeight.Bold)
                Text(
                    statusText(runState.status),
                    style = MaterialTheme.typography.labelSmall,
                    color = when (runState.status) {
                        WorkflowRunStatus.RUNNING -> seafoam
                        WorkflowRunStatus.DONE -> statusSuccess
                        WorkflowRunStatus.ERROR -> MaterialTheme.colorScheme.error
                        else -> textMuted
                    }
                )
            }
            // The stop button is offered only while the run is running.
            if (runState.status == WorkflowRunStatus.RUNNING) {
                IconButton(onClick = { controller.cancelWorkflowRun(runId) }) { apisAiStopIcon() }
            }
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = { controller.openWorkflowRunAsConversation(runId) }) { apisAiOpenIcon() }
        }
        HorizontalDivider(color = borderPrompt)
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (conversation != null) {
                    // Null selects the total tab. This state lives inside the non-null branch, so
                    // it is lost whenever the conversation becomes null.
                    var selectedTab by remember { mutableStateOf<String?>(null) } // null = total
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        WorkflowTab(I18n.strings["workflowRun.tabTotal"], selectedTab == null) { selectedTab = null }
                        // Input and start nodes get no tab of their own.
                        workflow?.orderedNodes()?.filter { it.type != WorkflowNodeType.INPUT && it.type != WorkflowNodeType.START }?.forEach { node ->
                            WorkflowTab(node.title, selectedTab == node.id) { selectedTab = node.id }
                        }
                    }
                    // Tool messages are hidden in every tab, including the total one.
                    val messages = (
                        if (selectedTab == null) conversation.messages
                        else conversation.messages.filter { it.workflowNodeId == selectedTab }
                    ).filter { it.role != MessageRole.TOOL }
                    // Live rows appear only while the run is running, and only in the total tab or
                    // the tab of the node currently executing.
                    val showLiveThinking = runState.status == WorkflowRunStatus.RUNNING &&
                        runState.liveThinking.isNotBlank() &&
                        (selectedTab == null || selectedTab == runState.currentNodeId)
                    val liveAnswer = controller.liveMessage
                    // The live answer comes from the controller, so it is shown only for a bound
                    // continuation that is generating.
                    val liveAnswerVisible = continuationBound && controller.isGenerating &&
                        (selectedTab == null || selectedTab == runState.currentNodeId)
                    val liveAnswerHasContent = liveAnswer != null &&
                        (
                            liveAnswer.content.isNotBlank() ||
                                liveAnswer.thinking.isNotBlank() ||
                                liveAnswer.toolCalls.isNotEmpty()
                            )
                    // Compressione di contesto in sospeso: l'indicatore compare dopo 1 secondo,
                    // solo se la risposta live della continuazione è visibile e ha contenuto.
                    var showCompressing by remember { mutableStateOf(false) }
                    val compressionPending = controller.compressionPending
                    // Keyed on the flag, so if compression ends within 1 second this effect is
                    // cancelled and the indicator never appears.
                    LaunchedEffect(compressionPending) {
                        if (controller.compressionPending) {
                            delay(1_000)
                            showCompressing = true
                        } else {
                            showCompressing = false
                        }
                    }
                    val showCompressionIndicator = showCompressing && liveAnswerVisible && liveAnswerHasContent
                    // Live status appears only when there is no live thinking, so at most one of
                    // the two rows is shown.
                    val showLiveStatus = runState.status == WorkflowRunStatus.RUNNING &&
                        runState.liveStatus.isNotBlank() &&
                        runState.liveThinking.isBlank() &&
                        (selectedTab == null || selectedTab == runState.currentNodeId)
                    // Durante una continuazione in corso torna alla scheda totale.
                    LaunchedEffect(continuationBound, controller.isGenerating) {
                        if (continuationBound && controller.isGenerating) {
                            selectedTab = null
                        }
                    }
                    val listState = rememberLazyListState()
                    val workflowScrollScope = rememberCoroutineScope()
                    // This must count exactly the items emitted in the LazyColumn below. For
                    // example, 5 messages, live thinking and a live answer give 7.
                    val workflowItemCount = messages.size +
                        (if (showLiveThinking) 1 else 0) +
                        (if (showLiveStatus) 1 else 0) +
                        (if (liveAnswerVisible && liveAnswer != null) 1 else 0) +
                        (if (showCompressionIndicator) 1 else 0)
                    // The third value grows as progress advances or any streamed text gets longer,
                    // so it changes even while the item count stays the same.
                    val workflowAutoFollow = rememberChatAutoFollow(
                        listState,
                        workflowItemCount,
                        runState.progress + runState.liveThinking.length + runState.liveStatus.length + (liveAnswer?.content?.length ?: 0) + (liveAnswer?.thinking?.length ?: 0),
                        runState.conversationId to selectedTab
                    )
                    // The button appears only when there are items and auto-follow is off.
                    val workflowShowScrollToBottom = workflowItemCount > 0 && !workflowAutoFollow
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp)) {
                            items(messages) { chatMessageItem(it) }
                            if (showLiveThinking) item { liveThinkingItem(runState) }
                            if (showLiveStatus) item { liveStatusItem(runState) }
                            if (liveAnswerVisible && liveAnswer != null) item { liveAnswerItem(liveAnswer) }
                            if (showCompressionIndicator) item { compressionItem() }
                        }
                        if (workflowShowScrollToBottom) {
                            ScrollToBottomFab(
                                onClick = {
                                    workflowScrollScope.launch {
                                        // For an empty list this scrolls to index 0 instead of -1.
                                        listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                                    }
                                },
                                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp)
                            )
                        }
                    }
                    // Continuation controls appear only for a bound run. A run with a conversation
                    // that is not bound gets a hint instead, and a run without one gets nothing.
                    if (continuationBound) {
                        controller.error?.let { error ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f)
                            ) {
                                Text(error, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                            }
                        }
                        controller.statusText?.let { status ->
                            Text(
                                status,
                                Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                                color = textMuted,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Text(
                            I18n.strings["workflowRun.continueHint"],
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // A pending question replaces the text input. Its interrupt action is
                        // passed only while generating, and null otherwise.
                        controller.questionRequest?.let { request ->
                            QuestionUI(
                                request,
                                { answers -> controller.answerQuestion(answers) },
                                { request.currentPage = request.currentPage + 1 },
                                { answers -> controller.skipQuestion(answers) },
                                if (controller.isGenerating) {
                                    { controller.interrupt() }
                                } else {
                                    null
                                }
                            )
                        } ?: ChatInput(controller, "workflowRun.inputPlaceholder")
                    } else if (runState.conversationId != null) {
                        Text(
                            I18n.strings["workflowRun.inputNotYet"],
                            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = textMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Conversation wird geladen\u2026", color = textMuted)
                    }
                }
            }
            if (workflow != null) {
                WorkflowRunStatusPanel(workflow, runState, Modifier.width(280.dp).fillMaxHeight())
            }
        }
    }
}
