/*
 * Shows one workflow run taken from ChatController. It reads the active run id and that run's
 * WorkflowRunState, and draws a header, a tab strip that filters the run's conversation by
 * workflow node, and a lazy message list with live items. A side panel lists every step, and
 * sub-workflows are expanded from WorkflowStore. When the run's conversation is also the
 * controller's current conversation, the screen uses the controller's in-memory conversation and
 * shows the error banner and the question UI or chat input. Otherwise it reloads a snapshot from
 * ConversationStore each time the run's progress changes. Effects enter continuation when the run
 * allows it, and on disposal they call stopWorkflow and clear the active run.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.engine.LiveMessageState
import io.apis.ai.engine.QuestionAnswer
import io.apis.ai.i18n.I18n
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeState
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.composeStepKey
import io.apis.ai.model.orderedNodes
import io.apis.ai.model.stepKeyAncestors
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.ui.components.CompressionProgressBubble
import io.apis.ai.ui.components.LiveMessageView
import io.apis.ai.ui.components.LiveThinking
import io.apis.ai.ui.components.MessageBubble
import io.apis.ai.ui.components.QuestionUI
import io.apis.ai.ui.components.ScrollToBottomFab
import io.apis.ai.ui.components.rememberChatAutoFollow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


// Shows the active workflow run: header, node tabs, message list and continuation controls.
@Composable
fun WorkflowRunScreen(controller: ChatController, onOpenChat: (String) -> Unit = {}) {
    // The two elvis returns make the screen emit nothing when no run is active or the active id
    // has no entry in workflowRuns.
    val runId = controller.activeWorkflowRunId ?: return
    val runState = controller.workflowRuns[runId] ?: return
    // May be null when no loaded workflow has the run's workflowId. The header then falls back to
    // the translated title, and the step panel is left out.
    val workflow = controller.workflows.firstOrNull { it.id == runState.workflowId }
    val continuable = controller.canContinueWorkflowRun(runId)
    // This is true only when the run has a conversation and that same id is the controller's
    // current one. For example, run "c1" with current "c1" gives true, while current "c2" or a run
    // without a conversation gives false. It gates the live answer, the error banner and the input
    // area.
    val continuationBound = runState.conversationId != null &&
        controller.currentConversationId == runState.conversationId
    // Keyed on continuable as well as runId, so the effect runs again when continuability turns
    // true. When it is false, nothing is called here.
    LaunchedEffect(runId, continuable) {
        if (continuable) controller.enterWorkflowRunContinuation(runId)
    }
    // Leaving the screen releases the run's continuation binding again.
    DisposableEffect(runId) { workflowRunDisposable(controller, runId) }
    // The active run is cleared only if it still points at this run, so a different run activated
    // in the meantime is not reset when this one leaves composition.
    DisposableEffect(runId) {
        onDispose {
            if (controller.activeWorkflowRunId == runId) {
                controller.setActiveWorkflowRun(null)
            }
        }
    }
    val conversationId = runState.conversationId
    // Keying on runState.progress makes each progress step reload the stored conversation. With
    // only the id as key, the unbound view would keep the first snapshot it loaded.
    val storedConversation = remember(conversationId, runState.progress) { runState.conversationId?.let { ConversationStore.load(it) } }
    // The bound view reads the controller's live conversation so streamed edits appear at once. A
    // null result here shows the loading placeholder instead of the list.
    val conversation = if (continuationBound) controller.currentConversation else storedConversation
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing the active run makes the next recomposition take the first early return.
            // Both DisposableEffects then leave composition and their onDispose blocks run.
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
            // The stop button exists only while the run is RUNNING.
            if (runState.status == WorkflowRunStatus.RUNNING) {
                IconButton(onClick = { controller.cancelWorkflowRun(runId) }) { apisAiStopIcon() }
            }
            Spacer(Modifier.width(8.dp))
            // The controller call always happens. The tab and onOpenChat are used only when the
            // run has a conversation id, and the tab title is empty when no conversation is
            // loaded.
            IconButton(onClick = {
                controller.openWorkflowRunAsConversation(runId)
                conversationId?.let { controller.openConversationTab(it, conversation?.title.orEmpty()); onOpenChat(it) }
            }) { apisAiOpenIcon() }
        }
        HorizontalDivider(color = borderPrompt)
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (conversation != null) {
                    // The state is kept as a MutableState so that selectWorkflowTab can write it.
                    // Null selects the total tab, and any other value is a node id. It is
                    // remembered inside the conversation branch, so it resets to total if the
                    // conversation becomes null for a while.
                    val selectedTabState = remember { mutableStateOf<String?>(null) }
                    var selectedTab by selectedTabState // null = total
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        WorkflowTab(I18n.strings["workflowRun.tabTotal"], selectedTab == null) { selectedTab = null }
                        // INPUT and START nodes get no tab. The tabs follow orderedNodes order,
                        // and without a workflow only the total tab is shown.
                        workflow?.orderedNodes()?.filter { it.type != WorkflowNodeType.INPUT && it.type != WorkflowNodeType.START }?.forEach { node ->
                            WorkflowTab(node.title, selectedTab == node.id) { selectWorkflowTab(node, selectedTabState) }
                        }
                    }
                    // The node tab keeps only messages whose workflowNodeId equals the tab id.
                    // Both views then drop TOOL messages.
                    val messages = (
                        if (selectedTab == null) conversation.messages
                        else conversation.messages.filter { it.workflowNodeId == selectedTab }
                    ).filter { it.role != MessageRole.TOOL }
                    // Live thinking needs a RUNNING run, non-blank text, and either the total tab
                    // or the tab of the node that is running now.
                    val showLiveThinking = runState.status == WorkflowRunStatus.RUNNING &&
                        runState.liveThinking.isNotBlank() &&
                        (selectedTab == null || selectedTab == runState.currentNodeId)
                    val liveAnswer = controller.liveMessage
                    // The live answer belongs to the bound continuation, so it also needs the
                    // controller to be generating, with the same tab rule as live thinking.
                    val liveAnswerVisible = continuationBound && controller.isGenerating &&
                        (selectedTab == null || selectedTab == runState.currentNodeId)
                    // An answer counts as having content once any of its text, its thinking or its
                    // tool calls is non-empty. A freshly started, empty answer keeps the
                    // compression indicator hidden.
                    val liveAnswerHasContent = liveAnswer != null &&
                        (
                            liveAnswer.content.isNotBlank() ||
                                liveAnswer.thinking.isNotBlank() ||
                                liveAnswer.toolCalls.isNotEmpty()
                            )
                    // Compressione di contesto in sospeso: l'indicatore compare dopo 1 secondo,
                    // solo se la risposta live della continuazione è visibile e ha contenuto.
                    val showCompressingState = remember { mutableStateOf(false) }
                    var showCompressing by showCompressingState
                    val compressionPending = controller.compressionPending
                    // The key is the pending flag. If it turns false within the one-second delay,
                    // the running effect is cancelled and a new one sets the flag false, so
                    // compressions shorter than a second never show the indicator.
                    LaunchedEffect(compressionPending) {
                        if (controller.compressionPending) {
                            delay(1_000)
                            showCompressing = true
                        } else {
                            showCompressing = false
                        }
                    }
                    val showCompressionIndicator = showCompressing && liveAnswerVisible && liveAnswerHasContent
                    // Live status requires blank live thinking, while live thinking requires
                    // non-blank text. At most one of the two items is shown.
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
                    // This must match the items that workflowMessages emits. For example, 5
                    // messages plus live thinking plus a live answer gives 7. Because thinking and
                    // status exclude each other, at most three extra items are added.
                    val workflowItemCount = messages.size +
                        (if (showLiveThinking) 1 else 0) +
                        (if (showLiveStatus) 1 else 0) +
                        (if (liveAnswerVisible && liveAnswer != null) 1 else 0) +
                        (if (showCompressionIndicator) 1 else 0)
                    // The third argument changes whenever progress or any streamed text grows. For
                    // example, progress 3 + thinking 40 + status 0 + content 120 + answer thinking
                    // 0 gives 163. The last argument pairs the conversation with the selected tab.
                    val workflowAutoFollow = rememberChatAutoFollow(
                        listState,
                        workflowItemCount,
                        runState.progress + runState.liveThinking.length + runState.liveStatus.length + (liveAnswer?.content?.length ?: 0) + (liveAnswer?.thinking?.length ?: 0),
                        runState.conversationId to selectedTab
                    )
                    // The scroll-to-bottom button appears only for a non-empty list while
                    // auto-follow reports false.
                    val workflowShowScrollToBottom = workflowItemCount > 0 && !workflowAutoFollow
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp)) {
                            workflowMessages(
                                messages, showLiveThinking, showLiveStatus, liveAnswerVisible, liveAnswer,
                                showCompressionIndicator, runState, showCompressingState,
                            )
                        }
                        if (workflowShowScrollToBottom) {
                            ScrollToBottomFab(
                                onClick = {
                                    workflowScrollScope.launch {
                                        // It targets the last laid-out item. coerceAtLeast(0)
                                        // turns the −1 of an empty list into 0.
                                        listState.animateScrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                                    }
                                },
                                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp)
                            )
                        }
                    }
                    // Error, status, hint and input belong only to the bound continuation. An
                    // unbound run with a conversation shows a "not yet" hint instead.
                    if (continuationBound) {
                        controller.error?.let { error ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f)
                            ) {
                                ErrorBanner(error, controller)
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
                        // let returns QuestionUI's Unit, which is not null, so ChatInput is shown
                        // only when there is no question request. The next-page callback
                        // increments currentPage on the request itself. The interrupt callback is
                        // passed only while generating and is null otherwise.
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
                    // Reached whenever neither the controller nor the store supplies a
                    // conversation, including runs that have no conversation id.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Conversation wird geladen\u2026", color = textMuted)
                    }
                }
            }
            if (workflow != null) {
                // The step panel has a fixed width of 280dp and fills the height next to the
                // message column.
                WorkflowRunStatusPanel(workflow, runState, Modifier.width(280.dp).fillMaxHeight())
            }
        }
    }
}

@Composable
private fun WorkflowTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected tab gets a translucent seafoam fill and border. Others are transparent with the
    // prompt border.
    val bg = if (selected) seafoam.copy(alpha = 0.15f) else Color.Transparent
    val border = if (selected) seafoam.copy(alpha = 0.5f) else borderPrompt
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = bg,
        border = BorderStroke(1.dp, border),
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        WorkflowTabLabel(label = label, selected = selected)
    }
}

@Composable
private fun WorkflowRunStatusPanel(
    workflow: Workflow,
    runState: WorkflowRunState,
    modifier: Modifier = Modifier
) {
    // Rebuilt only when the workflow id, updatedAt or the node and edge counts change. An edit
    // inside a referenced sub-workflow alone does not rebuild the list, because sub-workflows are
    // loaded only during the build.
    val entries = remember(workflow.id, workflow.updatedAt, workflow.nodes.size, workflow.edges.size) {
        buildRunStepEntries(workflow)
    }
    Surface(
        modifier = modifier,
        color = bgAside,
        border = BorderStroke(1.dp, borderPrompt)
    ) {
        WorkflowRunStatusContent(entries = entries, runState = runState)
    }
}

private fun buildRunStepEntries(workflow: Workflow): List<RunStepEntry> {
    val result = ArrayList<RunStepEntry>()
    // The visited set is seeded with the root's own id, so a sub-workflow node pointing back at
    // the root is listed but not expanded.
    val visited = mutableSetOf(workflow.id)

    // Top-level steps use the bare node id; nested ones join with "/", so parent "p" and node
    // "n" give "p/n". These keys are what resolveStepStatus looks up in nodeStates.
    // Top-level entries have an empty parent key and depth 0, in orderedNodes order.
    workflow.orderedNodes().forEach { buildRunStepEntriesAppend(result, visited, it, "", 0) }
    return result
}

private fun resolveStepStatus(
    nodeStates: Map<String, WorkflowNodeState>,
    key: String
): WorkflowRunStatus {
    // An exact state for the composed key wins over any ancestor.
    nodeStates[key]?.let { return it.status }
    // Fall back to the state of the nearest ancestor step that has one.
    for (ancestor in stepKeyAncestors(key)) {
        nodeStates[ancestor]?.let { return it.status }
    }
    // PENDING is the result when neither the key nor any ancestor has a recorded state.
    return WorkflowRunStatus.PENDING
}

@Composable
private fun WorkflowStepStatusItem(node: WorkflowNode, status: WorkflowRunStatus, isCurrent: Boolean, depth: Int = 0) {
    // PENDING and CANCELLED both get the unchecked circle, muted tint and a transparent
    // background.
    val (icon, iconColor, bgColor) = when (status) {
        WorkflowRunStatus.RUNNING -> Triple(Icons.Filled.Refresh, seafoam, seafoam.copy(alpha = 0.15f))
        WorkflowRunStatus.DONE -> Triple(Icons.Filled.CheckCircle, statusSuccess, statusSuccess.copy(alpha = 0.12f))
        WorkflowRunStatus.ERROR -> Triple(Icons.Filled.Close, MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.error.copy(alpha = 0.1f))
        else -> Triple(Icons.Filled.RadioButtonUnchecked, textMuted, Color.Transparent)
    }
    // Highlights the step that the run marks as current, using the same seafoam border as a
    // selected tab.
    val borderColor = if (isCurrent) seafoam.copy(alpha = 0.5f) else borderPrompt
    // Nested steps are indented 14dp per level, so depth 2 starts 28dp in.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = bgColor,
        border = BorderStroke(1.dp, borderColor),
        modifier = Modifier.fillMaxWidth().padding(start = (depth * 14).dp)
    ) {
        workflowStepStatusItemContent(status = status, icon = icon, tint = iconColor, node = node, depth = depth)
    }
}

/**
 * The when covers all five statuses without an else, so a new WorkflowRunStatus value causes a
 * compile error until it is mapped.
 */
private fun statusText(status: WorkflowRunStatus): String = when (status) {
    WorkflowRunStatus.RUNNING -> I18n.strings["workflowRun.statusRunning"]
    WorkflowRunStatus.DONE -> I18n.strings["workflowRun.statusDone"]
    WorkflowRunStatus.ERROR -> I18n.strings["workflowRun.statusError"]
    WorkflowRunStatus.PENDING -> I18n.strings["workflowRun.statusPending"]
    WorkflowRunStatus.CANCELLED -> I18n.strings["workflowRun.statusCancelled"]
}

/**
 * Used for each step's label in the status panel and draws on the same translation keys as the
 * header status.
 */
private fun statusLabel(status: WorkflowRunStatus): String = when (status) {
    WorkflowRunStatus.RUNNING -> I18n.strings["workflowRun.statusRunning"]
    WorkflowRunStatus.DONE -> I18n.strings["workflowRun.statusDone"]
    WorkflowRunStatus.ERROR -> I18n.strings["workflowRun.statusError"]
    WorkflowRunStatus.PENDING -> I18n.strings["workflowRun.statusPending"]
    WorkflowRunStatus.CANCELLED -> I18n.strings["workflowRun.statusCancelled"]
}

// Helpers for the workflow run view: the submit callbacks, the state accessors for
// the selected tab and the compressing flag, the tab label, the error text, and the
// step list inside the status panel.
private fun ChatController.submitQuestionAnswersLocal(answers: List<QuestionAnswer>) = submitQuestionAnswers(answers)

// ─── Tab helpers ─────────────────────────────────────────────────────────────

@Composable
private fun WorkflowTabLabel(label: String, selected: Boolean) {
    // Labels stay on one line and are cut with an ellipsis, so long node titles do not grow the
    // tab strip vertically.
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
        color = if (selected) seafoam else textMuted,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

@Composable
private fun WorkflowRunStatusContent(
    entries: List<RunStepEntry>,
    runState: WorkflowRunState
) {
    // verticalScroll lets long step lists scroll inside the fixed-width panel.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Schritte",
            style = MaterialTheme.typography.titleSmall,
            color = textMain,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(12.dp))

        // isCurrent holds only at depth 0, because currentNodeId is compared with a bare node id.
        // A nested entry that reuses a top-level id is therefore not highlighted.
        entries.forEach { entry ->
            WorkflowStepStatusItem(
                node = entry.node,
                status = resolveStepStatus(runState.nodeStates, entry.key),
                isCurrent = entry.depth == 0 && runState.currentNodeId == entry.node.id,
                depth = entry.depth
            )
            Spacer(modifier = Modifier.height(6.dp))
        }

        // The run's error message is shown under the step list, separate from the controller error
        // in the message column.
        runState.errorMessage?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = error,
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

// ─── State-Accessors ──────────────────────────────────────────────────────────

private fun readSelectedTab(state: MutableState<String?>): String? = state.value

/**
 * Writing the value triggers recomposition of every reader of the selected tab.
 */
private fun writeSelectedTab(state: MutableState<String?>, key: String?) {
    state.value = key
}

/**
 * Read when LiveAnswerItem composes, so the flag follows the delayed compression effect.
 */
private fun readShowCompressing(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowCompressing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun ChatController.submitQuestionAnswersForWorkflowRun(answers: List<QuestionAnswer>) {
    submitQuestionAnswers(answers)
}

/**
 * Adds [node] and, for sub-workflow nodes, the nodes of the referenced workflow one level deeper.
 * [visited] keeps each sub-workflow from being expanded more than once.
 */
private fun buildRunStepEntriesAppend(
    result: MutableList<RunStepEntry>,
    visited: MutableSet<String>,
    node: WorkflowNode,
    parentKey: String,
    depth: Int
) {
    // With the empty parent key used at top level, the key is the node id alone.
    val key = composeStepKey(parentKey, node.id)
    // The entry is added before its children, giving a depth-first list where each sub-workflow
    // node directly precedes its nested steps.
    result.add(RunStepEntry(node, key, depth))
    if (node.type == WorkflowNodeType.SUBWORKFLOW) {
        // A null or blank sub-workflow id leaves the node without children.
        val childId = node.subWorkflowId?.takeIf { it.isNotBlank() } ?: return
        // visited is shared across the whole build. A sub-workflow referenced twice is expanded
        // only at its first occurrence, and reference cycles stop.
        if (childId in visited) return
        // A workflow that cannot be loaded is not marked visited, so a later reference to the same
        // id tries the load again.
        val child = WorkflowStore.load(childId) ?: return
        // The id is marked before recursing, so a child that refers to itself stops after one
        // level.
        visited.add(childId)
        child.orderedNodes().forEach { childNode ->
            buildRunStepEntriesAppend(result, visited, childNode, key, depth + 1)
        }
    }
}

@Composable
private fun workflowStepStatusItemContent(
    status: WorkflowRunStatus,
    icon: ImageVector,
    tint: Color,
    node: WorkflowNode,
    depth: Int
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A running step shows a 16dp spinner in place of the passed icon. All other statuses draw
        // the icon with its tint.
        if (status == WorkflowRunStatus.RUNNING) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = seafoam,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Nested step titles use the muted colour to set them apart from top-level steps.
            Text(
                text = node.title,
                color = if (depth > 0) textMuted else textMain,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = statusLabel(status),
                color = tint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Releases this run's continuation binding whenever the effect leaves composition (leaving the
 * screen or changing the effect's keys); the run itself goes on.
 */
private fun DisposableEffectScope.workflowRunDisposable(
    controller: ChatController,
    runId: String,
): DisposableEffectResult = onDispose { controller.stopWorkflow(runId) }

// Selects the tab belonging to the given workflow node.
private fun selectWorkflowTab(node: WorkflowNode, selectedTabDelegate: MutableState<String?>) {
    // It stores the node id, which the message filter compares with each message's workflowNodeId.
    writeSelectedTab(selectedTabDelegate, node.id)
}

private fun messageKey(index: Int, message: StoredMessage): String {
    // The message id is the lazy key, and LazyColumn requires keys to be unique, so two messages
    // with the same id in the visible list would fail.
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
    // Messages come first, then the live items in a fixed order with constant keys, so each keeps
    // its identity across recompositions.
    itemsIndexed(visibleMessages, key = { index, message -> messageKey(index, message) }) { _, message ->
        MessageItem(message)
    }
    if (showLiveThinking) item(key = "live-thinking") { LiveThinkingItem(runState) }
    if (showLiveStatus) item(key = "live-status") { LiveStatusItem(runState) }
    // The live answer receives the compressing state so that LiveMessageView can read the delayed
    // flag.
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
    // The flag is read here inside the item, so a change recomposes this item.
    LiveMessageView(liveAnswer, readShowCompressing(showCompressingDelegate))
    Spacer(Modifier.size(14.dp))
}

@Composable
private fun ErrorBanner(error: String, controller: ChatController) {
    Row(
        modifier = Modifier.padding(start = 10.dp, top = 4.dp, end = 2.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        // remember(controller) keeps one callback instance per controller across recompositions.
        IconButton(onClick = remember(controller) { controller::dismissError }, modifier = Modifier.size(24.dp)) {
            ErrorIcon()
        }
    }
}

// The chat screen's compression item: the progress bubble and the 14dp gap below it.
@Composable
private fun LazyItemScope.CompressionPending() {
    ComposableSingletonsChatScreen.compressionItem(this)
}

@Composable
private fun apisAiBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = I18n.strings["common.back"], tint = textMain)
}

@Composable
private fun apisAiStopIcon() {
    // The stop icon is tinted with the error colour to mark cancelling the run.
    Icon(Icons.Filled.Stop, contentDescription = I18n.strings["workflowRun.stop"], tint = MaterialTheme.colorScheme.error)
}

@Composable
private fun apisAiOpenIcon() {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = I18n.strings["workflowRun.openAsChat"], tint = textMuted)
}

@Composable
private fun ErrorIcon() {
    Icon(Icons.Filled.Close, contentDescription = I18n.strings["common.close"], modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
}
