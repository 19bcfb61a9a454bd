/*
 * Shows the script list and, below it, an editor for the script whose id the controller holds as
 * active. Selecting, saving, running and deleting all go through ChatController, and the screen
 * reads scripts, activeScriptId and scriptRuns back from it on each recomposition. The editor
 * keeps its edits in local state and builds a draft copy of the script from them. The run form is
 * given that draft, so its argument fields follow unsaved edits, and the output view shows the
 * controller's run state for the script as it changes.
 */
package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.CustomScript
import io.apis.ai.model.ScriptArgument
import io.apis.ai.model.ScriptRunState
import io.apis.ai.model.ScriptRunStatus
import io.apis.ai.tools.resolveRunArguments

/**
 * The Skripte screen: the list of the user's scripts at the top; below it the editor of the
 * active script (name, path, description, enabled, arguments), the run form asking for the arguments and
 * the output of the last run as it streams.
 */
@Composable
fun ScriptScreen(controller: ChatController) {
    val s = I18n.strings
    val scripts = controller.scripts
    // Null when scriptById finds nothing for activeScriptId; the lower pane then shows a hint
    // instead of an editor.
    val active = controller.scriptById(controller.activeScriptId)
    Column(Modifier.fillMaxSize().background(bgMain)) {
        Column(Modifier.fillMaxWidth().background(bgAside).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s["script.title"], Modifier.weight(1f), color = textMain, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { controller.newScript() }, modifier = Modifier.testTag("newScript")) {
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = seafoam)
                    Spacer(Modifier.size(4.dp))
                    Text(s["script.new"], color = textMain)
                }
            }
            // With no scripts only the hint shows; the list below is still composed but stays
            // empty.
            if (scripts.isEmpty()) {
                Text(s["script.empty"], color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The row content is built from this snapshot of the list and is then called with the
            // item scope and the index of each row.
            val content = ScriptItemContent(scripts, controller)
            // The list is capped at 180dp, so the editor below keeps most of the height; longer
            // lists scroll inside that space.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                // Keyed by script id, so rows keep their identity when scripts are added or
                // deleted.
                items(scripts.size, key = { scripts[it].id }) { content(this, it) }
            }
        }
        // Weight 1 gives the editor pane all the height the list leaves over.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (active == null) {
                Text(s["script.noneSelected"], Modifier.align(Alignment.Center), color = textMuted)
            } else {
                // A fresh editor per script, so the drafts of one script never show in another.
                key(active.id) { ScriptEditor(controller, active) }
            }
        }
    }
}

/** A row of the script list: icon, name, path and description; spinner while it runs; delete. */
@Composable
fun ScriptListItem(
    script: CustomScript,
    active: Boolean,
    running: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    // One shape is shared by the fill, the border and the click area, so all three line up at the
    // corners.
    val shape = RoundedCornerShape(ApisRadius.control)
    // The active row gets a seafoam border over a soft fill; the others get the surface fill with
    // the pill border.
    Row(
        Modifier.fillMaxWidth()
            .background(if (active) seafoamSoft else bgSurface, shape)
            .border(1.dp, if (active) seafoam else pillBorder, shape)
            .clickable(onClick = onSelect)
            .padding(start = 10.dp, end = 4.dp, top = 8.dp, bottom = 8.dp)
            .testTag("script-${script.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Terminal, null, Modifier.size(18.dp), tint = if (active) seafoam else textMuted)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                script.scriptDisplayName(),
                color = textMain,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Path and description are left out while blank, so a new script shows only its name.
            if (script.path.isNotBlank()) {
                Text(script.path, color = textMuted, fontFamily = apisMono, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            }
            if (script.description.isNotBlank()) {
                Text(script.description, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The spinner appears only while the caller reports a run, just left of the delete button.
        if (running) {
            CircularProgressIndicator(Modifier.size(12.dp), color = seafoam, strokeWidth = 2.dp)
        }
        // Delete goes straight to onDelete; this row asks for no confirmation.
        IconButton(onClick = onDelete, Modifier.size(28.dp).testTag("deleteScript")) {
            Icon(Icons.Filled.Delete, I18n.strings["script.delete"], Modifier.size(14.dp), tint = textMuted)
        }
    }
}

/**
 * One colour set for every outlined field of the editor, the argument rows and the run form:
 * seafoam when focused, the prompt border and muted label otherwise.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textMain,
    unfocusedTextColor = textMain,
    focusedBorderColor = seafoam,
    unfocusedBorderColor = borderPrompt,
    focusedLabelColor = seafoam,
    unfocusedLabelColor = textMuted,
    cursorColor = seafoam,
)

/**
 * Editor, run form and output of one script. The edits stay a draft until "save" hands them to
 * the controller; running saves the draft first, so the run uses what the form shows.
 */
@Composable
private fun ScriptEditor(controller: ChatController, script: CustomScript) {
    val s = I18n.strings
    // Each field is seeded from the script once and has no key, so later changes to script do not
    // reset it; the key(active.id) around the editor is what starts fresh state for another
    // script.
    var name by remember { mutableStateOf(script.name) }
    var path by remember { mutableStateOf(script.path) }
    var description by remember { mutableStateOf(script.description) }
    var enabled by remember { mutableStateOf(script.enabled) }
    var arguments by remember { mutableStateOf(script.arguments) }
    // Rebuilt on every recomposition from the stored script plus the local edits; copy keeps the
    // id and any field this editor does not touch.
    val draft = script.copy(name = name, path = path, description = description, enabled = enabled, arguments = arguments)
    // Compared by value: typing a change and then typing it back makes the draft equal to the
    // script again, and save turns off.
    val dirty = draft != script

    // The editor scrolls, because many argument rows plus the run form and output can be taller
    // than the pane.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            name, { name = it },
            Modifier.fillMaxWidth().testTag("scriptName"),
            label = { Text(s["script.name"]) },
            singleLine = true,
            colors = fieldColors(),
        )
        // The path is shown in the monospace font, with its placeholder taken from
        // ComposableSingletonsScriptScreen.scriptPathPlaceholder.
        OutlinedTextField(
            path, { path = it },
            Modifier.fillMaxWidth().testTag("scriptPath"),
            label = { Text(s["script.path"]) },
            placeholder = ComposableSingletonsScriptScreen.scriptPathPlaceholder,
            singleLine = true,
            textStyle = TextStyle(fontFamily = apisMono),
            colors = fieldColors(),
        )
        OutlinedTextField(
            description, { description = it },
            Modifier.fillMaxWidth().testTag("scriptDescription"),
            label = { Text(s["script.description"]) },
            minLines = 2,
            colors = fieldColors(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox changes only the draft; nothing reaches the controller until save or
            // run.
            Checkbox(enabled, { enabled = it }, Modifier.testTag("scriptEnabled"), colors = CheckboxDefaults.colors(checkedColor = seafoam, uncheckedColor = textMuted))
            Text(s["settings.enabled"], color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(s["script.arguments"], color = textMain, style = MaterialTheme.typography.titleSmall)
        // The index only names the test tags; changes and deletes match by argument id, so two
        // arguments with the same name still update the right one.
        arguments.forEachIndexed { i, arg ->
            ScriptArgumentRow(
                i, arg,
                onChange = { changed -> arguments = arguments.map { if (it.id == arg.id) changed else it } },
                onDelete = { arguments = arguments.filterNot { it.id == arg.id } },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { arguments = arguments + ScriptArgument(id = "arg-${System.nanoTime()}", name = "") },
                modifier = Modifier.testTag("addArgument"),
            ) {
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = seafoam)
                Spacer(Modifier.size(4.dp))
                Text(s["script.addArgument"], color = textMain)
            }
            Spacer(Modifier.weight(1f))
            // Save is enabled only while the draft differs from the stored script; once the
            // controller's copy matches the draft, dirty is false again.
            Button(
                onClick = { controller.saveScript(draft) },
                enabled = dirty,
                modifier = Modifier.testTag("saveScript"),
                colors = ButtonDefaults.buttonColors(containerColor = seafoam),
            ) { Text(s["script.save"]) }
        }
        HorizontalDivider(color = pillBorder)
        // The run form works on the draft, so an argument added but not yet saved already gets a
        // field; onRun saves a dirty draft before the run starts.
        ScriptRunForm(controller, draft, onRun = { if (dirty) controller.saveScript(draft) })
        // The output appears only once the controller holds a run entry for this script id.
        controller.scriptRuns[script.id]?.let { ScriptRunOutput(it) }
    }
}

/** One argument of the editor: name, label, description, default, required, delete. */
@Composable
private fun ScriptArgumentRow(index: Int, arg: ScriptArgument, onChange: (ScriptArgument) -> Unit, onDelete: () -> Unit) {
    // The row keeps no state: every field sends a whole new copy of the argument to onChange, and
    // the editor puts it in place by id.
    val s = I18n.strings
    Column(
        Modifier.fillMaxWidth().border(1.dp, pillBorder, RoundedCornerShape(ApisRadius.nested)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Name and label share one line, each taking half the width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                arg.name, { onChange(arg.copy(name = it)) },
                Modifier.weight(1f).testTag("argName-$index"),
                label = { Text(s["script.argName"]) },
                singleLine = true,
                colors = fieldColors(),
            )
            OutlinedTextField(
                arg.label, { onChange(arg.copy(label = it)) },
                Modifier.weight(1f).testTag("argLabel-$index"),
                label = { Text(s["script.argLabel"]) },
                singleLine = true,
                colors = fieldColors(),
            )
        }
        OutlinedTextField(
            arg.description, { onChange(arg.copy(description = it)) },
            Modifier.fillMaxWidth().testTag("argDescription-$index"),
            label = { Text(s["script.description"]) },
            singleLine = true,
            colors = fieldColors(),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                arg.defaultValue, { onChange(arg.copy(defaultValue = it)) },
                Modifier.weight(1f).testTag("argDefault-$index"),
                label = { Text(s["script.argDefault"]) },
                singleLine = true,
                colors = fieldColors(),
            )
            // Ticking it marks the argument as required, which the run form shows with an asterisk
            // and enforces.
            Checkbox(
                arg.required, { onChange(arg.copy(required = it)) },
                Modifier.testTag("argRequired-$index"),
                colors = CheckboxDefaults.colors(checkedColor = seafoam, uncheckedColor = textMuted),
            )
            Text(s["script.argRequired"], color = textSecondary, style = MaterialTheme.typography.bodySmall)
            // The delete icon comes from ComposableSingletonsScriptScreen.deleteArgumentIcon; the
            // click goes to onDelete.
            IconButton(onClick = onDelete, Modifier.size(28.dp).testTag("argDelete-$index"), content = ComposableSingletonsScriptScreen.deleteArgumentIcon)
        }
    }
}

/**
 * Asks for the script's arguments and starts the run. An empty field takes the argument's default;
 * a required argument left empty refuses the run and names what is missing.
 */
@Composable
private fun ScriptRunForm(controller: ChatController, script: CustomScript, onRun: () -> Unit) {
    val s = I18n.strings
    // Values are keyed by argument id, not position, so deleting an argument does not shift what
    // was typed into the others. An entry left for a deleted argument is never read, because
    // lookups go through script.arguments.
    val values = remember { mutableStateMapOf<String, String>() }
    // Holds the last refusal message; a successful start clears it.
    var refusal by remember { mutableStateOf<String?>(null) }
    // Taken from the controller's run state on each recomposition; while it is true the run button
    // is disabled.
    val running = controller.scriptRuns[script.id]?.status == ScriptRunStatus.RUNNING
    Text(s["script.run"], color = textMain, style = MaterialTheme.typography.titleSmall)
    script.arguments.forEachIndexed { i, arg ->
        val title = arg.label.ifBlank { arg.name.ifBlank { arg.id } } + if (arg.required) " *" else ""
        OutlinedTextField(
            values[arg.id].orEmpty(), { values[arg.id] = it },
            Modifier.fillMaxWidth().testTag("runArg-$i"),
            label = { Text(title) },
            placeholder = if (arg.defaultValue.isNotEmpty()) ({ Text(arg.defaultValue) }) else null,
            singleLine = true,
            colors = fieldColors(),
        )
    }
    refusal?.let { Text(it, Modifier.testTag("runRefusal"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    // The button needs no run in progress and a non-blank path. Values are passed in
    // script.arguments order, with an untouched field as an empty string, so the list lines up
    // index by index with the arguments.
    Button(
        onClick = {
            val resolution = resolveRunArguments(script, script.arguments.map { values[it.id].orEmpty() })
            if (resolution.missingRequired.isNotEmpty()) {
                // The refusal joins every entry resolveRunArguments reports as missing with ", ",
                // and nothing is run.
                refusal = s.format("script.missingRequired", resolution.missingRequired.joinToString(", "))
            } else {
                refusal = null
                // onRun comes before runScript, so a dirty draft is saved first and the controller
                // runs the script the form shows.
                onRun()
                controller.runScript(script.id, resolution.args)
            }
        },
        enabled = !running && script.path.isNotBlank(),
        modifier = Modifier.testTag("runScript"),
        colors = ButtonDefaults.buttonColors(containerColor = seafoam),
    ) {
        Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp))
        Spacer(Modifier.size(4.dp))
        Text(s["script.runButton"])
    }
}

/** The bash command, the state and the output of a run; the output grows while the run streams. */
@Composable
private fun ScriptRunOutput(run: ScriptRunState) {
    val s = I18n.strings
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The status line is chosen by the run's status: a spinner with a label while running, a
        // success or error label after.
        when (run.status) {
            ScriptRunStatus.RUNNING -> {
                CircularProgressIndicator(Modifier.size(12.dp), color = seafoam, strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text(s["script.running"], color = textSecondary, style = MaterialTheme.typography.labelMedium)
            }
            ScriptRunStatus.DONE -> Text(s["script.done"], color = statusSuccess, style = MaterialTheme.typography.labelMedium)
            ScriptRunStatus.ERROR -> Text(s["script.failed"], color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
        }
    }
    // The command is shown above the output in the monospace font.
    Text(run.command, color = textMuted, fontFamily = apisMono, style = MaterialTheme.typography.labelSmall)
    // The output can be selected and copied; it grows as the controller appends to the run state.
    SelectionContainer {
        Text(
            run.output,
            Modifier.fillMaxWidth()
                .background(bgSurface, RoundedCornerShape(ApisRadius.nested))
                .padding(10.dp)
                .testTag("scriptOutput"),
            color = textMain,
            fontFamily = apisMono,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
