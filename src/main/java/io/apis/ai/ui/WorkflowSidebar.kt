/*
 * Builds the Workflows tab of the sidebar and the row composables it draws. WorkflowSidebarList
 * reads the controller's workflows, runs and workflow conversations on every composition. It keeps
 * only the unfinished runs and hides from the history each chat that belongs to one of those runs.
 * It then lays the three groups into one LazyColumn with id-based keys. WorkflowSidebarItem and
 * WorkflowRunSidebarItem both draw through SidebarRow, which owns the hover state and passes it to
 * an actions slot where SidebarRowAction places tagged icon buttons.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.isFinished
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * java.time formatters are immutable and thread-safe, so this one shared instance serves every
 * call: day, month, two-digit year and a 24-hour clock, with no seconds, in the system time zone.
 */
private val runTimestampFormat = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm")

/** Start time of a run (or last change of a workflow chat) as shown in the sidebar. */
internal fun formatRunTimestamp(epochMillis: Long): String =
    runTimestampFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

/**
 * The Workflows tab of the sidebar: "new workflow", the workflows, the runs still going (newest
 * first) and the workflow chats of all other runs. [onOpenTab] selects an opened tab by its id.
 */
@Composable
internal fun WorkflowSidebarList(controller: ChatController, onOpenTab: (String) -> Unit, onOpenWorkflow: () -> Unit = {}) {
    // remember keeps this state across recompositions. The same state object goes to every
    // workflow row and to WorkflowDuplicateDialog at the end, so a row and the dialog see the same
    // target.
    val duplicateTarget = remember { mutableStateOf<Workflow?>(null) }
    // Clicking the button only calls controller.newWorkflow(); the list below changes when the
    // controller's workflows do.
    SidebarNewButton(I18n.strings["workflows.new"], "newWorkflow") { controller.newWorkflow() }
    val workflows = controller.workflows
    // Runs that have not finished; finished runs are reached through their chat in the history.
    val runs = controller.workflowRuns.values.filter { !it.status.isFinished }.sortedWith(SidebarRunsByStartDesc)
    // mapNotNull drops runs that have no conversation id, and the set makes each membership test
    // below cheap. For example, if the unfinished runs have conversation ids a and b, the history
    // keeps every workflow conversation except a and b, so a running run's chat appears only once,
    // in the runs section.
    val runConversationIds = runs.mapNotNull { it.conversationId }.toSet()
    val history = controller.workflowConversations.filter { it.id !in runConversationIds }
        .sortedWith(SidebarConversationsByUpdateDesc)
    // The history row renderer is built once here, outside the LazyColumn, and called per index
    // below as historyItem(this, i). A click passes the item's conversationId to onOpenTab.
    val historyItem = SidebarWorkflowItem(history, controller, { onOpenTab(it.conversationId) }, I18n.strings)
    // One lazy list holds all three sections. Each section's keys come from the item's id (id,
    // runId, id), so a row keeps its remembered state when the sorting order moves it.
    LazyColumn(Modifier.fillMaxWidth()) {
        items(
            workflows.size,
            key = SidebarWorkflowKey({ it.id }, workflows),
            contentType = SidebarWorkflowContentType(SidebarWorkflowKeyDefault, workflows),
        ) { i -> SidebarWorkflowItem(workflows[i], controller, duplicateTarget, onOpenWorkflow) }
        // The heading is added only when there is at least one unfinished run, so an empty section
        // leaves no stray label.
        if (runs.isNotEmpty()) item { SidebarSectionLabel(I18n.strings["workflows.runs"]) }
        items(
            runs.size,
            key = SidebarRunKey({ it.runId }, runs),
            contentType = SidebarRunContentType(SidebarRunKeyDefault, runs),
        ) { i -> SidebarRunItem(runs[i], controller, onOpenTab) }
        // The same rule applies here: the history heading appears only when at least one
        // conversation survives the filter above.
        if (history.isNotEmpty()) item { SidebarSectionLabel(I18n.strings["sidebar.workflowHistory"]) }
        items(
            history.size,
            key = SidebarRunItemKey({ it.id }, history),
            contentType = SidebarItemContentTypeLookup(SidebarItemsDefault, history),
        ) { i -> historyItem(this, i) }
    }
    // The dialog sits after the LazyColumn, outside the list, and reads the duplicateTarget that
    // the workflow rows share.
    WorkflowDuplicateDialog(controller, duplicateTarget)
}

@Composable
private fun SidebarSectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 10.dp, bottom = 2.dp),
        color = textMuted,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** A workflow row: title, spinner while one of its runs runs, and on hover duplicate and delete. */
@Composable
fun WorkflowSidebarItem(
    workflow: Workflow,
    isActive: Boolean,
    isRunning: Boolean,
    onOpen: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // The test tag carries the workflow id. Actions show while the pointer hovers or while the row
    // is active, so the selected workflow keeps its buttons without the pointer.
    SidebarRow(workflow.title, null, isActive, isRunning, onOpen, Modifier.testTag("workflow-${workflow.id}")) { hovered ->
        if (hovered || isActive) {
            SidebarRowAction(Icons.Filled.ContentCopy, I18n.strings["workflows.duplicate"], "duplicate", onDuplicate)
            // A workflow with a running run cannot be deleted (the controller refuses it).
            if (!isRunning) SidebarRowAction(Icons.Filled.Delete, I18n.strings["sidebar.delete"], "delete", onDelete)
        }
    }
}

/**
 * A run row (also a row of a workflow chat): title and start time, spinner while it runs. A click
 * opens the run; on hover it offers its chat, and while it runs cancel, else delete where given.
 */
@Composable
fun WorkflowRunSidebarItem(
    title: String,
    startedText: String,
    isSelected: Boolean,
    isRunning: Boolean,
    onOpen: () -> Unit,
    onRunConversation: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    SidebarRow(title, startedText, isSelected, isRunning, onOpen, Modifier.testTag("workflowRun-$title")) { hovered ->
        if (hovered || isSelected) {
            // Each action appears only when its callback is given. Cancel and delete exclude each
            // other by isRunning: a running row with onCancel gets stop, a finished row with
            // onDelete gets delete, and a running row without onCancel gets neither.
            if (onRunConversation != null) {
                SidebarRowAction(Icons.AutoMirrored.Filled.OpenInNew, I18n.strings["workflows.openChat"], "openChat", onRunConversation)
            }
            if (isRunning && onCancel != null) {
                SidebarRowAction(Icons.Filled.Stop, I18n.strings["workflows.cancelRun"], "cancel", onCancel)
            } else if (!isRunning && onDelete != null) {
                SidebarRowAction(Icons.Filled.Delete, I18n.strings["sidebar.delete"], "delete", onDelete)
            }
        }
    }
}

@Composable
internal fun SidebarRow(
    title: String,
    meta: String?,
    isSelected: Boolean,
    isRunning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    actions: @Composable (hovered: Boolean) -> Unit,
) {
    // The interaction source is remembered so the hover flag survives recomposition. The
    // background picks selected first, then hovered, then the plain sidebar colour. Modifier order
    // matters: the outer padding comes before the background, leaving a gap around the pill.
    // hoverable and clickable come after the background, so the whole pill, including the inner
    // padding added last, reacts to the pointer.
    val m = SidebarItemMetrics
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = m.outerHorizontal, vertical = m.outerVertical)
            .background(if (isSelected) seafoamSoft else if (hovered) pillBgHover else bgSidebar, m.shape)
            .hoverable(interaction)
            .clickable(onClick = onClick)
            .padding(start = m.insetStart, end = m.insetEnd, top = m.insetVertical, bottom = m.insetVertical),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent bar follows the same colour order but uses seafoam when selected, so only a
        // selected row shows a coloured bar. On a hovered row, the bar blends into the hover
        // background.
        Box(Modifier.width(m.accentBarWidth).height(m.accentBarHeight).background(if (isSelected) seafoam else if (hovered) pillBgHover else bgSidebar))
        Spacer(Modifier.width(m.accentBarGap))
        // weight(1f) gives the text column all the remaining width, which pushes the spinner and
        // actions to the right edge. The title is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (isSelected) textMain else textSecondary,
                style = m.titleStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (meta != null) {
                // The meta line appears only for callers that pass one, and its width is capped at
                // metaMaxWidth.
                Text(meta, Modifier.widthIn(max = m.metaMaxWidth), color = textMuted, style = m.metaStyle, maxLines = 1)
            }
        }
        if (isRunning) {
            Spacer(Modifier.width(m.spinnerGap))
            // The stroke is a quarter of the spinner size; a 16 dp spinner would get a 4 dp
            // stroke.
            CircularProgressIndicator(Modifier.size(m.spinnerSize), color = seafoam, strokeWidth = m.spinnerSize / 4)
        }
        // The actions slot runs last with the current hover flag, so its buttons sit to the right
        // of the spinner.
        actions(hovered)
    }
}

@Composable
internal fun SidebarRowAction(icon: ImageVector, description: String, tag: String, onClick: () -> Unit) {
    val m = SidebarItemMetrics
    // The tag goes on the button so tests can find each action by its tag. The icon is drawn
    // smaller than the button's touch area.
    IconButton(onClick = onClick, Modifier.size(m.actionSize).testTag(tag)) {
        Icon(icon, description, Modifier.size(m.actionIconSize), tint = textMuted)
    }
}
