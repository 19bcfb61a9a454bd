/*
 * Builds the settings page for model providers and edits it only by handing whole new
 * `AppSettings` copies to `onChange`. Nothing is changed in place, so the caller must pass the
 * result back before the page shows it. `ProvidersTab` lists the providers, and each
 * `ProviderCard` edits a copy of one `ProviderConfig` that `onUpdate` swaps back into the list by
 * id. Model tool profiles are stored only when they differ from the default. For llama providers,
 * `LlamaSection` loads the binary, flag data and hardware off the UI thread once, then rescans
 * model files and the command preview after edits pause.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import io.apis.ai.engine.ChatController
import io.apis.ai.hf.HardwareDetector
import io.apis.ai.i18n.I18n
import io.apis.ai.llm.LlamaArgLevel
import io.apis.ai.llm.LlamaFlagCatalog
import io.apis.ai.llm.LlamaFlagInfo
import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.llm.scanLlamaModelFiles
import io.apis.ai.model.AppSettings
import io.apis.ai.model.LlamaServerArg
import io.apis.ai.model.MaxTokensField
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ModelToolProfile
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.knownProviders
import io.apis.ai.model.toolProfileFor
import io.apis.ai.ui.components.SecretTextField
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Providers: the active one, adding (per kind or from the known presets), editing and removing. */
@Composable
internal fun ProvidersTab(controller: ChatController, s: AppSettings, onChange: (AppSettings) -> Unit) {
    val strings = I18n.strings
    // Providers added while the page is open start unfolded, so their fields can be filled in.
    var added by remember { mutableStateOf(emptySet<String>()) }
    // Every edit funnels through here as a copy of `s`. A second edit made before the caller
    // recomposes would start from the same old `s`.
    fun setProviders(list: List<ProviderConfig>) = onChange(s.copy(providers = list))
    // The id goes into `added` before the list is saved, so the new card sees `startOpen` true on
    // its first composition. `ProviderCard` reads that value only when it first remembers the
    // card's id.
    fun add(p: ProviderConfig) { added = added + p.id; setProviders(s.providers + p) }

    SettingsSection(strings["settings.sectionProviders"]) {
        // The active-provider chooser is hidden on an empty list, where `first()` would throw.
        if (s.providers.isNotEmpty()) {
            // An id that names no provider means the first one, as the controller reads it.
            val activeId = s.activeProviderId.takeIf { id -> s.providers.any { it.id == id } } ?: s.providers.first().id
            // Options are provider ids. The shown text is the provider's name, or the id itself if
            // no provider has that id.
            SettingChoice(
                strings["settings.activeProvider"], s.providers.map { it.id }, activeId,
                { id -> s.providers.firstOrNull { it.id == id }?.name ?: id },
                { onChange(s.copy(activeProviderId = it)) }, "activeProvider",
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // One add button per kind. The id is the lowercased kind name, a dash and the first
            // eight characters of a random UUID, e.g. a kind `FOO` gives something like
            // `foo-3f9a0c12`, so two providers of one kind don't collide.
            ProviderKind.entries.forEach { kind ->
                OutlinedButton(
                    onClick = {
                        val id = "${kind.name.lowercase()}-${UUID.randomUUID().toString().take(8)}"
                        add(ProviderConfig(id, strings["settings.kind${kind.name}"], kind, ""))
                    },
                    modifier = Modifier.testTag("addProvider-${kind.name}"),
                ) {
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
                    Text(strings["settings.kind${kind.name}"], Modifier.padding(start = 4.dp))
                }
            }
        }
        // Presets whose id is already used are left out, so each known preset can be added once.
        // When all are added, the chooser disappears.
        val presets = knownProviders().filter { k -> s.providers.none { it.id == k.id } }
        if (presets.isNotEmpty()) {
            // The selected value is always null, so the chooser keeps showing the placeholder. A
            // picked preset is added and then drops out of `presets` on the next composition.
            SettingChoice<ProviderConfig?>(
                strings["settings.addKnownProvider"], presets, null,
                { it?.name ?: strings["settings.choose"] }, { p -> if (p != null) add(p) }, "addKnownProvider",
            )
        }
    }
    if (s.favoriteModels.isNotEmpty()) {
        SettingsSection(strings["settings.favoriteModels"]) {
            s.favoriteModels.forEach { model ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(model, Modifier.weight(1f), color = textMain)
                    // Removes that model from the favorites. The section vanishes once the last
                    // one is gone.
                    IconButton(onClick = { onChange(s.copy(favoriteModels = s.favoriteModels - model)) }) {
                        Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
                    }
                }
            }
        }
    }
    // A stored id that names no provider leaves the first one active, as the chat uses it.
    val activeId = s.activeProviderId.takeIf { id -> s.providers.any { it.id == id } } ?: s.providers.firstOrNull()?.id
    // The callbacks capture this card's `p.id`. `onUpdate` replaces the matching entry and keeps
    // the order, and `onRemove` filters it out. `onProfile` drops any stored profile for this
    // provider and its current model, then appends the new one unless it is the default. A default
    // profile is therefore never stored, and the lookup below falls back to a fresh one.
    s.providers.forEach { p ->
        ProviderCard(
            controller, s, p,
            active = p.id == activeId,
            startOpen = p.id in added,
            onUpdate = { updated -> setProviders(s.providers.map { if (it.id == p.id) updated else it }) },
            onRemove = { setProviders(s.providers.filter { it.id != p.id }) },
            onProfile = { profile ->
                val others = s.modelToolProfiles.filterNot { it.providerId == p.id && it.model == p.model }
                onChange(s.copy(modelToolProfiles = others + listOfNotNull(profile.takeUnless { it.isDefault })))
            },
        )
    }
}

/**
 * Renders one provider as a foldable card: a header row that toggles folding, then the editable
 * fields, with llama and tool sections only where they apply. Every field edit calls `onUpdate`
 * with a modified copy of `p`.
 */
@Composable
private fun ProviderCard(
    controller: ChatController,
    s: AppSettings,
    p: ProviderConfig,
    active: Boolean,
    startOpen: Boolean,
    onUpdate: (ProviderConfig) -> Unit,
    onRemove: () -> Unit,
    onProfile: (ModelToolProfile) -> Unit,
) {
    val strings = I18n.strings
    val scope = rememberCoroutineScope()
    // Keyed on the id, so folding survives edits to the provider. The initial value is read only
    // once per id: a card that becomes active later does not unfold by itself.
    var expanded by remember(p.id) { mutableStateOf(active || startOpen) }
    // Kept as a `MutableState` object so `runDetectContextWindow` can flip it. The detect button
    // stays disabled while it is true.
    val detecting = remember(p.id) { mutableStateOf(false) }
    Surface(
        Modifier.fillMaxWidth().testTag("provider-${p.id}"),
        shape = MaterialTheme.shapes.medium,
        color = bgSurface,
        border = BorderStroke(1.dp, if (active) seafoam else borderPrompt),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The whole header toggles folding. The delete button inside it handles its own click.
            Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A provider with a blank name is titled by its id.
                    Text(p.name.ifBlank { p.id }, color = textMain, fontWeight = FontWeight.SemiBold)
                    // Reads e.g. kind label, then ` · model` if one is set, then ` · ` and the
                    // active mark for the active card.
                    SettingHint(
                        strings["settings.kind${p.kind.name}"] + (if (p.model.isNotBlank()) " · ${p.model}" else "") +
                            (if (active) " · " + strings["settings.activeMark"] else ""),
                    )
                }
                IconButton(onClick = onRemove, modifier = Modifier.testTag("removeProvider-${p.id}")) {
                    Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
                }
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = textMuted)
            }
            // A folded card stops here, so none of the fields below are composed.
            if (!expanded) return@Column
            SettingText(strings["settings.providerName"], p.name, { onUpdate(p.copy(name = it)) }, "providerName-${p.id}")
            SettingChoice(
                strings["settings.providerKind"], ProviderKind.entries, p.kind, { strings["settings.kind${it.name}"] },
                { onUpdate(p.copy(kind = it)) }, "providerKind-${p.id}",
            )
            // Trimmed on every keystroke, so leading or trailing spaces never reach the stored
            // URL. The API key and model fields do the same.
            SettingText(
                strings["settings.baseUrl"], p.baseUrl, { onUpdate(p.copy(baseUrl = it.trim())) }, "baseUrl-${p.id}",
            )
            // The label says whether the key is required or optional for this provider, per
            // `requiresApiKey()`.
            SecretTextField(
                label = strings[if (p.requiresApiKey()) "settings.apiKey" else "settings.apiKeyOptional"],
                value = p.apiKey,
                onValueChange = { onUpdate(p.copy(apiKey = it.trim())) },
                modifier = Modifier.fillMaxWidth().testTag("apiKey-${p.id}"),
            )
            ModelRow(controller, p, onUpdate)
            SettingLines(
                strings["settings.manualModels"], p.manualModels, { onUpdate(p.copy(manualModels = it)) },
                "manualModels-${p.id}", strings["settings.manualModelsHint"],
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    SettingInt(
                        strings["settings.contextWindow"], p.contextWindow,
                        { onUpdate(p.copy(contextWindow = it)) }, "contextWindow-${p.id}",
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Runs in the card's composition scope, so it is cancelled if the card leaves the
                // screen mid-detection.
                OutlinedButton(
                    onClick = { scope.launch { runDetectContextWindow(controller, p, onUpdate, detecting) } },
                    enabled = !detecting.value,
                    modifier = Modifier.testTag("detectContext-${p.id}"),
                ) { Text(strings[if (detecting.value) "settings.detecting" else "settings.detectContext"]) }
            }
            SettingSwitch(
                strings["settings.thinking"], p.thinkingEnabled, { onUpdate(p.copy(thinkingEnabled = it)) },
                "thinking-${p.id}",
            )
            SettingChoice(
                strings["settings.maxTokensField"], MaxTokensField.entries, p.maxTokensField,
                { it.name.lowercase() }, { onUpdate(p.copy(maxTokensField = it)) }, "maxTokensField-${p.id}",
            )
            // The llama-server controls show only for llama providers.
            if (p.isLlamaProvider) LlamaSection(controller, p, onUpdate)
            // Tool profiles are keyed by provider id and model, so there is nothing to edit until
            // a model is set. A missing profile shows as a fresh default one for this pair.
            if (p.model.isNotBlank()) {
                ToolProfileSection(s, p, toolProfileFor(s, p.id, p.model) ?: ModelToolProfile(p.id, p.model), onProfile)
            }
        }
    }
}

/** The provider's model: typed, or picked from the loaded list, which the refresh button reloads. */
@Composable
private fun ModelRow(controller: ChatController, p: ProviderConfig, onUpdate: (ProviderConfig) -> Unit) {
    val strings = I18n.strings
    // Read during composition from the controller, so the list reflects whatever the controller
    // holds when this composes.
    val models = controller.modelsForProvider(p.id)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            SettingText(strings["settings.model"], p.model, { onUpdate(p.copy(model = it.trim())) }, "model-${p.id}")
        }
        if (models.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            // The picker label is the current model only when it is in the loaded list. A typed
            // model that is not in the list shows the placeholder.
            ChoiceButton(models, p.model.takeIf { it in models } ?: strings["settings.choose"],
                { it }, { onUpdate(p.copy(model = it)) }, "modelPick-${p.id}")
        }
        // While a load runs, a spinner replaces the refresh button, so a second forced reload
        // can't be started from here.
        if (controller.isModelsLoadingFor(p.id)) {
            CircularProgressIndicator(Modifier.padding(start = 8.dp).size(20.dp), strokeWidth = 2.dp, color = seafoam)
        } else {
            IconButton(
                onClick = { controller.refreshModelsFor(p, force = true) },
                modifier = Modifier.testTag("refreshModels-${p.id}"),
            ) { Icon(Icons.Filled.Refresh, strings["settings.refreshModels"], tint = seafoam) }
        }
    }
    // Picks the singular or plural text by the count, e.g. one model versus twelve models.
    if (models.isNotEmpty()) SettingHint(strings.plural("settings.modelsLoadedOne", "settings.modelsLoaded", models.size))
}

/** Which tool groups and MCP servers the provider's current model gets. */
@Composable
private fun ToolProfileSection(
    s: AppSettings,
    p: ProviderConfig,
    profile: ModelToolProfile,
    onProfile: (ModelToolProfile) -> Unit,
) {
    val strings = I18n.strings
    Text(strings.format("settings.toolsOfModel", p.model), color = textMain, fontWeight = FontWeight.SemiBold)
    // Each group is a checkbox. Ticking removes the group from `disabledToolGroups` and unticking
    // adds it, and each change is sent back as a new profile.
    ModelToolGroup.entries.forEach { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = profile.isToolGroupEnabled(group),
                onCheckedChange = { on ->
                    val disabled = if (on) profile.disabledToolGroups - group else profile.disabledToolGroups + group
                    onProfile(profile.copy(disabledToolGroups = disabled))
                },
                modifier = Modifier.testTag("toolGroup-${p.id}-${group.id}"),
            )
            Column {
                Text(group.label, color = textMain)
                SettingHint(group.hint)
            }
        }
    }
    // A null `enabledMcpServerIds` means every server. Turning "all" off seeds the list with every
    // current server id, so nothing is disabled until a box is unticked. Turning it on goes back
    // to null.
    if (s.mcpServers.isNotEmpty()) {
        SettingSwitch(
            strings["settings.allMcpServers"], profile.enabledMcpServerIds == null,
            { all -> onProfile(profile.copy(enabledMcpServerIds = if (all) null else s.mcpServers.map { it.id })) },
            "allMcp-${p.id}",
        )
        // The per-server boxes show only for an explicit list. A server added afterwards is not in
        // that list, so it starts off for this model.
        profile.enabledMcpServerIds?.let { ids ->
            s.mcpServers.forEach { server ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = server.id in ids,
                        onCheckedChange = { on -> onProfile(profile.copy(enabledMcpServerIds = if (on) ids + server.id else ids - server.id)) },
                    )
                    Text(server.name, color = textMain)
                }
            }
        }
    }
}

/**
 * The local llama-server: hardware, binary, autostart and idle stop, model files from the folders,
 * flags with presets and validation, the command it would run, and start/stop.
 */
@Composable
private fun LlamaSection(controller: ChatController, p: ProviderConfig, onUpdate: (ProviderConfig) -> Unit) {
    val strings = I18n.strings
    val scope = rememberCoroutineScope()
    // Seeded from the controller when first composed and kept current by the polling effect below.
    val running = remember { mutableStateOf(controller.isLocalLlamaServerRunning()) }
    val flagInfos = remember { mutableStateOf<List<LlamaFlagInfo>>(emptyList()) }
    var flagNames by remember { mutableStateOf<List<String>>(emptyList()) }
    var binary by remember { mutableStateOf<String?>(null) }
    var hardware by remember { mutableStateOf("") }
    var starting by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var files by remember { mutableStateOf<List<File>>(emptyList()) }
    var preview by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { pollLlamaRunning(controller, running) }
    // Runs once per composition of this section. The binary is resolved first because the flag
    // name suggestions are looked up for that binary.
    LaunchedEffect(Unit) {
        binary = withContext(Dispatchers.IO) { LocalLlamaServer.resolveBinary() }
        refreshLlamaFlagInfos(flagInfos)
        flagNames = withContext(Dispatchers.IO) { LlamaFlagCatalog.suggestions(binary) }
        hardware = withContext(Dispatchers.IO) { HardwareDetector.current().uiSummary() }
    }
    // Finding the model files walks the folders, so it runs off the UI thread once typing has
    // paused; a later change cancels the wait.
    LaunchedEffect(p) {
        // Any change to `p` restarts this effect, so typing five characters 100 ms apart leads to
        // one scan, 500 ms after the last key.
        delay(500)
        // Both come from the same `p` in one background hop, so the file list and the command
        // preview always match each other.
        val (found, command) = withContext(Dispatchers.IO) { scanLlamaModelFiles(p) to LocalLlamaServer.previewCommand(p) }
        files = found
        preview = command
    }

    Text(strings["settings.llamaTitle"], color = textMain, fontWeight = FontWeight.SemiBold)
    if (hardware.isNotBlank()) SettingHint(hardware)
    SettingHint(strings["settings.llamaBinary"] + ": " + (binary ?: strings["settings.llamaBinaryMissing"]))
    SettingSwitch(
        strings["settings.llamaAutoStart"], p.autoStartLlama, { onUpdate(p.copy(autoStartLlama = it)) },
        "llamaAutoStart-${p.id}",
    )
    SettingInt(
        strings["settings.llamaIdleStop"], p.llamaServerIdleStopMinutes,
        { onUpdate(p.copy(llamaServerIdleStopMinutes = it)) }, "llamaIdleStop-${p.id}",
    )
    SettingLines(
        strings["settings.llamaFolders"], p.manualFolders, { onUpdate(p.copy(manualFolders = it)) },
        "llamaFolders-${p.id}", strings["settings.llamaFoldersHint"],
    )
    // Clicking a file sets the model to its name without the extension, e.g. `foo.gguf` becomes
    // `foo`.
    files.forEach { file ->
        val name = file.nameWithoutExtension
        Row(
            Modifier.fillMaxWidth().clickable { onUpdate(p.copy(model = name)) }.testTag("llamaModel-$name"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A filled dot marks the file whose name equals the current model.
            Text(if (p.model == name) "● " else "○ ", color = seafoam)
            Column {
                Text(name, color = textMain)
                SettingHint(file.path)
            }
        }
    }

    Text(strings["settings.llamaPresets"], color = textMain)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The presets are split over two rows, the first five and then the rest. With five or
        // fewer presets, the second row is empty.
        LlamaFlagCatalog.presets().take(5).forEach { preset -> PresetChip(p, preset.id, onUpdate) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        LlamaFlagCatalog.presets().drop(5).forEach { preset -> PresetChip(p, preset.id, onUpdate) }
    }
    // These flags apply to the provider as a whole. The editor below holds extra flags for the
    // current model only.
    LlamaArgsEditor(strings["settings.llamaFlags"], p.llamaArgs, flagInfos.value, flagNames, "llamaArgs-${p.id}") {
        onUpdate(p.copy(llamaArgs = it))
    }
    if (p.model.isNotBlank()) {
        // Clearing every flag removes the model's entry from the map instead of storing an empty
        // list.
        LlamaArgsEditor(
            strings.format("settings.llamaFlagsForModel", p.model), p.llamaArgsByModel[p.model] ?: emptyList(),
            flagInfos.value, flagNames, "llamaModelArgs-${p.id}",
        ) { args ->
            val byModel = if (args.isEmpty()) p.llamaArgsByModel - p.model else p.llamaArgsByModel + (p.model to args)
            onUpdate(p.copy(llamaArgsByModel = byModel))
        }
    }
    Text(strings["settings.llamaCommand"], color = textMain)
    // Lets the user select and copy the previewed command.
    SelectionContainer {
        Text(preview, color = textSecondary, fontFamily = apisMono,
            style = MaterialTheme.typography.bodySmall)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            strings[if (running.value) "settings.llamaRunning" else "settings.llamaStopped"],
            color = if (running.value) statusSuccess else textMuted,
            modifier = Modifier.testTag("llamaState"),
        )
        Spacer(Modifier.weight(1f))
        if (starting) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = seafoam)
        // `starting` is set before the launch, which disables the start button at once and shows
        // the spinner. The old failure is cleared so only this attempt's outcome is shown.
        Button(
            onClick = {
                starting = true
                failure = null
                scope.launch(Dispatchers.IO) {
                    // The button starts the server even while autostart is off.
                    LocalLlamaServer.ensureStarted(p.copy(autoStartLlama = true))
                    // Read right after the start attempt, so the message belongs to this attempt.
                    // The running state is then re-read from the controller.
                    failure = LocalLlamaServer.lastStartFailure()
                    running.value = controller.isLocalLlamaServerRunning()
                    starting = false
                }
            },
            enabled = !running.value && !starting,
            modifier = Modifier.testTag("llamaStart"),
        ) { Text(strings["settings.llamaStart"]) }
        OutlinedButton(
            // Stopping saves the slot and waits for the process, so it runs off the UI thread too.
            onClick = { scope.launch(Dispatchers.IO) { controller.stopLocalLlamaServer(); running.value = controller.isLocalLlamaServerRunning() } },
            enabled = running.value,
            modifier = Modifier.testTag("llamaStop"),
        ) { Text(strings["settings.llamaStop"]) }
    }
    // Stays visible until the next start press clears it.
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Shows one preset as a chip, selected when the catalog finds its flags in the provider's general
 * flags. Clicking replaces those flags with the toggled list. The preset is looked up by id with
 * `first`, which throws if no preset has the id; callers pass ids taken from the same `presets()`
 * list.
 */
@Composable
private fun PresetChip(p: ProviderConfig, presetId: String, onUpdate: (ProviderConfig) -> Unit) {
    val preset = LlamaFlagCatalog.presets().first { it.id == presetId }
    FilterChip(
        selected = LlamaFlagCatalog.isPresetActive(preset, p.llamaArgs),
        onClick = { onUpdate(p.copy(llamaArgs = LlamaFlagCatalog.togglePreset(preset, p.llamaArgs))) },
        label = { Text(I18n.strings[preset.labelKey]) },
        modifier = Modifier.testTag("llamaPreset-${preset.id}"),
    )
}

/**
 * Rows of llama-server flags (on/off, name, value). Each name is checked with the flag catalog; a
 * flag the installed binary lists counts as known, and its description is shown.
 */
@Composable
private fun LlamaArgsEditor(
    title: String,
    args: List<LlamaServerArg>,
    flagInfos: List<LlamaFlagInfo>,
    flagNames: List<String>,
    tag: String,
    onChange: (List<LlamaServerArg>) -> Unit,
) {
    val strings = I18n.strings
    // Copies the list and replaces entry `i`, so the caller always gets a new list.
    fun set(i: Int, arg: LlamaServerArg) = onChange(args.toMutableList().also { it[i] = arg })
    Text(title, color = textMain)
    args.forEachIndexed { i, arg ->
        val validation = LlamaFlagCatalog.validate(arg.name)
        val info = flagInfos.firstOrNull { it.name == validation.normalizedName }
        val level = if (validation.level == LlamaArgLevel.WARNING && info != null) LlamaArgLevel.OK else validation.level
        // Whether the flag takes a value comes from the binary's info when it knows the flag,
        // otherwise from the catalog.
        val takesValue = info?.takesValue ?: LlamaFlagCatalog.takesValue(arg.name)
        // While a name is typed, the catalog's flag names that begin with it are offered.
        var typing by remember { mutableStateOf(false) }
        // Only names that start with the typed one and are not equal to it are offered, e.g. typed
        // `ab` with names `ab` and `abc` offers only `abc`. An empty name offers nothing.
        val matches = validation.normalizedName.let { n -> if (n.isEmpty()) emptyList() else flagNames.filter { it.startsWith(n) && it != n } }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Checkbox(checked = arg.enabled, onCheckedChange = { set(i, arg.copy(enabled = it)) })
            Box(Modifier.weight(1f)) {
                // The name is trimmed on each change, and any change opens the suggestions. Only a
                // FORBIDDEN level marks the field as an error.
                OutlinedTextField(
                    arg.name, { set(i, arg.copy(name = it.trim())); typing = true }, Modifier.fillMaxWidth().testTag("$tag-name-$i"),
                    label = { Text(strings["settings.llamaFlagName"]) }, singleLine = true,
                    isError = level == LlamaArgLevel.FORBIDDEN,
                )
                // A non-focusable popup leaves focus in the name field, so typing goes on while
                // suggestions show. Dismissing or picking one closes it.
                DropdownMenu(typing && matches.isNotEmpty(), { typing = false }, properties = PopupProperties(focusable = false)) {
                    matches.forEach { name ->
                        DropdownMenuItem(text = { Text(name) }, onClick = { set(i, arg.copy(name = name)); typing = false })
                    }
                }
            }
            // Disabled for flags that take no value. Any text already there is kept in the arg.
            OutlinedTextField(
                arg.value, { set(i, arg.copy(value = it)) }, Modifier.weight(1f).testTag("$tag-value-$i"),
                label = { Text(strings["settings.llamaFlagValue"]) }, singleLine = true, enabled = takesValue,
            )
            // Removes by position, so two identical rows are told apart.
            IconButton(onClick = { onChange(args.filterIndexed { j, _ -> j != i }) }) {
                Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
            }
        }
        // A message shows only when the level is not OK and the catalog gave a key. Otherwise the
        // binary's description, if there is one, is shown as a hint.
        if (level != LlamaArgLevel.OK && validation.messageKey != null) {
            Text(
                strings.format(validation.messageKey, *validation.messageArgs.toTypedArray()),
                color = if (level == LlamaArgLevel.FORBIDDEN) MaterialTheme.colorScheme.error else statusWarning,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("$tag-warning-$i"),
            )
        } else if (info != null && info.description.isNotBlank()) {
            SettingHint(info.description)
        }
    }
    // Appends a row with an empty name. It shows no suggestions until a name is typed.
    OutlinedButton(onClick = { onChange(args + LlamaServerArg("")) }, modifier = Modifier.testTag("$tag-add")) {
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
        Text(strings["settings.llamaAddFlag"], Modifier.padding(start = 4.dp))
    }
}
