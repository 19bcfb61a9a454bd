/*
 * Renders the System tab of the settings page: start-up and background options, the shell sandbox
 * policy, allowed folders, the attached screens, the user system prompt, speech input and update
 * checks. Like the other tabs, it reads the draft s and reports every edit through onChange as a
 * copy. onSave is used only where an action needs the draft persisted first. Speech settings live
 * in SpeechSection, which holds its own test state and shows fields that depend on the chosen
 * backend. The screen list and the update status are read from ScreenCapture and the controller,
 * not from the draft.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.AppSettings
import io.apis.ai.model.BackgroundNotifications
import io.apis.ai.model.ShellPolicyMode
import io.apis.ai.model.SpeechBackend
import io.apis.ai.tools.ScreenCapture
import io.apis.ai.tools.ScreenInfo
import io.apis.ai.ui.components.SecretTextField
import io.apis.ai.update.UpdateState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** System: start and background, shell policy, allowed folders, screens, system prompt, speech, updates. */
@Composable
internal fun SystemTab(controller: ChatController, s: AppSettings, onChange: (AppSettings) -> Unit, onSave: () -> Unit) {
    val strings = I18n.strings
    SettingsSection(strings["settings.sectionStart"]) {
        SettingSwitch(
            strings["settings.autostart"], s.autostartEnabled, { onChange(s.copy(autostartEnabled = it)) }, "autostart",
        )
        SettingSwitch(
            strings["settings.backgroundService"], s.backgroundServiceEnabled,
            { onChange(s.copy(backgroundServiceEnabled = it)) }, "backgroundService", strings["settings.backgroundServiceHint"],
        )
        // Option labels come from keys built as "settings.notifications" plus the entry name.
        SettingChoice(
            strings["settings.backgroundNotifications"], BackgroundNotifications.entries, s.backgroundNotifications,
            { strings["settings.notifications${it.name}"] }, { onChange(s.copy(backgroundNotifications = it)) },
            "backgroundNotifications",
        )
    }
    SettingsSection(strings["settings.sectionShell"]) {
        SettingSwitch(
            strings["settings.shellSandbox"], s.shellSandboxEnabled, { onChange(s.copy(shellSandboxEnabled = it)) },
            "shellSandbox", strings["settings.shellSandboxHint"],
        )
        SettingChoice(
            strings["settings.shellPolicy"], ShellPolicyMode.entries, s.shellSandboxPolicy, { it.label },
            { onChange(s.copy(shellSandboxPolicy = it)) }, "shellPolicy",
        )
        // The hint follows the current policy: the whitelist hint for WHITELIST, the blacklist
        // hint for any other mode. The text is stored exactly as typed.
        SettingText(
            strings["settings.shellCommands"], s.shellSandboxCommands, { onChange(s.copy(shellSandboxCommands = it)) },
            "shellCommands", singleLine = false,
            hint = strings[if (s.shellSandboxPolicy == ShellPolicyMode.WHITELIST) "settings.shellCommandsWhitelistHint" else "settings.shellCommandsBlacklistHint"],
        )
        SettingInt(
            strings["settings.shellTimeout"], s.shellCommandTimeoutSeconds,
            { onChange(s.copy(shellCommandTimeoutSeconds = it)) }, "shellTimeout",
        )
        SettingSwitch(
            strings["settings.allowDelete"], s.allowAIDeleteFiles, { onChange(s.copy(allowAIDeleteFiles = it)) },
            "allowDelete", strings["settings.allowDeleteHint"],
        )
    }
    SettingsSection(strings["settings.sectionFolders"]) {
        SettingHint(strings["settings.foldersHint"])
        // Removing uses list minus, which drops the first entry equal to that path.
        s.allowedFolders.forEach { folder ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(folder, Modifier.weight(1f), color = textMain)
                IconButton(onClick = { onChange(s.copy(allowedFolders = s.allowedFolders - folder)) }) {
                    Icon(Icons.Filled.Delete, strings["common.remove"], tint = textMuted)
                }
            }
        }
        // The new path is kept in this tab's state, not in the draft, until Add is pressed.
        var newFolder by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SettingText(strings["settings.folderPath"], newFolder, { newFolder = it }, "newFolder")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = {
                    val path = newFolder.trim()
                    if (path.isNotEmpty() && path !in s.allowedFolders) onChange(s.copy(allowedFolders = s.allowedFolders + path))
                    newFolder = ""
                },
                modifier = Modifier.testTag("addFolder"),
            ) {
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
                Text(strings["settings.addFolder"], Modifier.padding(start = 4.dp))
            }
        }
    }
    SettingsSection(strings["settings.sectionScreens"]) {
        var screens by remember { mutableStateOf<List<ScreenInfo>?>(null) }
        // The screen list is read once per entry into the composition, off the UI thread. Any
        // failure is treated as no screens.
        LaunchedEffect(Unit) { screens = withContext(Dispatchers.IO) { runCatching { ScreenCapture.listScreens() }.getOrDefault(emptyList()) } }
        SettingHint(strings["settings.screensHint"])
        // Nothing is shown while the list is still null, that is, while it is loading. An empty
        // result shows the no-screens text.
        screens?.let { list ->
            if (list.isEmpty()) Text(strings["settings.noScreens"], color = textMuted)
            list.forEach { sc ->
                Text(
                    strings.format("settings.screenLine", sc.index, sc.width, sc.height, sc.x, sc.y) +
                        (if (sc.primary) " · " + strings["settings.screenPrimary"] else ""),
                    color = textMain,
                )
            }
        }
    }
    SettingsSection(strings["settings.sectionPrompt"]) {
        SettingText(
            strings["settings.userSystemPrompt"], s.userSystemPrompt, { onChange(s.copy(userSystemPrompt = it)) },
            "userSystemPrompt", singleLine = false,
        )
        SettingSwitch(
            strings["settings.environmentContext"], s.sendEnvironmentContext,
            { onChange(s.copy(sendEnvironmentContext = it)) }, "environmentContext", strings["settings.environmentContextHint"],
        )
    }
    SpeechSection(controller, s, onChange, onSave)
    SettingsSection(strings["settings.sectionUpdates"]) {
        SettingSwitch(
            strings["settings.checkUpdates"], s.checkForUpdatesOnStartup,
            { onChange(s.copy(checkForUpdatesOnStartup = it)) }, "checkUpdates",
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Read from the controller, so the status reflects the current check, not the draft.
            val state = controller.updateState
            Text(
                when (state) {
                    UpdateState.Idle -> ""
                    UpdateState.Checking -> strings["settings.updateChecking"]
                    is UpdateState.UpToDate -> strings.format("settings.updateUpToDate", state.currentVersion)
                    is UpdateState.UpdateAvailable -> strings.format("settings.updateAvailable", state.latestVersion)
                    is UpdateState.Error -> strings.format("settings.updateError", state.message)
                },
                Modifier.weight(1f).testTag("updateState"),
                color = textSecondary,
            )
            // force = true asks for a check now. The button is disabled while a check is running.
            OutlinedButton(
                onClick = { controller.checkForUpdates(force = true) },
                enabled = state != UpdateState.Checking,
                modifier = Modifier.testTag("checkUpdatesNow"),
            ) { Text(strings["settings.checkUpdatesNow"]) }
        }
    }
}

/** Speech input: backend, server, key, model, voice detection, the local whisper server and a test. */
@Composable
private fun SpeechSection(controller: ChatController, s: AppSettings, onChange: (AppSettings) -> Unit, onSave: () -> Unit) {
    val strings = I18n.strings
    val scope = rememberCoroutineScope()
    // The test state belongs to this section, so it resets when the section leaves the
    // composition.
    val testing = remember { mutableStateOf(false) }
    val testOk = remember { mutableStateOf<Boolean?>(null) }
    val testMessage = remember { mutableStateOf("") }
    SettingsSection(strings["settings.sectionSpeech"]) {
        SettingSwitch(strings["settings.speechEnabled"], s.speechEnabled, { onChange(s.copy(speechEnabled = it)) }, "speechEnabled")
        SettingChoice(
            strings["settings.speechBackend"], SpeechBackend.entries, s.speechBackend, { it.label },
            { onChange(s.copy(speechBackend = it)) }, "speechBackend",
        )
        // Trimmed on every keystroke, so leading and trailing spaces never reach the draft. The
        // same holds for the other trimmed speech fields.
        SettingText(strings["settings.speechBaseUrl"], s.speechBaseUrl, { onChange(s.copy(speechBaseUrl = it.trim())) }, "speechBaseUrl")
        // The API key and model fields show only for the OpenAI-compatible backend. Their values
        // stay in the draft when another backend is chosen.
        if (s.speechBackend == SpeechBackend.OPENAI_COMPATIBLE) {
            SecretTextField(
                label = strings["settings.apiKey"],
                value = s.speechApiKey,
                onValueChange = { onChange(s.copy(speechApiKey = it.trim())) },
                modifier = Modifier.testTag("speechApiKey"),
            )
            SettingText(strings["settings.speechModel"], s.speechModel, { onChange(s.copy(speechModel = it.trim())) }, "speechModel")
        }
        SettingText(
            strings["settings.speechLanguage"], s.speechLanguage, { onChange(s.copy(speechLanguage = it.trim())) },
            "speechLanguage", hint = strings["settings.speechLanguageHint"],
        )
        SettingDouble(
            strings["settings.speechVadThreshold"], s.speechVadThreshold, { onChange(s.copy(speechVadThreshold = it)) },
            "speechVadThreshold",
        )
        SettingInt(strings["settings.speechSilenceMs"], s.speechSilenceMs, { onChange(s.copy(speechSilenceMs = it)) }, "speechSilenceMs")
        // Local whisper server fields and controls show only for the whisper.cpp backend.
        if (s.speechBackend == SpeechBackend.WHISPER_CPP) {
            SettingText(
                strings["settings.whisperBinary"], s.whisperServerBinary, { onChange(s.copy(whisperServerBinary = it.trim())) },
                "whisperBinary", hint = strings["settings.whisperBinaryHint"],
            )
            SettingText(
                strings["settings.whisperModel"], s.whisperModelPath, { onChange(s.copy(whisperModelPath = it.trim())) },
                "whisperModel",
            )
            SettingInt(
                strings["settings.whisperPort"], s.whisperServerPort, { onChange(s.copy(whisperServerPort = it)) }, "whisperPort",
            )
            SettingSwitch(
                strings["settings.whisperAutoStart"], s.whisperServerAutoStart,
                { onChange(s.copy(whisperServerAutoStart = it)) }, "whisperAutoStart",
            )
            // The running state and message come from controller.speech, not the draft, so they
            // reflect the live server.
            val speech = controller.speech
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    strings[if (speech.serverRunning) "settings.whisperRunning" else "settings.whisperStopped"],
                    Modifier.weight(1f),
                    color = if (speech.serverRunning) statusSuccess else textMuted,
                )
                // The server starts from the saved settings, so the draft is saved first.
                Button(
                    onClick = { onSave(); speech.startLocalServer() },
                    enabled = !speech.serverRunning,
                    modifier = Modifier.testTag("whisperStart"),
                ) { Text(strings["settings.whisperStart"]) }
                OutlinedButton(
                    onClick = { speech.stopLocalServer() },
                    enabled = speech.serverRunning,
                    modifier = Modifier.testTag("whisperStop"),
                ) { Text(strings["settings.whisperStop"]) }
            }
            // The server message, when present, is shown with a close button that asks the speech
            // component to dismiss it.
            speech.serverMessage?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { SettingHint(it) }
                    IconButton(onClick = { speech.dismissServerMessage() }, Modifier.size(22.dp).testTag("whisperMessageClose")) {
                        Icon(Icons.Filled.Close, strings["common.close"], Modifier.size(12.dp), tint = textMuted)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    testing.value = true
                    testOk.value = null
                    testMessage.value = ""
                    scope.launch { runSpeechTest(s, strings, testing, testOk, testMessage) }
                },
                enabled = !testing.value,
                modifier = Modifier.testTag("speechTest"),
            ) { Text(strings["settings.speechTest"]) }
            if (testing.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = seafoam)
            Text(
                testMessage.value,
                color = when (testOk.value) {
                    true -> statusSuccess
                    false -> MaterialTheme.colorScheme.error
                    null -> textMuted
                },
                modifier = Modifier.testTag("speechTestResult"),
            )
        }
    }
}
