/*
 * Builds the Extensions tab of the settings screen from four sections stacked in order. Skills and
 * rules are read from the controller, and every edit is written back at once through saveSkill or
 * saveRule. MCP servers instead live in the AppSettings draft passed in: they change through
 * onChange and are committed only by onSave, while their status, reload and authorisation come
 * from the controller. The skill library and the MCP registry add entries through those same
 * paths, and the project instructions section only reads the draft's allowed folders.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import io.apis.ai.engine.ChatController
import io.apis.ai.engine.ProjectInstructions
import io.apis.ai.engine.SkillImporter
import io.apis.ai.i18n.I18n
import io.apis.ai.mcp.McpConnectionStatus
import io.apis.ai.model.AppSettings
import io.apis.ai.model.McpLibraryEntry
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.McpServerType
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.SkillActivation
import io.apis.ai.ui.components.RegistryTabSearchFirst
import io.apis.ai.ui.components.RegistryTabSearchSecond
import io.apis.ai.ui.components.RegistryTabSearchThird
import io.apis.ai.ui.components.SecretTextField
import io.apis.ai.ui.components.SkillLibraryDialog
import java.util.UUID
import kotlinx.coroutines.launch

/** Extensions: skills, rules, MCP servers with the registry, and the project instructions found. */
@Composable
internal fun ExtensionsTab(controller: ChatController, s: AppSettings, onChange: (AppSettings) -> Unit, onSave: () -> Unit) {
    // The sections appear in this order; only the MCP section uses the draft settings and the
    // callbacks.
    SkillsSection(controller)
    RulesSection(controller)
    McpSection(controller, s, onChange, onSave)
    ProjectInstructionsSection(s)
}

@Composable
private fun SkillsSection(controller: ChatController) {
    val strings = I18n.strings
    // The import runs in this scope, which belongs to the composition; if the section leaves the
    // screen, a running import is cancelled with it.
    val scope = rememberCoroutineScope()
    var libraryOpen by remember { mutableStateOf(false) }
    var source by remember { mutableStateOf("") }
    // While true, the import button is disabled and shows its busy label, so one source cannot be
    // imported twice at the same time.
    var importing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    SettingsSection(strings["settings.sectionSkills"]) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SettingText(strings["skills.importLabel"], source, { source = it }, "skillSource", hint = strings["skills.importHint"])
            }
            Spacer(Modifier.width(8.dp))
            // The flag is set and the old error cleared before the coroutine starts. A successful
            // import is saved and the source field emptied. Any exception becomes the error text,
            // using toString when it has no message, and finally resets the flag on every outcome.
            OutlinedButton(
                onClick = {
                    importing = true
                    error = null
                    scope.launch {
                        try {
                            controller.saveSkill(SkillImporter.importFromSource(source))
                            source = ""
                        } catch (e: Exception) {
                            error = strings.format("skills.importError", e.message ?: e.toString())
                        } finally {
                            importing = false
                        }
                    }
                },
                enabled = source.isNotBlank() && !importing,
                modifier = Modifier.testTag("skillImport"),
            ) { Text(strings[if (importing) "skills.importing" else "skills.import"]) }
            Spacer(Modifier.width(8.dp))
            // Opens the skill library dialog, shown below while libraryOpen is true.
            Button(onClick = { libraryOpen = true }, modifier = Modifier.testTag("skillLibrary")) {
                Text(strings["skills.libraryTitle"])
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The hint shows only with no skills; otherwise each skill gets its own row.
        if (controller.skills.isEmpty()) SettingHint(strings["settings.noSkills"])
        controller.skills.forEach { skill -> SkillRow(controller, skill) }
    }
    if (libraryOpen) {
        // The dialog is given the ids already present; each skill it imports goes to saveSkill,
        // the same path a source import uses.
        SkillLibraryDialog(
            existingIds = controller.skills.map { it.id }.toSet(),
            onImported = { controller.saveSkill(it) },
            onDismiss = { libraryOpen = false },
        )
    }
}

@Composable
private fun SkillRow(controller: ChatController, skill: Skill) {
    val strings = I18n.strings
    // The row keeps no local state: every control saves a copy of the skill with changed meta at
    // once.
    val meta = skill.meta
    Column(Modifier.testTag("skill-${skill.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(skill.name, color = textMain, fontWeight = FontWeight.SemiBold)
                if (skill.description.isNotBlank()) SettingHint(skill.description)
            }
            IconButton(onClick = { controller.deleteSkill(skill.id) }) {
                Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
            }
        }
        SettingSwitch(strings["settings.enabled"], meta.enabled, { controller.saveSkill(skill.copy(meta = meta.copy(enabled = it))) }, "skillEnabled-${skill.id}")
        // One choice is stored as four booleans with only the chosen one true; picking TOOL saves
        // always, trigger and manual as false and tool as true, and SkillActivation.of reads the
        // choice back from them.
        SettingChoice(
            strings["settings.skillActivation"], SkillActivation.entries, SkillActivation.of(meta),
            { strings["settings.skillActivation${it.name}"] },
            { a ->
                controller.saveSkill(
                    skill.copy(
                        meta = meta.copy(
                            always = a == SkillActivation.ALWAYS, trigger = a == SkillActivation.TRIGGER,
                            tool = a == SkillActivation.TOOL, manual = a == SkillActivation.MANUAL,
                        ),
                    ),
                )
            },
            "skillActivation-${skill.id}",
        )
        // Globs and keywords are shown only for TRIGGER; switching away hides them, but copy keeps
        // them in the meta.
        if (SkillActivation.of(meta) == SkillActivation.TRIGGER) {
            SettingLines(
                strings["settings.triggerGlobs"], meta.triggers.globs,
                { controller.saveSkill(skill.copy(meta = meta.copy(triggers = meta.triggers.copy(globs = it)))) }, "skillGlobs-${skill.id}",
            )
            SettingLines(
                strings["settings.triggerKeywords"], meta.triggers.keywords,
                { controller.saveSkill(skill.copy(meta = meta.copy(triggers = meta.triggers.copy(keywords = it)))) }, "skillKeywords-${skill.id}",
            )
        }
    }
}

/** Rules are saved through the controller as they are edited. */
@Composable
private fun RulesSection(controller: ChatController) {
    val strings = I18n.strings
    SettingsSection(strings["settings.sectionRules"]) {
        SettingHint(strings["settings.rulesHint"])
        // Each rule control saves a copy of the current rule at once, so every keystroke in a
        // field is a separate saveRule.
        controller.rules.forEach { rule ->
            Column(Modifier.testTag("rule-${rule.id}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        SettingText(strings["settings.ruleName"], rule.name, { controller.saveRule(rule.copy(name = it)) }, "ruleName-${rule.id}")
                    }
                    IconButton(onClick = { controller.deleteRule(rule.id) }) {
                        Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
                    }
                }
                SettingSwitch(strings["settings.enabled"], rule.enabled, { controller.saveRule(rule.copy(enabled = it)) }, "ruleEnabled-${rule.id}")
                SettingText(
                    strings["settings.ruleContent"], rule.content, { controller.saveRule(rule.copy(content = it)) },
                    "ruleContent-${rule.id}", singleLine = false,
                )
                SettingLines(
                    strings["settings.triggerGlobs"], rule.triggers.globs,
                    { controller.saveRule(rule.copy(triggers = rule.triggers.copy(globs = it))) }, "ruleGlobs-${rule.id}",
                    strings["settings.ruleTriggersHint"],
                )
                SettingLines(
                    strings["settings.triggerKeywords"], rule.triggers.keywords,
                    { controller.saveRule(rule.copy(triggers = rule.triggers.copy(keywords = it))) }, "ruleKeywords-${rule.id}",
                )
            }
        }
        // A new rule gets a random UUID and the default name; every other field takes Rule's
        // defaults.
        OutlinedButton(
            onClick = { controller.saveRule(Rule(id = UUID.randomUUID().toString(), name = strings["settings.ruleNew"])) },
            modifier = Modifier.testTag("addRule"),
        ) {
            Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
            Text(strings["settings.addRule"], Modifier.padding(start = 4.dp))
        }
    }
}

/**
 * MCP servers of the draft: add stdio or HTTP servers, edit them, see their status, reload and
 * authorise them; connecting uses the saved settings, so those buttons save an unsaved server first.
 */
@Composable
private fun McpSection(controller: ChatController, s: AppSettings, onChange: (AppSettings) -> Unit, onSave: () -> Unit) {
    val strings = I18n.strings
    // Replaces the whole server list in the draft and passes it to onChange; nothing is saved
    // until onSave.
    fun setServers(list: List<McpServerConfig>) = onChange(s.copy(mcpServers = list))
    fun add(config: McpServerConfig) {
        // The config's id is kept when it is non-blank and not used yet, otherwise a random UUID
        // is used. The add buttons pass "", so they always get a UUID, and a registry template
        // whose id is taken gets a new one, letting two copies exist side by side.
        val id = config.id.takeIf { id -> id.isNotBlank() && s.mcpServers.none { it.id == id } } ?: UUID.randomUUID().toString()
        setServers(s.mcpServers + config.copy(id = id))
    }
    SettingsSection(strings["settings.sectionMcp"]) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // One add button per server type, each starting a server of that type with the default
            // name.
            McpServerType.entries.forEach { type ->
                OutlinedButton(
                    onClick = { add(McpServerConfig(id = "", name = strings["settings.mcpNewServer"], type = type)) },
                    modifier = Modifier.testTag("addMcp-${type.name}"),
                ) {
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
                    Text(strings["settings.mcpAdd${type.name}"], Modifier.padding(start = 4.dp))
                }
            }
            Spacer(Modifier.weight(1f))
            // A spinner shows while the controller is connecting.
            if (controller.mcpConnecting) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = seafoam)
            // Saves the draft; connecting works from the saved settings.
            Button(onClick = onSave, modifier = Modifier.testTag("mcpConnect")) { Text(strings["settings.mcpSaveConnect"]) }
        }
        // saved compares the whole config, so any unsaved edit to a server counts as unsaved:
        // after renaming it in the draft, its status reads unsaved and its reload button saves
        // instead.
        s.mcpServers.forEach { server ->
            McpServerCard(
                controller, server, saved = server in controller.settings.mcpServers,
                onUpdate = { updated -> setServers(s.mcpServers.map { if (it.id == server.id) updated else it }) },
                onRemove = { setServers(s.mcpServers.filter { it.id != server.id }) },
                onSave = onSave,
            )
        }
        // Registry entries are added through add, so their ids pass the same check as new servers.
        RegistryBrowser(onAdd = { entry -> add(entry.template) })
    }
}

@Composable
private fun McpServerCard(
    controller: ChatController,
    server: McpServerConfig,
    saved: Boolean,
    onUpdate: (McpServerConfig) -> Unit,
    onRemove: () -> Unit,
    onSave: () -> Unit,
) {
    val strings = I18n.strings
    // Matched by config id; null when the controller reports no status for this server.
    val status = controller.mcpServerStatuses.firstOrNull { it.config.id == server.id }
    val id = server.id
    Surface(
        Modifier.fillMaxWidth().testTag("mcp-$id"),
        shape = MaterialTheme.shapes.small,
        color = bgMain,
        border = BorderStroke(1.dp, borderPrompt),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    SettingText(strings["settings.mcpName"], server.name, { onUpdate(server.copy(name = it)) }, "mcpName-$id")
                }
                IconButton(onClick = onRemove, modifier = Modifier.testTag("removeMcp-$id")) {
                    Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
                }
            }
            // The order of cases matters: disabled beats unsaved, and unsaved beats any connection
            // state. Connecting shows while this id reloads, or during a connect that has no
            // status for it yet. An enabled, saved server with no status and no connect running
            // reads "not connected".
            val (statusText, statusColor) = when {
                !server.enabled -> strings["settings.mcpDisabled"] to textMuted
                !saved -> strings["settings.mcpUnsaved"] to textMuted
                id in controller.mcpReloadingServerIds || (status == null && controller.mcpConnecting) ->
                    strings["settings.mcpConnecting"] to textMuted
                status == null -> strings["settings.mcpNotConnected"] to textMuted
                status.status == McpConnectionStatus.CONNECTED -> strings.format("settings.mcpConnected", status.toolCount) to statusSuccess
                status.status == McpConnectionStatus.OAUTH_REQUIRED -> strings["settings.mcpOAuthRequired"] to statusWarning
                else -> strings.format("settings.mcpFailed", status.errorMessage ?: "") to MaterialTheme.colorScheme.error
            }
            Text(statusText, color = statusColor, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("mcpStatus-$id"))
            // Progress text of an authorisation shows only while the controller holds one for this
            // id.
            controller.mcpAuthProgress[id]?.let { SettingHint(it) }
            SettingSwitch(strings["settings.enabled"], server.enabled, { onUpdate(server.copy(enabled = it)) }, "mcpEnabled-$id")
            SettingSwitch(
                strings["settings.mcpPlanMode"], server.enabledInPlanMode, { onUpdate(server.copy(enabledInPlanMode = it)) },
                "mcpPlanMode-$id",
            )
            SettingChoice(
                strings["settings.mcpType"], McpServerType.entries, server.type, { strings["settings.mcpType${it.name}"] },
                { onUpdate(server.copy(type = it)) }, "mcpType-$id",
            )
            if (server.type == McpServerType.STDIO) {
                // The command is trimmed before it goes into the draft; the URL below is handled
                // the same way.
                SettingText(strings["settings.mcpCommand"], server.command, { onUpdate(server.copy(command = it.trim())) }, "mcpCommand-$id")
                SettingLines(strings["settings.mcpArgs"], server.args, { onUpdate(server.copy(args = it)) }, "mcpArgs-$id", strings["settings.mcpArgsHint"])
                SettingPairs(strings["settings.mcpEnv"], server.env, { onUpdate(server.copy(env = it)) }, "mcpEnv-$id")
            } else {
                SettingText(strings["settings.mcpUrl"], server.url, { onUpdate(server.copy(url = it.trim())) }, "mcpUrl-$id")
                SettingPairs(strings["settings.mcpHeaders"], server.headers, { onUpdate(server.copy(headers = it)) }, "mcpHeaders-$id")
                SettingLines(strings["settings.mcpScopes"], server.oauthScopes, { onUpdate(server.copy(oauthScopes = it)) }, "mcpScopes-$id")
                // A blank client id is stored as null rather than an empty string; the client
                // secret below keeps the same rule.
                SettingText(
                    strings["settings.mcpClientId"], server.oauthClientId ?: "",
                    { onUpdate(server.copy(oauthClientId = it.trim().ifBlank { null })) }, "mcpClientId-$id",
                )
                SecretTextField(
                    label = strings["settings.mcpClientSecret"],
                    value = server.oauthClientSecret ?: "",
                    onValueChange = { onUpdate(server.copy(oauthClientSecret = it.trim().ifBlank { null })) },
                    modifier = Modifier.fillMaxWidth().testTag("mcpClientSecret-$id"),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A saved server reloads on its own; an unsaved one triggers onSave instead, which
                // commits the whole draft. The button stays disabled while the server is off or
                // already reloading.
                OutlinedButton(
                    onClick = { if (saved) controller.reloadMcpServer(id) else onSave() },
                    enabled = server.enabled && id !in controller.mcpReloadingServerIds,
                    modifier = Modifier.testTag("reloadMcp-$id"),
                ) { Text(strings["settings.mcpReload"]) }
                // Only remote servers offer authorisation; an unsaved server is saved first, then
                // authorised with the config from this card, and the button stays disabled while
                // this id is authorising.
                if (server.isRemote) {
                    OutlinedButton(
                        onClick = { if (!saved) onSave(); controller.authorizeMcpServer(server) },
                        enabled = id !in controller.mcpAuthorizingIds,
                        modifier = Modifier.testTag("authorizeMcp-$id"),
                    ) { Text(strings["settings.mcpAuthorize"]) }
                }
            }
        }
    }
}

/** The MCP registry: opened, it loads the first page; search starts over, "more" appends. */
@Composable
private fun RegistryBrowser(onAdd: (McpLibraryEntry) -> Unit) {
    val strings = I18n.strings
    val scope = rememberCoroutineScope()
    // While closed only the open button is composed, and the early return skips everything below.
    var open by remember { mutableStateOf(false) }
    // These holders are passed as MutableState objects to all three RegistryTabSearch functions,
    // so the first load, a search and "more" share one query, loading flag, error, cursor and
    // list.
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val cursor = remember { mutableStateOf<String?>(null) }
    val entries = remember { mutableStateOf<List<McpLibraryEntry>>(emptyList()) }
    if (!open) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.testTag("mcpRegistry")) { Text(strings["settings.mcpRegistry"]) }
        return
    }
    // Keyed on Unit, this runs once each time the browser opens, because it is composed only after
    // open is set; the effect's scope is passed in.
    LaunchedEffect(Unit) { RegistryTabSearchFirst(query, loading, error, cursor, entries)(this) }
    Text(strings["settings.mcpRegistry"], color = textMain, fontWeight = FontWeight.SemiBold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            SettingText(strings["skills.searchLabel"], query.value, { query.value = it }, "mcpRegistryQuery")
        }
        Spacer(Modifier.width(8.dp))
        // The search runs in the remembered scope and cannot start again while one is loading.
        OutlinedButton(
            onClick = { scope.launch { RegistryTabSearchSecond(query, loading, error, cursor, entries)(this) } },
            enabled = !loading.value,
            modifier = Modifier.testTag("mcpRegistrySearch"),
        ) { Text(strings["settings.search"]) }
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    // "No results" shows only when idle, without an error, and with an empty list.
    if (!loading.value && error.value.isBlank() && entries.value.isEmpty()) SettingHint(strings["skills.noResults"])
    entries.value.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("registryEntry-${entry.id}")) {
            Column(Modifier.weight(1f)) {
                Text(entry.title, color = textMain)
                SettingHint(entry.description)
            }
            OutlinedButton(onClick = { onAdd(entry) }, modifier = Modifier.testTag("registryAdd-${entry.id}")) { Text(strings["skills.add"]) }
        }
    }
    if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = seafoam)
    // "More" is offered only when there is a cursor and nothing is loading.
    if (cursor.value != null && !loading.value) {
        OutlinedButton(
            onClick = { scope.launch { RegistryTabSearchThird(query, loading, error, cursor, entries)(this) } },
            modifier = Modifier.testTag("mcpRegistryMore"),
        ) { Text(strings["settings.loadMore"]) }
    }
}

/** The AGENTS.md files the allowed folders hold; they go into the system prompt of chats there. */
@Composable
private fun ProjectInstructionsSection(s: AppSettings) {
    val strings = I18n.strings
    SettingsSection(strings["settings.sectionProjectInstructions"]) {
        // The hint names the file looked for, ProjectInstructions.FILE_NAME.
        SettingHint(strings.format("settings.projectInstructionsHint", ProjectInstructions.FILE_NAME))
        if (s.allowedFolders.isEmpty()) SettingHint(strings["settings.noFolders"])
        s.allowedFolders.forEach { folder ->
            val files = remember(folder, s.allowedFolders) { ProjectInstructions.candidateFiles(folder, s.allowedFolders) }
            Text(folder, color = textMain)
            if (files.isEmpty()) SettingHint(strings["settings.noProjectInstructions"])
            // Each file found is listed as a bullet under its folder.
            files.forEach { SettingHint("• $it") }
        }
    }
}
