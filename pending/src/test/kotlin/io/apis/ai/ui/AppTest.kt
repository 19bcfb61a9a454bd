package io.apis.ai.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import io.apis.ai.engine.ChatController
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.storage.AppPaths
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.SettingsStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The App composable on a real ChatController, talking to the LLM stand-in from stubs/. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var server: Process
    private lateinit var controller: ChatController
    private lateinit var folder: Path

    @Before
    fun start() {
        server = ProcessBuilder("python3", "stubs/llm/llm_server.py", "--model", "stand-in:32768").redirectErrorStream(true).start()
        val port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').trim().toInt()
        val dir = Files.createTempDirectory("apis-app")
        System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, dir.resolve("config").toString())
        folder = Files.createDirectories(dir.resolve("work"))
        Files.writeString(folder.resolve("notes-4711.txt"), "x")
        SettingsStore.save(
            AppSettings(
                providers = listOf(ProviderConfig("stub", "Stand-in", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$port/v1", model = "stand-in")),
                activeProviderId = "stub",
                allowedFolders = listOf(folder.toString()),
                checkForUpdatesOnStartup = false,
            ),
        )
        controller = ChatController(McpManager()).also { it.init() }
        rule.setContent { App(controller) }
    }

    @After
    fun stop() {
        server.destroy()
        System.clearProperty(AppPaths.CONFIG_DIR_PROPERTY)
    }

    private fun send(text: String) {
        rule.onNodeWithTag("chatInput").performTextInput(text)
        rule.onNodeWithTag("send").performClick()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a message typed in the window gets the streamed answer`() {
        send("Hallo Welt")
        waitForText("You wrote 2 words: \"Hallo Welt\"")
        rule.waitUntil(10_000) { !controller.isGenerating }
        assertEquals(2, controller.currentConversation!!.messages.count { it.role.name in setOf("USER", "ASSISTANT") })
    }

    @Test
    fun `a folder tool call asked for in the chat runs and its result comes back`() {
        send("call local_list_dir {\"path\": \"$folder\"}")
        waitForText("local_list_dir")
        waitForText("notes-4711.txt")
        rule.waitUntil(10_000) { !controller.isGenerating }
        val call = controller.currentConversation!!.messages.flatMap { it.toolCalls }.single()
        assertTrue(call.result!!.contains("notes-4711.txt") && !call.isError)
    }

    @Test
    fun `a conversation is renamed inline and deleted from the sidebar`() {
        val id = controller.currentConversationId!!
        rule.onNodeWithTag("conversation-$id").performClick()
        rule.onNodeWithTag("rename", useUnmergedTree = true).performClick()
        rule.onNodeWithTag("renameField").performTextClearance()
        rule.onNodeWithTag("renameField").performTextInput("Reiseplanung")
        rule.onNodeWithTag("renameField").performKeyInput { pressKey(Key.Enter) }
        rule.waitUntil(5_000) { controller.conversations.any { it.id == id && it.title == "Reiseplanung" } }
        rule.onNodeWithText("Reiseplanung").assertExists()

        rule.onNodeWithTag("newConversation").performClick()
        rule.waitUntil(5_000) { controller.conversations.size == 2 }
        rule.onNodeWithTag("conversation-$id").performClick()
        rule.onNodeWithTag("delete", useUnmergedTree = true).performClick()
        rule.waitUntil(5_000) { controller.conversations.none { it.id == id } }
        assertEquals(null, ConversationStore.load(id))
    }
}
