/*
 * Shows the Workflows screen and picks its content from controller state: a known active run, else
 * an active workflow's editor, else the list of workflows followed by the run history. In the list
 * branch, two MutableStates created by the screen are passed both to the list items and to the
 * start and duplicate dialogs. A dialog draws only while its state holds a workflow, and clears
 * that state before calling the controller. The file also holds the row composables for workflows
 * and runs, the status labels, and a retry action that restarts a run's workflow with the input
 * the run was given.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.MessageRole
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.isFinished
import io.apis.ai.storage.ConversationStore

/**
 * The Workflows screen. Its place follows the controller: the active run ([ChatController.activeWorkflowRunId])
 * shows [WorkflowRunScreen], else the active workflow ([ChatController.activeWorkflowId]) its editor, else the
 * list of workflows with the run history.
 */
@Composable
fun WorkflowScreen(controller: ChatController, onOpenChat: (String) -> Unit = {}) {
    val runId = controller.activeWorkflowRunId
    // A run id that no longer resolves to a run falls through to the editor or the list, rather
    // than showing an empty run screen.
    if (runId != null && controller.workflowRuns[runId] != null) {
        WorkflowRunScreen(controller, onOpenChat)
        return
    }
    // The editor opens only when the active id names a workflow that is still in the controller's
    // list.
    val active = controller.workflows.firstOrNull { it.id == controller.activeWorkflowId }
    if (active != null) {
        WorkflowEditor(controller, active)
        return
    }
    // These states exist only in the list branch and start as null, so no dialog is showing.
    val pendingStart = remember { mutableStateOf<Workflow?>(null) }
    val duplicateTarget = remember { mutableStateOf<Workflow?>(null) }
    val workflows = controller.workflows
    // Runs are ordered with SidebarRunsByStartDesc.
    val runs = controller.workflowRuns.values.sortedWith(SidebarRunsByStartDesc)
    // The item content for workflows receives both dialog states.
    val listItem = WorkflowListItemContent(workflows, controller, duplicateTarget, pendingStart)
    val runItem = WorkflowRunItems(runs, controller)
    // A new or duplicated workflow comes first in the list; the list shows it rather than keeping
    // the row that was first before.
    val listState = rememberLazyListState()
    // Keyed on the first workflow's id, so the effect runs again only when a different workflow
    // reaches the top; deleting or editing rows further down does not scroll the list.
    LaunchedEffect(workflows.firstOrNull()?.id) { listState.scrollToItem(0) }
    Column(Modifier.fillMaxSize().testTag("workflowScreen")) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                I18n.strings["workflows.title"],
                Modifier.weight(1f),
                color = textMain,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = { controller.newWorkflow() }, Modifier.testTag("newWorkflowButton")) {
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = seafoam)
                Spacer(Modifier.width(6.dp))
                Text(I18n.strings["workflows.new"], color = textMain)
            }
        }
        LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            if (workflows.isEmpty()) {
                item { Text(I18n.strings["workflows.empty"], color = textMuted, style = MaterialTheme.typography.bodyMedium) }
            }
            // Rows are keyed by workflow id, so a row keeps its item state when the list is
            // reordered.
            items(
                workflows.size,
                key = ItemKeyAt({ it.id }, workflows),
                contentType = ItemContentTypeAt(NullContentType, workflows),
            ) { i -> listItem(this, i) }
            // The history header appears only when there is at least one run.
            if (runs.isNotEmpty()) {
                item {
                    Text(
                        I18n.strings["workflows.runHistory"],
                        Modifier.padding(top = 16.dp, bottom = 8.dp),
                        color = textMain,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // Run rows are keyed by runId.
            items(
                runs.size,
                key = IndexedItemKey(runs) { (it as WorkflowRunState).runId },
                contentType = IndexedContentType(runs, NullContentType),
            ) { i -> runItem(this, i) }
        }
    }
    // Both dialogs sit outside the list and draw nothing until their state is set.
    WorkflowStartDialog(controller, pendingStart)
    WorkflowDuplicateDialog(controller, duplicateTarget)
}

/** A workflow in the list: a click opens its editor; start, duplicate and delete beside it. */
@Composable
fun WorkflowListItem(
    workflow: Workflow,
    isRunning: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
    onDuplicate: () -> Unit,
    onStart: () -> Unit,
) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).testTag("workflowItem-${workflow.id}"),
        shape = MaterialTheme.shapes.medium,
        color = bgSurface,
        border = BorderStroke(1.dp, borderPrompt),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(workflow.title, color = textMain, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val details = buildList {
                    add(I18n.strings.format("workflows.nodeCount", workflow.nodes.size))
                    workflow.lastRunAt?.let { add(I18n.strings.format("workflows.lastRun", formatRunTimestamp(it))) }
                    if (workflow.description.isNotBlank()) add(workflow.description)
                }
                Text(details.joinToString(" · "), color = textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            val schedule = workflow.schedule
            // The schedule icon appears only for an enabled schedule with a non-blank expression.
            if (schedule != null && schedule.enabled && schedule.cronExpression.isNotBlank()) {
                Icon(Icons.Filled.Schedule, I18n.strings["workflowEditor.schedule"], Modifier.size(16.dp), tint = seafoam)
                Spacer(Modifier.width(8.dp))
            }
            // While the workflow is running, a spinner takes the place of the start button and
            // delete is hidden; duplicate stays available.
            if (isRunning) {
                CircularProgressIndicator(Modifier.size(16.dp), color = seafoam, strokeWidth = 2.dp)
            } else {
                ListAction(Icons.Filled.PlayArrow, I18n.strings["workflows.start"], "start", onStart, seafoam)
            }
            ListAction(Icons.Filled.ContentCopy, I18n.strings["workflows.duplicate"], "duplicate", onDuplicate)
            if (!isRunning) ListAction(Icons.Filled.Delete, I18n.strings["sidebar.delete"], "delete", onDelete)
        }
    }
}

/** A run in the history: workflow, status, start time; open shows the run, retry starts it again. */
@Composable
fun WorkflowRunHistoryItem(title: String, run: WorkflowRunState, onOpen: () -> Unit, onRetry: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).testTag("runItem-${run.runId}"),
        shape = MaterialTheme.shapes.medium,
        color = bgSurface,
        border = BorderStroke(1.dp, borderPrompt),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = textMain, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val status = runStatusLabel(run.status)
                // An error message, when there is one, is appended after the status, and an ERROR
                // run shows the whole line in the error colour.
                val error = run.errorMessage?.let { " · $it" } ?: ""
                Text(
                    "${formatRunTimestamp(run.startedAt)} · $status$error",
                    color = if (run.status == WorkflowRunStatus.ERROR) MaterialTheme.colorScheme.error else textMuted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            ListAction(Icons.AutoMirrored.Filled.OpenInNew, I18n.strings["workflows.openRun"], "open", onOpen)
            // Retry is offered only for finished runs.
            if (run.status.isFinished) ListAction(Icons.Filled.Refresh, I18n.strings["workflows.retry"], "retry", onRetry)
        }
    }
}

/**
 * The when covers every WorkflowRunStatus without an else, so adding a status fails to compile
 * until it gets a string key here.
 */
internal fun runStatusLabel(status: WorkflowRunStatus): String = I18n.strings[
    when (status) {
        WorkflowRunStatus.PENDING -> "workflowRun.statusPending"
        WorkflowRunStatus.RUNNING -> "workflowRun.statusRunning"
        WorkflowRunStatus.DONE -> "workflowRun.statusDone"
        WorkflowRunStatus.ERROR -> "workflowRun.statusError"
        WorkflowRunStatus.CANCELLED -> "workflowRun.statusCancelled"
    },
]

@Composable
private fun ListAction(icon: ImageVector, description: String, tag: String, onClick: () -> Unit, tint: androidx.compose.ui.graphics.Color = textMuted) {
    IconButton(onClick = onClick, Modifier.size(32.dp).testTag(tag)) {
        Icon(icon, description, Modifier.size(18.dp), tint = tint)
    }
}

/** Starts the run's workflow again with the input the run had: the first user message of its chat. */
internal class WorkflowRunRetry(
    private val controller: ChatController,
    private val run: WorkflowRunState,
) : () -> Unit {
    /**
     * The input is the first USER message of the run's stored conversation; a run with no
     * conversation id, a conversation that does not load, or one without a user message restarts
     * with "".
     */
    override fun invoke() {
        val input = run.conversationId?.let { ConversationStore.load(it) }?.messages
            ?.firstOrNull { it.role == MessageRole.USER }?.content ?: ""
        controller.startWorkflow(run.workflowId, input)
    }
}

/**
 * Asks for the value of the workflow's INPUT node and starts it; shown while [pendingStart] holds a
 * workflow. The INPUT node's prompt serves as the field's hint.
 */
@Composable
internal fun WorkflowStartDialog(controller: ChatController, pendingStart: MutableState<Workflow?>) {
    // While pendingStart is null the dialog is not drawn at all.
    val workflow = pendingStart.value ?: return
    // Without an INPUT node, the field falls back to a generic label and shows no hint.
    val inputNode = workflow.nodes.firstOrNull { it.type == WorkflowNodeType.INPUT }
    // Remembered per workflow id, so a dialog opened for another workflow starts with an empty
    // field.
    var text by remember(workflow.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { pendingStart.value = null },
        title = { Text(I18n.strings.format("workflows.startTitle", workflow.title)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(inputNode?.title ?: I18n.strings["workflows.input"]) },
                placeholder = inputNode?.prompt?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).testTag("startInput"),
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    pendingStart.value = null
                    controller.startWorkflow(workflow.id, text)
                },
                modifier = Modifier.testTag("startConfirm"),
            ) { Text(I18n.strings["workflows.start"]) }
        },
        dismissButton = { TextButton(onClick = { pendingStart.value = null }) { Text(I18n.strings["common.cancel"]) } },
        containerColor = bgSurface,
    )
}

/** Asks for the title of the copy of [target]'s workflow and duplicates it. */
@Composable
internal fun WorkflowDuplicateDialog(controller: ChatController, target: MutableState<Workflow?>) {
    // While target is null the dialog is not drawn.
    val workflow = target.value ?: return
    // The field starts with the copy-title string formatted with the original title, and is kept
    // per workflow id.
    var title by remember(workflow.id) { mutableStateOf(I18n.strings.format("workflows.copyTitle", workflow.title)) }
    AlertDialog(
        onDismissRequest = { target.value = null },
        title = { Text(I18n.strings["workflows.duplicate"]) },
        text = {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                singleLine = true,
                label = { Text(I18n.strings["workflowEditor.title"]) },
                modifier = Modifier.fillMaxWidth().testTag("duplicateTitle"),
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    target.value = null
                    controller.duplicateWorkflow(workflow.id, title)
                },
                modifier = Modifier.testTag("duplicateConfirm"),
            ) { Text(I18n.strings["workflows.duplicate"]) }
        },
        dismissButton = { TextButton(onClick = { target.value = null }) { Text(I18n.strings["common.cancel"]) } },
        containerColor = bgSurface,
    )
}
