/*
 * Builds the settings page and the form controls its tabs share. SettingsScreen holds one draft
 * AppSettings in Compose state. Each tab gets the draft and an update callback that swaps in a
 * changed copy, so edits stay on the page until Save, or leaving the page, passes the draft to
 * ChatController.updateSettings. A sidebar of SettingsTab entries chooses which tab body the
 * scrolling right column renders. The shared controls keep only UI state such as an open menu,
 * except ParsedField and SettingLines, which also keep the typed text and resync it when the value
 * changes from outside.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.ThemeId
import io.apis.ai.model.ThemeMode
import io.apis.ai.ui.components.LegalDialog
import kotlin.math.roundToInt

/**
 * The settings page, opened over the app's content. Edits go into a draft of [AppSettings] that
 * "Save" hands to [ChatController.updateSettings]; closing the page saves a changed draft too.
 * Theme and font size follow the draft at once; the language follows the saved settings, as the
 * window binds it to them.
 */
@Composable
fun SettingsScreen(controller: ChatController, onClose: () -> Unit) {
    val strings = I18n.strings
    // Seeded once from the saved settings. Later changes to controller.settings do not reach the
    // draft while the page stays open, and edits never touch the saved settings until the draft is
    // passed to updateSettings.
    val draft = remember { mutableStateOf(controller.settings) }
    // The tab is local to this composition, so each opening of the page starts on APPEARANCE.
    var tab by remember { mutableStateOf(SettingsTab.APPEARANCE) }

    // Declared before the invalidator, so it is disposed after it: on leaving, the model lists of
    // changed providers are dropped first, then the draft is saved.
    DisposableEffect(Unit) {
        // Closing without edits writes nothing, because the draft still equals the saved settings.
        onDispose { if (draft.value != controller.settings) controller.updateSettings(draft.value) }
    }
    // The invalidator is returned as this effect's DisposableEffectResult, so Compose disposes it
    // when the page leaves the composition.
    DisposableEffect(Unit) { ModelListInvalidator(controller, draft) }

    // Save creates a new invalidator over the draft and disposes it at once, so the clean-up that
    // runs on leaving also runs here, before the settings are written. The page stays open
    // afterwards.
    val save: () -> Unit = {
        ModelListInvalidator(controller, draft).dispose()
        controller.updateSettings(draft.value)
    }
    // Tabs pass a modified copy here. It only replaces the draft, and the recomposition then
    // redraws the theme and every tab from it.
    val update: (AppSettings) -> Unit = { draft.value = it }

    ApisTheme(draft.value) {
        Surface(Modifier.fillMaxSize().testTag("settingsScreen"), color = bgMain) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        strings["settings.title"],
                        color = textMain,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.weight(1f))
                    // Enabled only while the draft differs from the saved settings by equals.
                    Button(
                        onClick = save,
                        enabled = draft.value != controller.settings,
                        modifier = Modifier.testTag("settingsSave"),
                    ) { Text(strings["settings.save"]) }
                    // Close only calls onClose. Any changed draft is saved by the onDispose above
                    // once the caller removes this page from the composition.
                    IconButton(onClick = onClose, modifier = Modifier.testTag("settingsClose")) {
                        Icon(Icons.Filled.Close, strings["common.close"], tint = textMuted)
                    }
                }
                HorizontalDivider(color = borderPrompt)
                Row(Modifier.fillMaxSize()) {
                    // Sidebar with one row per SettingsTab entry, in declaration order. A click
                    // only switches the tab and keeps the draft as it is.
                    Column(Modifier.width(210.dp).fillMaxHeight().background(bgSidebar).padding(vertical = 8.dp)) {
                        SettingsTab.entries.forEach { t ->
                            val selected = t == tab
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { tab = t }
                                    .background(if (selected) pillBg else bgSidebar)
                                    .padding(horizontal = 16.dp, vertical = 10.dp)
                                    .testTag("settingsTab-${t.name}"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(t.icon, null, Modifier.size(18.dp), tint = if (selected) seafoam else textMuted)
                                Text(
                                    t.label,
                                    Modifier.padding(start = 10.dp),
                                    color = if (selected) textMain else textSecondary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                    // The right column scrolls on its own, and its content width is capped at 900
                    // dp inside the padding.
                    Column(
                        Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                            .padding(24.dp).widthIn(max = 900.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Every tab renders from the same draft snapshot. SYSTEM and SKILLS also
                        // receive save, for actions that need the draft persisted first.
                        val s = draft.value
                        when (tab) {
                            SettingsTab.APPEARANCE -> AppearanceTab(s, update)
                            SettingsTab.PROVIDERS -> ProvidersTab(controller, s, update)
                            SettingsTab.SYSTEM -> SystemTab(controller, s, update, save)
                            SettingsTab.SKILLS -> ExtensionsTab(controller, s, update, save)
                            SettingsTab.PARAMS -> ParamsTab(s, update)
                            SettingsTab.LEGAL -> LegalTab()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Look, language and chat options. Each control reports a copy of s with one field changed.
 */
@Composable
private fun AppearanceTab(s: AppSettings, onChange: (AppSettings) -> Unit) {
    val strings = I18n.strings
    SettingsSection(strings["settings.sectionLook"]) {
        SettingChoice(
            strings["settings.theme"], ThemeId.entries, s.themeId,
            { it.name.lowercase().replaceFirstChar(Char::uppercase) }, { onChange(s.copy(themeId = it)) }, "theme",
        )
        SettingChoice(
            strings["settings.themeMode"], ThemeMode.entries, s.themeMode,
            { strings["settings.themeMode${it.name}"] }, { onChange(s.copy(themeMode = it)) }, "themeMode",
        )
        // The slider value is snapped to steps of 0.05: 1.13 × 20 = 22.6, which rounds to 23, and
        // 23 / 20 gives 1.15. The label shows the stored value as a percent, so 1.15 reads "115
        // %".
        SettingSlider(
            strings["settings.fontScale"], s.fontScale, 0.8f..1.5f, "${(s.fontScale * 100).roundToInt()} %",
        ) { onChange(s.copy(fontScale = (it * 20).roundToInt() / 20f)) }
        SettingSwitch(
            strings["settings.gpuRendering"], s.gpuRenderingEnabled, { onChange(s.copy(gpuRenderingEnabled = it)) },
            "gpuRendering", strings["settings.gpuRenderingHint"],
        )
    }
    SettingsSection(strings["settings.sectionLanguage"]) {
        // The options are language codes, and each label is looked up again in supportedLanguages.
        // The draft therefore stores the code, not the display name.
        val codes = I18n.supportedLanguages.map { it.code }
        SettingChoice(
            strings["settings.language"], codes, s.language,
            { code -> I18n.supportedLanguages.first { it.code == code }.displayName },
            { onChange(s.copy(language = it)) }, "language",
        )
    }
    SettingsSection(strings["settings.sectionChat"]) {
        SettingChoice(
            strings["settings.chatTitleMode"], ChatTitleMode.entries, s.chatTitleMode,
            { strings["settings.chatTitleMode${it.name}"] }, { onChange(s.copy(chatTitleMode = it)) }, "chatTitleMode",
        )
        SettingSwitch(
            strings["settings.enterSends"], s.enterSendsMessage, { onChange(s.copy(enterSendsMessage = it)) }, "enterSends",
        )
    }
}

/**
 * Generation, context compression and reminder numbers. The integer fields pass on only text that
 * parses, so emptying a field leaves the previous value in the draft.
 */
@Composable
private fun ParamsTab(s: AppSettings, onChange: (AppSettings) -> Unit) {
    val strings = I18n.strings
    SettingsSection(strings["settings.sectionGeneration"]) {
        // Temperature snaps to steps of 0.05: 0.73 × 20 = 14.6, which rounds to 15, and 15 / 20.0
        // gives 0.75.
        SettingSlider(strings["settings.temperature"], s.temperature.toFloat(), 0f..2f, "%.2f".format(s.temperature)) {
            onChange(s.copy(temperature = (it * 20).roundToInt() / 20.0))
        }
        SettingInt(strings["settings.maxTokens"], s.maxTokens, { onChange(s.copy(maxTokens = it)) }, "maxTokens")
        SettingInt(
            strings["settings.maxTurns"], s.maxTurns, { onChange(s.copy(maxTurns = it)) }, "maxTurns",
            strings["settings.maxTurnsHint"],
        )
    }
    SettingsSection(strings["settings.sectionContext"]) {
        // The threshold snaps to hundredths: 0.6789 × 100 = 67.89, which rounds to 68 and is
        // stored as 0.68, shown as "68 %".
        SettingSlider(
            strings["settings.compressionThreshold"], s.compressionThreshold.toFloat(), 0.3f..0.95f,
            "${(s.compressionThreshold * 100).roundToInt()} %",
        ) { onChange(s.copy(compressionThreshold = (it * 100).roundToInt() / 100.0)) }
        SettingInt(
            strings["settings.keepMessages"], s.keepMessagesOnCompression,
            { onChange(s.copy(keepMessagesOnCompression = it)) }, "keepMessages",
        )
        SettingInt(
            strings["settings.keepTokens"], s.keepTokensOnCompression,
            { onChange(s.copy(keepTokensOnCompression = it)) }, "keepTokens", strings["settings.keepTokensHint"],
        )
        SettingSwitch(
            strings["settings.pruneToolResults"], s.pruneToolResults, { onChange(s.copy(pruneToolResults = it)) },
            "pruneToolResults", strings["settings.pruneToolResultsHint"],
        )
        SettingInt(
            strings["settings.maxHandoverChars"], s.maxHandoverChars, { onChange(s.copy(maxHandoverChars = it)) },
            "maxHandoverChars",
        )
    }
    SettingsSection(strings["settings.sectionReminders"]) {
        SettingSwitch(
            strings["settings.openTasksReminder"], s.openTasksReminderEnabled,
            { onChange(s.copy(openTasksReminderEnabled = it)) }, "openTasksReminder",
        )
        SettingInt(
            strings["settings.openTasksReminderInterval"], s.openTasksReminderIntervalToolcalls,
            { onChange(s.copy(openTasksReminderIntervalToolcalls = it)) }, "openTasksReminderInterval",
        )
        SettingSwitch(
            strings["settings.toolFailureReminder"], s.toolFailureReminderEnabled,
            { onChange(s.copy(toolFailureReminderEnabled = it)) }, "toolFailureReminder",
        )
        SettingInt(
            strings["settings.toolFailureThreshold"], s.toolFailureReminderThreshold,
            { onChange(s.copy(toolFailureReminderThreshold = it)) }, "toolFailureThreshold",
        )
        SettingSwitch(
            strings["settings.learningReminder"], s.learningModeReminderEnabled,
            { onChange(s.copy(learningModeReminderEnabled = it)) }, "learningReminder",
        )
        SettingInt(
            strings["settings.learningReminderInterval"], s.learningModeReminderIntervalTurns,
            { onChange(s.copy(learningModeReminderIntervalTurns = it)) }, "learningReminderInterval",
        )
    }
}

@Composable
private fun LegalTab() {
    val strings = I18n.strings
    // The dialog's open flag lives only in this tab, so switching tabs drops it.
    var open by remember { mutableStateOf(false) }
    SettingsSection(strings["legal.dialogTitle"]) {
        Text(strings["legal.dialogSubtitle"], color = textMain)
        Text(strings["legal.externalFlowHint"], color = textMuted, style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { open = true }, modifier = Modifier.testTag("openLegal")) {
            Text(strings["settings.showLegal"])
        }
    }
    // The dialog shows while the flag is set, and dismissing it clears the flag.
    if (open) LegalDialog(onDismiss = { open = false })
}

// ── Shared controls of the settings tabs ─────────────────────────────────────

/** A titled card that groups the controls of one topic. */
@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = seafoam, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = bgSurface,
            border = BorderStroke(1.dp, borderPrompt),
        ) {
            // The caller's controls run in this inner column's scope, so they sit 10 dp apart
            // inside the card.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        }
    }
}

/** A muted explanation under a control. */
@Composable
internal fun SettingHint(text: String) {
    Text(text, color = textMuted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Label and optional hint on the left, switch on the right. Each toggle goes straight to onChange,
 * and tag marks the switch for UI tests.
 */
@Composable
internal fun SettingSwitch(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    tag: String,
    hint: String? = null,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = textMain)
            if (hint != null) SettingHint(hint)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(checkedTrackColor = seafoam),
        )
    }
}

/** A labelled [ChoiceButton]. */
@Composable
internal fun <T> SettingChoice(
    label: String,
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit,
    tag: String,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = textMain)
        ChoiceButton(options, selected, optionLabel, onSelect, tag)
    }
}

/** A button showing the current choice; a click opens the list of [options]. */
@Composable
internal fun <T> ChoiceButton(
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit,
    tag: String,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The button shows optionLabel(selected) even when selected is not one of the options.
        OutlinedButton(onClick = { open = true }, modifier = Modifier.testTag(tag)) {
            Text(optionLabel(selected), color = textMain)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item's test tag appends the option's toString to tag: tag "theme" with an
            // option whose toString is X gives "theme-X". A click closes the menu before onSelect
            // runs.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = { open = false; onSelect(option) },
                    modifier = Modifier.testTag("$tag-$option"),
                )
            }
        }
    }
}

/**
 * A single-line field, or a multi-line one that starts three lines tall. Supporting text appears
 * only when a hint is given.
 */
@Composable
internal fun SettingText(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    singleLine: Boolean = true,
    hint: String? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        supportingText = hint?.let { { Text(it) } },
        modifier = modifier.testTag(tag),
    )
}

/**
 * A text field over a parsed value. The typed text is kept while it parses to the current value,
 * so "0." or an emptied field can be typed on; a value changed from outside replaces the text.
 */
@Composable
private fun <T> ParsedField(
    label: String,
    value: T,
    parse: (String) -> T?,
    format: (T) -> String,
    onChange: (T) -> Unit,
    tag: String,
    hint: String?,
) {
    // Remembered without a key, so the text comes from value only on first composition. The effect
    // below handles later changes of value.
    val text = remember { mutableStateOf(format(value)) }
    // Runs when value changes. If the current text still parses to value, it is kept. If value is
    // 5 and the field is empty, parse gives null, which differs from 5, so the text is rewritten
    // to "5".
    LaunchedEffect(value) { if (parse(text.value) != value) text.value = format(value) }
    OutlinedTextField(
        value = text.value,
        onValueChange = { typed -> text.value = typed; parse(typed)?.let(onChange) },
        label = { Text(label) },
        singleLine = true,
        isError = parse(text.value) == null,
        supportingText = hint?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/**
 * Trims before parsing, so " 42 " is accepted as 42. "4.2" or an empty field show an error and
 * leave the value unchanged.
 */
@Composable
internal fun SettingInt(label: String, value: Int, onChange: (Int) -> Unit, tag: String, hint: String? = null) =
    ParsedField(label, value, { it.trim().toIntOrNull() }, { it.toString() }, onChange, tag, hint)

/**
 * Same as SettingInt for doubles, formatted by toString, so 1.0 shows as "1.0". Typing "0." parses
 * to 0.0 and stays in the field.
 */
@Composable
internal fun SettingDouble(label: String, value: Double, onChange: (Double) -> Unit, tag: String, hint: String? = null) =
    ParsedField(label, value, { it.trim().toDoubleOrNull() }, { it.toString() }, onChange, tag, hint)

/** A list of strings edited one per line; blank lines are dropped. */
@Composable
internal fun SettingLines(label: String, values: List<String>, onChange: (List<String>) -> Unit, tag: String, hint: String? = null) {
    val text = remember { mutableStateOf(values.joinToString("\n")) }
    // Each line is trimmed and blank lines are dropped: "a\n\n b " parses to [a, b].
    val parse = { t: String -> t.lines().map { it.trim() }.filter { it.isNotEmpty() } }
    // A trailing newline still parses to the current list, so the text is kept while typing. Only
    // a different list from outside replaces the text.
    LaunchedEffect(values) { if (parse(text.value) != values) text.value = values.joinToString("\n") }
    OutlinedTextField(
        value = text.value,
        onValueChange = { typed -> text.value = typed; onChange(parse(typed)) },
        label = { Text(label) },
        minLines = 2,
        supportingText = hint?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/** A map edited as `KEY=VALUE` lines. */
@Composable
internal fun SettingPairs(label: String, values: Map<String, String>, onChange: (Map<String, String>) -> Unit, tag: String) {
    SettingLines(
        label,
        values.map { (k, v) -> "$k=$v" },
        { lines -> onChange(lines.filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }) },
        tag,
        I18n.strings["settings.pairsHint"],
    )
}

@Composable
internal fun SettingSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    valueText: String,
    onChange: (Float) -> Unit,
) {
    Column {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), color = textMain)
            Text(valueText, color = textSecondary)
        }
        // Only the thumb position is clamped to the range, so a stored value outside it still
        // shows its real number in valueText. onChange receives the raw slider position.
        Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
    }
}
