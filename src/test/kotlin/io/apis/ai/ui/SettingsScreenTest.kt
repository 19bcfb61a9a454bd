/*
 * Tests the settings screen, opened from the sidebar of App on a real ChatController. The tests
 * use a Python LLM stub that starts with each instance, a stub llama-server and MCP stubs. open
 * writes the starting settings into a temp config directory, builds and initialises the
 * controller, shows App and opens settings. The helpers click, choose and type act on tagged
 * nodes, and chat sends a message and waits for the answer. Each test changes settings through the
 * UI and then checks the controller, SettingsStore or a real chat turn. stop ends the started
 * processes and restores the language and the system properties.
 */
package io.apis.ai.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.mcp.McpConnectionStatus
import io.apis.ai.mcp.McpManager
import io.apis.ai.mcp.McpRegistry
import io.apis.ai.mcp.McpTestServers
import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.ShellPolicyMode
import io.apis.ai.model.ThemeId
import io.apis.ai.model.ThemeMode
import io.apis.ai.storage.AppPaths
import io.apis.ai.storage.SettingsStore
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test

/** The settings screen, opened from the sidebar of the window on a real ChatController, with the LLM, llama-server and MCP stand-ins of stubs/. */
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Temp directory for the config, the MCP shared folder and the fake llama home of each test.
     */
    private val dir: Path = Files.createTempDirectory("apis-settings")
    /**
     * Captures the three properties before any test changes them; stop sets each back, or clears
     * it when it was unset.
     */
    private val saved = listOf("user.home", AppPaths.CONFIG_DIR_PROPERTY, McpRegistry.BASE_URL_PROPERTY).associateWith { System.getProperty(it) }
    /**
     * The stub is started with a model name and a context size after the colon; the context test
     * later expects that 32768 to show up.
     */
    private val llm = ProcessBuilder("python3", "stubs/llm/llm_server.py", "--model", "stand-in:32768").redirectErrorStream(true).start()
    /**
     * Blocks until the stub prints its first line and takes the port after the last colon in it.
     */
    private val port = llm.inputStream.bufferedReader().readLine().substringAfterLast(':').trim().toInt()
    private val standIn = ProviderConfig("stub", "Stand-in", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$port/v1", model = "stand-in")
    private var mcp: Process? = null
    private lateinit var controller: ChatController

    /**
     * The config directory is set before the save so both the settings file and the controller use
     * the temp directory, and the update check is turned off.
     */
    private fun open(settings: AppSettings) {
        System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, dir.resolve("config").toString())
        SettingsStore.save(settings.copy(checkForUpdatesOnStartup = false))
        // init runs before setContent so the screen starts from the loaded settings.
        controller = ChatController(McpManager()).also { it.init() }
        rule.setContent { App(controller) }
        click("openSettings")
    }

    @After
    fun stop() {
        // Stops a llama-server the UI may have started, even when a test failed before pressing
        // stop.
        LocalLlamaServer.stopManually()
        // mcp is null unless a test started the registry stub.
        McpTestServers.stop(llm, mcp)
        // The language is reset because a test switches the UI to French.
        I18n.setLanguage(I18n.SOURCE_LANGUAGE)
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    private fun tag(t: String): SemanticsNodeInteraction = rule.onNodeWithTag(t, useUnmergedTree = true)
    /** Scrolls the node into view where it sits in the scrolled tab content, then clicks it. */
    private fun click(t: String) = tag(t).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Opens the dropdown tagged choice, then clicks its option, whose tag is choice-option.
     */
    private fun choose(choice: String, option: String) { click(choice); tag("$choice-$option").performClick() }
    /**
     * Replacement overwrites the whole field instead of appending to it.
     */
    private fun type(t: String, text: String) = tag(t).performScrollTo().performTextReplacement(text)

    /** Sends [text] in a new conversation and waits for the answer. */
    private fun chat(text: String): String {
        // A new conversation each time keeps toolCall down to this one turn.
        controller.newConversation()
        controller.sendMessage(text)
        // Waits up to 30 s for an assistant message and for generation to end; all messages are
        // joined so tool output is included in the result.
        rule.waitUntil(30_000) { controller.currentConversation!!.messages.any { it.role == MessageRole.ASSISTANT } && !controller.isGenerating }
        return controller.currentConversation!!.messages.joinToString("\n") { it.content }
    }

    /**
     * single() fails unless the current conversation holds exactly one tool call.
     */
    private fun toolCall(): StoredToolCall = controller.currentConversation!!.messages.flatMap { it.toolCalls }.single()

    @Test
    fun `language and theme are switched and kept after closing`() {
        // Starts in German; the wait below treats the French word Apparence on screen as proof
        // that the save re-rendered the UI in French.
        open(AppSettings(language = "de"))
        choose("language", "fr")
        click("settingsSave")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Apparence")).fetchSemanticsNodes().isNotEmpty() }
        choose("theme", "OCEAN")
        choose("themeMode", "LIGHT")
        // After closing, both the controller's settings and the stored settings must carry French,
        // OCEAN and LIGHT.
        click("settingsClose")
        rule.waitForIdle()
        for (s in listOf(controller.settings, SettingsStore.load())) {
            assertEquals(Triple("fr", ThemeId.OCEAN, ThemeMode.LIGHT), Triple(s.language, s.themeId, s.themeMode))
        }
    }

    @Test
    fun `a provider added with its base URL and key lists its models, detects its context and answers`() {
        open(AppSettings(providers = emptyList()))
        click("settingsTab-PROVIDERS")
        click("addProvider-OPENAI_COMPATIBLE")
        // Saving first gives the new provider an id in the controller's settings; the following
        // field tags are built from it.
        click("settingsSave")
        val id = controller.settings.providers.single().id
        type("baseUrl-$id", standIn.baseUrl)
        type("apiKey-$id", "sk-test-4711")
        click("refreshModels-$id")
        // Models appear only after refreshing against the base URL and key typed in, so the picker
        // is awaited for up to 15 s.
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("modelPick-$id").fetchSemanticsNodes().isNotEmpty() }
        choose("modelPick-$id", "stand-in")
        click("detectContext-$id")
        // 32768 is the context size the stub was started with.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("32768")).fetchSemanticsNodes().isNotEmpty() }
        choose("activeProvider", id)
        click("settingsSave")
        val p = SettingsStore.load().providers.single()
        assertEquals(listOf(standIn.baseUrl, "sk-test-4711", "stand-in", "32768", id), listOf(p.baseUrl, p.apiKey, p.model, p.contextWindow.toString(), controller.settings.activeProviderId))
        // The stub is expected to count the words it receives; Hallo Welt has two.
        assertTrue("You wrote 2 words" in chat("Hallo Welt"))
    }

    @Test
    fun `a command the shell policy set here forbids is refused`() {
        open(AppSettings(providers = listOf(standIn), activeProviderId = "stub", allowedFolders = listOf(dir.toString())))
        // Before the policy is changed, date runs without error; the tool's result is passed as
        // the failure message.
        chat("call shell_cmd {\"command\": \"date\"}")
        assertTrue(!toolCall().isError, toolCall().result)
        click("settingsTab-SYSTEM")
        // With BLACKLIST and date in the list, the same call made after saving must come back as
        // an error.
        choose("shellPolicy", ShellPolicyMode.BLACKLIST.name)
        type("shellCommands", "date")
        click("settingsSave")
        assertEquals(ShellPolicyMode.BLACKLIST to "date", controller.settings.let { it.shellSandboxPolicy to it.shellSandboxCommands })
        chat("call shell_cmd {\"command\": \"date\"}")
        assertTrue(toolCall().isError, toolCall().result)
    }

    @Test
    fun `an MCP server taken from the registry and pointed at its local program connects and its tool is used`() {
        // The file name in the shared folder is what the directory listing must later contain.
        val shared = Files.createDirectories(dir.resolve("shared"))
        Files.writeString(shared.resolve("notes-4711.txt"), "x")
        val (registry, registryPort) = McpTestServers.startStub("mcp_registry_server.py", "--data", "stubs/mcp-registry-sample.json")
        // Kept in mcp so stop ends the registry stub.
        mcp = registry
        // The base URL is set before open so the registry search reaches the stub.
        System.setProperty(McpRegistry.BASE_URL_PROPERTY, "http://127.0.0.1:$registryPort/v0/servers")
        open(AppSettings(providers = listOf(standIn), activeProviderId = "stub"))
        click("settingsTab-SKILLS")
        click("mcpRegistry")
        type("mcpRegistryQuery", "files")
        click("mcpRegistrySearch")
        val entry = "registryAdd-registry:io.github.modelcontextprotocol/server-filesystem"
        rule.waitUntil(15_000) { rule.onAllNodesWithTag(entry, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        click(entry)
        // Adding the registry entry creates a server with a generated id; it is read back from the
        // one node whose tag starts with mcpName-.
        val id = rule.onAllNodes(SemanticsMatcher("an MCP name field") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("mcpName-") == true })
            .fetchSemanticsNodes().single().config[SemanticsProperties.TestTag].removePrefix("mcpName-")
        type("mcpName-$id", "fs")
        // The command is pointed at the local filesystem server program, and its argument at the
        // shared folder.
        type("mcpCommand-$id", McpTestServers.bin("mcp-server-filesystem"))
        type("mcpArgs-$id", shared.toString())
        click("mcpConnect")
        // Connecting may start a process, so up to 60 s are allowed for the CONNECTED status.
        rule.waitUntil(60_000) { controller.mcpServerStatuses.any { it.config.id == id && it.status == McpConnectionStatus.CONNECTED } }
        val tools = controller.mcpServerStatuses.single().toolCount
        // The status text is the connected string formatted with the reported number of tools.
        tag("mcpStatus-$id").assert(hasText(I18n.strings.format("settings.mcpConnected", tools)))
        // The tool name takes the prefix fs__ from the server name typed in above.
        chat("call fs__list_directory {\"path\": \"$shared\"}")
        assertTrue("notes-4711.txt" in toolCall().result.orEmpty(), toolCall().result)
        // Reconnecting the saved server restarts just its one process.
        click("reloadMcp-$id")
        // Waits until the reload of this server is done and no connection is in progress.
        rule.waitUntil(60_000) { id !in controller.mcpReloadingServerIds && !controller.mcpConnecting }
        // Exactly one live process may have the shared path in its command line, so the old
        // process is gone and only one new one was started.
        rule.waitUntil(10_000) { ProcessHandle.allProcesses().filter { it.isAlive && "$shared" in it.info().commandLine().orElse("") }.count() == 1L }
    }

    @Test
    fun `the local llama-server is started and stopped from the screen, and a managed flag is flagged`() {
        // A fake home with .local/bin/llama-server linked to the stub; user.home is pointed at it
        // right after.
        val home = File(dir.toFile(), "home/.local/bin").apply { mkdirs() }
        Files.createSymbolicLink(File(home, "llama-server").toPath(), File("stubs/llama-server").absoluteFile.toPath())
        System.setProperty("user.home", File(dir.toFile(), "home").path)
        val models = File(dir.toFile(), "models").apply { mkdirs() }
        // The model file starts with the bytes GGUF followed by 20 zero bytes, and is named alpha
        // to match the provider's model.
        File(models, "alpha.gguf").writeBytes("GGUF".toByteArray() + ByteArray(20))
        // Opening and closing a socket on port 0 yields a port that is free at this moment.
        val llamaPort = ServerSocket(0).use { it.localPort }
        val llama = ProviderConfig(
            "llama", "Llama (lokal)", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$llamaPort/v1",
            model = "alpha", manualFolders = listOf(models.path), contextWindow = 4096,
        )
        open(AppSettings(providers = listOf(llama), activeProviderId = "llama"))
        click("settingsTab-PROVIDERS")
        click("llamaArgs-llama-add")
        // An extra argument named port is expected to get a warning on row 0.
        type("llamaArgs-llama-name-0", "port")
        tag("llamaArgs-llama-warning-0").assertExists()
        click("llamaStart")
        // Waits for the server flag, then for the running label; stopping is checked the same way.
        rule.waitUntil(60_000) { LocalLlamaServer.isRunning }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(I18n.strings["settings.llamaRunning"])).fetchSemanticsNodes().isNotEmpty() }
        click("llamaStop")
        rule.waitUntil(10_000) { !LocalLlamaServer.isRunning }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(I18n.strings["settings.llamaStopped"])).fetchSemanticsNodes().isNotEmpty() }
    }
}
