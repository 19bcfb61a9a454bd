/*
 * Edits one workflow through a local draft, so nothing reaches the controller until a save or a
 * run. The canvas, the node inspector and the settings panel each hand back a whole new node or
 * workflow, and the editor writes it into the draft. Before each comparison and save, the draft is
 * normalized through withScheduleDue, so the dirty mark and the stored copy agree on the
 * schedule's next run time. Validation errors worked out from the draft decide whether the run
 * button is enabled, and they are listed under the side panel. A run saves first when the draft is
 * dirty, then either starts the workflow directly or opens the start dialog.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.engine.nextRunAfter
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.validate

/**
 * The editor of one workflow: header (back, save, run), the palette of node types, the canvas and
 * beside it the inspector of the selected node, or the workflow's settings, schedule and metadata
 * while no node is selected. Changes stay in a draft until saved.
 */
@Composable
internal fun WorkflowEditor(controller: ChatController, workflow: Workflow) {
    // Keyed on the workflow's id: opening another workflow resets the draft to it, while a new
    // instance of the same workflow, such as the one a save produces, leaves the draft untouched.
    var draft by remember(workflow.id) { mutableStateOf(workflow) }
    // The selection is keyed the same way, so switching workflows clears it.
    var selectedNodeId by remember(workflow.id) { mutableStateOf<String?>(null) }
    // Holds the saved workflow whose INPUT value WorkflowStartDialog asks for; while it is null
    // the dialog draws nothing.
    val pendingStart = remember { mutableStateOf<Workflow?>(null) }
    // updatedAt changes with every save, so it is left out of the comparison; lastRunAt is the stored one,
    // which a run may have set while the draft was open.
    val dirty = draft.copy(lastRunAt = workflow.lastRunAt).withScheduleDue(workflow).copy(updatedAt = 0) != workflow.copy(updatedAt = 0)
    // Recomputed on every recomposition against the controller's current scripts and workflows, so
    // a node that names a deleted script or workflow shows an error here.
    val errors = draft.validate(
        scriptExists = { id -> controller.scripts.any { it.id == id } },
        workflowExists = { id -> controller.workflows.any { it.id == id } },
    ).errors

    // Stores the normalized copy and puts it back into the draft, so the draft carries the same
    // schedule times as what was stored; it returns that copy so the run button can start exactly
    // what was saved.
    fun save(): Workflow {
        val saved = draft.copy(lastRunAt = workflow.lastRunAt).withScheduleDue(workflow)
        controller.saveWorkflow(saved)
        draft = saved
        return saved
    }

    Column(Modifier.fillMaxSize().testTag("workflowEditor")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing the active workflow makes WorkflowScreen show the list, which drops this
            // editor and any unsaved draft with it.
            IconButton(onClick = { controller.setActiveWorkflow(null) }, Modifier.testTag("editorBack")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, I18n.strings["workflowEditor.back"], tint = textMuted)
            }
            // The trailing dot marks unsaved changes.
            Text(
                draft.title + if (dirty) " •" else "",
                Modifier.weight(1f),
                color = textMain,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = { save() }, enabled = dirty, modifier = Modifier.testTag("saveWorkflow")) {
                Icon(Icons.Filled.Save, null, Modifier.size(16.dp), tint = if (dirty) seafoam else textMuted)
                Spacer(Modifier.width(6.dp))
                Text(I18n.strings["workflowEditor.save"], color = if (dirty) textMain else textMuted)
            }
            // Saving first means the run uses what is on screen; a workflow with an INPUT node
            // goes through the dialog with the saved copy, and any other starts at once with an
            // empty input. The button is enabled only while validation finds no errors.
            TextButton(
                onClick = {
                    val saved = if (dirty) save() else draft
                    if (saved.nodes.any { it.type == WorkflowNodeType.INPUT }) pendingStart.value = saved
                    else controller.startWorkflow(saved.id, "")
                },
                enabled = errors.isEmpty(),
                modifier = Modifier.testTag("runWorkflow"),
            ) {
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp), tint = if (errors.isEmpty()) seafoam else textMuted)
                Spacer(Modifier.width(6.dp))
                Text(I18n.strings["workflows.start"], color = if (errors.isEmpty()) textMain else textMuted)
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(I18n.strings["workflowEditor.palette"], color = textMuted, style = MaterialTheme.typography.labelSmall)
            // One chip per node type, in enum order; a click hands the type to the controller
            // instead of changing the draft here.
            WorkflowNodeType.entries.forEach { type ->
                AssistChip(
                    onClick = { controller.requestNodeInsert(type) },
                    label = { Text(nodeTypeLabel(type)) },
                    colors = AssistChipDefaults.assistChipColors(labelColor = textMain),
                    modifier = Modifier.testTag("palette-${type.name}"),
                )
            }
        }
        HorizontalDivider(Modifier.padding(top = 6.dp), color = borderPrompt)
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // The canvas gets the draft and the selection and reports every edit as a whole
            // workflow that replaces the draft.
            WorkflowCanvas(
                controller,
                draft,
                selectedNodeId,
                onSelectNode = { selectedNodeId = it },
                onChange = { draft = it },
                modifier = Modifier.weight(1f),
            )
            Column(
                Modifier.width(340.dp).fillMaxHeight().background(bgAside)
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A selected id that is no longer in the draft, for example after the canvas
                // removed that node, falls back to the settings panel.
                val node = draft.nodes.firstOrNull { it.id == selectedNodeId }
                if (node != null) {
                    // A node edit replaces the node with the same id. Deleting removes the node
                    // and every edge that starts or ends at it, so no edge is left pointing at a
                    // missing node, and then clears the selection.
                    WorkflowNodeInspector(
                        controller,
                        draft,
                        node,
                        onChange = { changed -> draft = draft.copy(nodes = draft.nodes.map { if (it.id == changed.id) changed else it }) },
                        onWorkflowChange = { draft = it },
                        onDelete = {
                            draft = draft.copy(
                                nodes = draft.nodes.filterNot { it.id == node.id },
                                edges = draft.edges.filterNot { it.fromId == node.id || it.toId == node.id },
                            )
                            selectedNodeId = null
                        },
                    )
                } else {
                    // The panel is given the stored lastRunAt so its dates show a run that
                    // finished while the draft was open.
                    WorkflowSettingsPanel(controller, draft.copy(lastRunAt = workflow.lastRunAt)) { draft = it }
                }
                if (errors.isNotEmpty()) {
                    HorizontalDivider(color = borderPrompt)
                    errors.forEach {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
    // Sits outside the layout as a dialog and renders nothing while pendingStart is null.
    WorkflowStartDialog(controller, pendingStart)
}

/**
 * The draft as it is saved: a blank cron expression drops the schedule; a new or changed one gets its
 * next run time, which the scheduler waits for (0 while disabled or invalid). An unchanged one keeps
 * the stored next run, which the scheduler may have moved on while the draft was open.
 */
internal fun Workflow.withScheduleDue(stored: Workflow?, now: Long = System.currentTimeMillis()): Workflow {
    // No schedule at all leaves the workflow as it is.
    val s = schedule ?: return this
    if (s.cronExpression.isBlank()) return copy(schedule = null)
    val old = stored?.schedule
    // A stored nextRunAt of 0 also counts as changed, so a schedule that never got a run time
    // receives one on the next save.
    val changed = old == null || old.cronExpression != s.cronExpression || old.enabled != s.enabled || old.nextRunAt == 0L
    // For example, stored and draft both hold the same enabled expression and the scheduler has
    // moved nextRunAt to X since the draft was opened: the result keeps X rather than an older
    // value from the draft.
    if (!changed) return copy(schedule = s.copy(nextRunAt = old!!.nextRunAt))
    // When the schedule is enabled, the time comes from nextRunAfter(now), falling back to 0 when
    // that yields null; when it is disabled the time is 0.
    return copy(schedule = s.copy(nextRunAt = if (s.enabled) s.nextRunAfter(now) ?: 0L else 0L))
}
