/*
 * Draws the side panel of the workflow editor: the fields of the selected node, chosen by its
 * type, or the fields of the workflow itself. Neither composable keeps state of its own; every
 * edit builds a changed copy of the node or workflow and passes it to the caller's callback, so
 * the caller's draft is the single source of what is shown. The controller is only read here, for
 * providers, models, scripts, other workflows, tool names and MCP servers. Small private helpers
 * wrap labeled text fields, whole-number fields, switches, chip choices and a three-way inherit
 * choice.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.engine.CronExpression
import io.apis.ai.engine.nextRunAfter
import io.apis.ai.i18n.I18n
import io.apis.ai.model.MetadataField
import io.apis.ai.model.ScriptArgBinding
import io.apis.ai.model.ScriptArgSource
import io.apis.ai.model.SubWorkflowInputSource
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowContextMode
import io.apis.ai.model.WorkflowMetadataMode
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.model.WorkflowSchedule
import io.apis.ai.model.WorkflowToolCategory
import io.apis.ai.ui.components.PillDropdown

/** The fields of the selected node, by its type, with its outgoing connection and delete. */
@Composable
internal fun WorkflowNodeInspector(
    controller: ChatController,
    workflow: Workflow,
    node: WorkflowNode,
    onChange: (WorkflowNode) -> Unit,
    onWorkflowChange: (Workflow) -> Unit,
    onDelete: () -> Unit,
) {
    val s = I18n.strings
    SectionTitle(nodeTypeLabel(node.type))
    TextInput(s["workflowEditor.title"], node.title, "nodeTitle") { onChange(node.copy(title = it)) }
    when (node.type) {
        // An AGENT node has a prompt, an optional provider and model, an optional forced tool and
        // a context mode.
        WorkflowNodeType.AGENT -> {
            TextInput(s["workflowEditor.prompt"], node.prompt, "nodePrompt", minLines = 4) { onChange(node.copy(prompt = it)) }
            val providers = controller.settings.providers
            val default = s["workflowEditor.default"]
            Labeled(s["workflowEditor.provider"]) {
                // Providers are listed by name with the default entry first. A choice is mapped
                // back to an id by the first provider with that name, and the default entry
                // matches none, so it stores "", which again shows as the default.
                PillDropdown(
                    label = providers.firstOrNull { it.id == node.providerId }?.name ?: default,
                    items = listOf(default) + providers.map { it.name },
                    current = providers.firstOrNull { it.id == node.providerId }?.name ?: default,
                    onSelect = { name -> onChange(node.copy(providerId = providers.firstOrNull { it.name == name }?.id ?: "")) },
                    searchable = false,
                )
            }
            // A blank provider falls back to the controller's active provider, so the model list
            // then offers that provider's models.
            val providerId = node.providerId.ifBlank { controller.activeProvider().id }
            Labeled(s["workflowEditor.model"]) {
                // Choosing the default entry stores "", meaning no model is set on the node.
                PillDropdown(
                    label = node.modelId.ifBlank { default },
                    items = listOf(default) + controller.modelsForProvider(providerId),
                    current = node.modelId.ifBlank { default },
                    onSelect = { onChange(node.copy(modelId = if (it == default) "" else it)) },
                )
            }
            // Writes the same modelId as the dropdown above, so an id that the list does not offer
            // can still be typed in.
            TextInput(s["workflowEditor.modelId"], node.modelId, "nodeModel") { onChange(node.copy(modelId = it.trim())) }
            val none = s["workflowEditor.toolNone"]
            Labeled(s["workflowEditor.tool"]) {
                // The list is the none entry, then the internal tool categories, then the
                // controller's tool names; choosing none stores null.
                PillDropdown(
                    label = node.forcedToolName ?: none,
                    items = listOf(none) + WorkflowToolCategory.internalCategories + controller.getWorkflowToolNames(),
                    current = node.forcedToolName ?: none,
                    onSelect = { onChange(node.copy(forcedToolName = it.takeIf { t -> t != none })) },
                )
            }
            Labeled(s["workflowEditor.contextMode"]) {
                // The chips highlight effectiveContextMode rather than the raw field. Picking a
                // mode also sets accessSharedHistory, which is true for every mode except
                // ISOLATED.
                Choice(WorkflowContextMode.entries, node.effectiveContextMode, { s["workflowEditor.context.${it.name}"] }) {
                    onChange(node.copy(contextMode = it, accessSharedHistory = it != WorkflowContextMode.ISOLATED))
                }
            }
            // The handover field and character limit are shown only in HANDOVER mode.
            if (node.effectiveContextMode == WorkflowContextMode.HANDOVER) {
                TextInput(s["workflowEditor.handoverField"], node.handoverField, "handoverField") { onChange(node.copy(handoverField = it)) }
                NumberInput(s["workflowEditor.handoverCharLimit"], node.handoverCharLimit) { onChange(node.copy(handoverCharLimit = it)) }
            }
        }
        // Scripts are listed by display name; a choice maps back to the id of the first script
        // with that name, and emptyText shows when the controller has no scripts.
        WorkflowNodeType.SCRIPT -> {
            val scripts = controller.scripts
            val script = scripts.firstOrNull { it.id == node.scriptId }
            Labeled(s["workflowEditor.script"]) {
                PillDropdown(
                    label = script?.scriptDisplayName() ?: s["workflowEditor.choose"],
                    items = scripts.map { it.scriptDisplayName() },
                    current = script?.scriptDisplayName(),
                    onSelect = { name -> onChange(node.copy(scriptId = scripts.firstOrNull { it.scriptDisplayName() == name }?.id)) },
                    emptyText = s["workflowEditor.noScripts"],
                )
            }
            // Each argument of the chosen script gets a source choice; an argument without a
            // stored binding shows a default ScriptArgBinding until it is first edited.
            script?.arguments?.forEach { arg ->
                // The runner looks bindings up by the argument's id.
                val binding = node.scriptArgBindings[arg.id] ?: ScriptArgBinding()
                // Adds or replaces the entry under the argument's id and leaves every other
                // binding as it is.
                fun bind(b: ScriptArgBinding) = onChange(node.copy(scriptArgBindings = node.scriptArgBindings + (arg.id to b)))
                Labeled(arg.label.ifBlank { arg.name }) {
                    // Changing the source also resets useInput to null.
                    Choice(ScriptArgSource.entries, binding.effectiveSource, { s["workflowEditor.argSource.${it.name}"] }) {
                        bind(binding.copy(source = it, useInput = null))
                    }
                    // A value field is shown only for a FIXED source; its test tag uses the
                    // argument's name, not its id.
                    if (binding.effectiveSource == ScriptArgSource.FIXED) {
                        TextInput(s["workflowEditor.argValue"], binding.value, "arg-${arg.name}") { bind(binding.copy(value = it)) }
                    }
                }
            }
        }
        // The workflow being edited is left out of the list, so a node cannot choose its own
        // workflow; a choice maps back by the first workflow with that title.
        WorkflowNodeType.SUBWORKFLOW -> {
            val others = controller.workflows.filter { it.id != workflow.id }
            val target = others.firstOrNull { it.id == node.subWorkflowId }
            Labeled(s["workflowEditor.subWorkflow"]) {
                PillDropdown(
                    label = target?.title ?: s["workflowEditor.choose"],
                    items = others.map { it.title },
                    current = target?.title,
                    onSelect = { title -> onChange(node.copy(subWorkflowId = others.firstOrNull { it.title == title }?.id)) },
                    emptyText = s["workflows.empty"],
                )
            }
            Labeled(s["workflowEditor.subWorkflowInput"]) {
                // The source labels reuse the argument-source string keys, looked up by the enum
                // entry's name.
                Choice(SubWorkflowInputSource.entries, node.subWorkflowInputSource, { s["workflowEditor.argSource.${it.name}"] }) {
                    onChange(node.copy(subWorkflowInputSource = it))
                }
            }
            if (node.subWorkflowInputSource == SubWorkflowInputSource.FIXED) {
                TextInput(s["workflowEditor.argValue"], node.subWorkflowInputValue, "subWorkflowValue") { onChange(node.copy(subWorkflowInputValue = it)) }
            }
            Check(s["workflowEditor.isolated"], node.subWorkflowIsolated) { onChange(node.copy(subWorkflowIsolated = it)) }
        }
        WorkflowNodeType.METADATA -> {
            Labeled(s["workflowEditor.metadataMode"]) {
                Choice(WorkflowMetadataMode.entries, node.metadataMode, { s["workflowEditor.metadataMode.${it.name}"] }) {
                    onChange(node.copy(metadataMode = it))
                }
            }
            // Fields are addressed by index, so an edit or a removal touches only the row at that
            // position, even when several rows share a key.
            node.metadataFields.forEachIndexed { i, field ->
                fun set(f: MetadataField) = onChange(node.copy(metadataFields = node.metadataFields.toMutableList().also { it[i] = f }))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(field.key, { set(field.copy(key = it)) }, Modifier.weight(1f), singleLine = true, label = { Text(s["workflowEditor.key"]) })
                    Spacer(Modifier.width(4.dp))
                    OutlinedTextField(field.value, { set(field.copy(value = it)) }, Modifier.weight(1.4f), singleLine = true, label = { Text(s["workflowEditor.value"]) })
                    // Removes only the row at index i.
                    IconButton(onClick = { onChange(node.copy(metadataFields = node.metadataFields.filterIndexed { j, _ -> j != i })) }) {
                        Icon(Icons.Filled.Close, s["common.remove"], Modifier.size(14.dp), tint = textMuted)
                    }
                }
            }
            // Appends a blank field at the end.
            TextButton(onClick = { onChange(node.copy(metadataFields = node.metadataFields + MetadataField())) }) {
                Icon(Icons.Filled.Add, null, Modifier.size(14.dp), tint = seafoam)
                Spacer(Modifier.width(4.dp))
                Text(s["workflowEditor.addField"], color = textMain)
            }
        }
        // INPUT and START nodes have only a title.
        WorkflowNodeType.INPUT, WorkflowNodeType.START -> Unit
    }
    // Every other type can choose what happens on an error.
    if (node.type != WorkflowNodeType.INPUT && node.type != WorkflowNodeType.START) {
        Labeled(s["workflowEditor.onError"]) {
            Choice(WorkflowOnError.entries, node.onError, { s["workflowEditor.onError.${it.name}"] }) { onChange(node.copy(onError = it)) }
        }
    }
    // Only the first edge leaving the node is shown, with its target's title; no edge, or a target
    // that is missing, hides the row.
    val next = workflow.edges.firstOrNull { it.fromId == node.id }?.let { e -> workflow.nodes.firstOrNull { it.id == e.toId } }
    if (next != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.format("workflowEditor.next", next.title), Modifier.weight(1f), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            // Edges belong to the workflow rather than the node, so removing goes through
            // onWorkflowChange and drops every edge that leaves this node, not only the one shown.
            IconButton(onClick = { onWorkflowChange(workflow.copy(edges = workflow.edges.filterNot { it.fromId == node.id })) }, Modifier.testTag("removeEdge")) {
                Icon(Icons.Filled.Close, s["workflowEditor.disconnect"], Modifier.size(14.dp), tint = textMuted)
            }
        }
    }
    // The deletion itself, including its edges and the selection, is done by the caller's
    // onDelete.
    TextButton(onClick = onDelete, modifier = Modifier.testTag("deleteNode")) {
        Icon(Icons.Filled.Delete, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(4.dp))
        Text(s["workflowEditor.deleteNode"], color = MaterialTheme.colorScheme.error)
    }
}

/** The workflow's own fields: title and description, settings, schedule and its dates. */
@Composable
internal fun WorkflowSettingsPanel(controller: ChatController, workflow: Workflow, onChange: (Workflow) -> Unit) {
    // Each setter copies the settings captured here, so each callback carries a single change to
    // the workflow.
    val s = I18n.strings
    val settings = workflow.settings
    SectionTitle(s["workflowEditor.workflow"])
    TextInput(s["workflowEditor.title"], workflow.title, "workflowTitle") { onChange(workflow.copy(title = it)) }
    TextInput(s["workflowEditor.description"], workflow.description, "workflowDescription", minLines = 2) { onChange(workflow.copy(description = it)) }

    SectionTitle(s["workflowEditor.settings"])
    Check(s["workflowEditor.allowQuestions"], settings.allowQuestions) { onChange(workflow.copy(settings = settings.copy(allowQuestions = it))) }
    NumberInput(s["workflowEditor.handoverCharLimit"], settings.handoverCharLimit) { onChange(workflow.copy(settings = settings.copy(handoverCharLimit = it))) }
    Labeled(s["workflowEditor.shellSandbox"]) {
        // The sandbox and the reminder are three-way overrides, with null meaning the global
        // setting applies.
        Inherit(settings.shellSandboxEnabled) { onChange(workflow.copy(settings = settings.copy(shellSandboxEnabled = it))) }
    }
    Labeled(s["workflowEditor.openTasksReminder"]) {
        Inherit(settings.openTasksReminderEnabled) { onChange(workflow.copy(settings = settings.copy(openTasksReminderEnabled = it))) }
    }
    // The MCP section is drawn only when at least one server is configured.
    val servers = controller.settings.mcpServers
    if (servers.isNotEmpty()) {
        Labeled(s["workflowEditor.mcpServers"]) {
            servers.forEach { server ->
                Check(server.name, server.id in settings.enabledMcpServerIds) { on ->
                    val ids = if (on) settings.enabledMcpServerIds + server.id else settings.enabledMcpServerIds - server.id
                    onChange(workflow.copy(settings = settings.copy(enabledMcpServerIds = ids)))
                }
            }
        }
    }

    SectionTitle(s["workflowEditor.schedule"])
    // A missing schedule shows as a default one, so editing any schedule field creates a schedule
    // on the workflow; a blank cron is dropped again when the draft is saved through
    // withScheduleDue.
    val schedule = workflow.schedule ?: WorkflowSchedule()
    fun setSchedule(sch: WorkflowSchedule) = onChange(workflow.copy(schedule = sch))
    // Editing the expression also sets nextRunAt to 0, so withScheduleDue works out a new run time
    // on save.
    TextInput(s["workflowEditor.cron"], schedule.cronExpression, "cron") { setSchedule(schedule.copy(cronExpression = it, nextRunAt = 0L)) }
    val cron = schedule.cronExpression
    if (cron.isNotBlank()) {
        // The next run shows only while the schedule is on; an invalid expression shows either way.
        val hint = if (!CronExpression.isValid(cron)) s["workflowEditor.cronInvalid"]
        else if (!schedule.enabled) null
        else schedule.nextRunAfter(System.currentTimeMillis())?.let { s.format("workflowEditor.cronNext", formatRunTimestamp(it)) }
            ?: s["workflowEditor.cronNever"]
        // A hint is null only when the expression is valid and the schedule is disabled, and then
        // no line is shown.
        hint?.let { Text(it, color = textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("cronHint")) }
    } else {
        Text(s["workflowEditor.cronHelp"], color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
    Check(s["workflowEditor.scheduleEnabled"], schedule.enabled, "scheduleEnabled") { setSchedule(schedule.copy(enabled = it)) }
    TextInput(s["workflowEditor.scheduleInput"], schedule.inputText, "scheduleInput") { setSchedule(schedule.copy(inputText = it)) }
    Check(s["workflowEditor.catchUp"], schedule.catchUpMissed) { setSchedule(schedule.copy(catchUpMissed = it)) }

    SectionTitle(s["workflowEditor.metadata"])
    // The last-run line appears only once the workflow has run; the id is always listed last.
    val dates = buildList {
        add(s.format("workflowEditor.created", formatRunTimestamp(workflow.createdAt)))
        add(s.format("workflowEditor.updated", formatRunTimestamp(workflow.updatedAt)))
        workflow.lastRunAt?.let { add(s.format("workflows.lastRun", formatRunTimestamp(it))) }
        add("ID: ${workflow.id}")
    }
    dates.forEach { Text(it, color = textMuted, style = MaterialTheme.typography.labelSmall) }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = textMain, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = textMuted, style = MaterialTheme.typography.labelSmall)
        content()
    }
}

@Composable
private fun TextInput(label: String, value: String, tag: String, minLines: Int = 1, onValue: (String) -> Unit) {
    // The field is single-line only when minLines is 1; a larger value, as for the prompt, allows
    // several lines.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = minLines == 1,
        minLines = minLines,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/** A whole number or nothing (blank). */
@Composable
private fun NumberInput(label: String, value: Int?, onValue: (Int?) -> Unit) {
    // Clearing the field sends null. Text that does not parse is ignored, so the field keeps
    // showing the last value; typing "12a" after "12" leaves "12" on screen.
    OutlinedTextField(
        value = value?.toString() ?: "",
        onValueChange = { text -> if (text.isBlank()) onValue(null) else text.trim().toIntOrNull()?.let(onValue) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Check(label: String, checked: Boolean, tag: String = label, onChecked: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = textSecondary, style = MaterialTheme.typography.bodySmall)
        Switch(checked, onChecked, Modifier.testTag(tag))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // One chip per value, and the chip equal to selected shows as selected; a click hands that
    // value to onSelect.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v ->
            FilterChip(
                selected = v == selected,
                onClick = { onSelect(v) },
                label = { Text(label(v)) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = seafoamSoft, labelColor = textSecondary, selectedLabelColor = textMain),
            )
        }
    }
}

/** A per-workflow override: inherited from the global setting (null), on or off. */
@Composable
private fun Inherit(value: Boolean?, onValue: (Boolean?) -> Unit) {
    val s = I18n.strings
    // Offers three chips, in order: null (inherit), true (on) and false (off).
    Choice(listOf(null, true, false), value, { if (it == null) s["workflowEditor.inherit"] else if (it) s["workflowEditor.on"] else s["workflowEditor.off"] }, onValue)
}
