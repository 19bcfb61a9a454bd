package io.apis.ai.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ChatController
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ConversationType
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.storage.AppPaths
import io.apis.ai.storage.SettingsStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import kotlin.test.assertEquals

/** The Lernmodus tab of the App on a real ChatController, chatting with the LLM stand-in. */
class LearningModeTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var server: Process

    @Before
    fun start() {
        server = ProcessBuilder("python3", "stubs/llm/llm_server.py", "--model", "stand-in:32768").redirectErrorStream(true).start()
        val port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').trim().toInt()
        System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, Files.createTempDirectory("apis-learning").toString())
        SettingsStore.save(
            AppSettings(
                providers = listOf(ProviderConfig("stub", "Stand-in", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$port/v1", model = "stand-in")),
                activeProviderId = "stub",
                checkForUpdatesOnStartup = false,
            ),
        )
    }

    @After
    fun stop() {
        server.destroy()
        System.clearProperty(AppPaths.CONFIG_DIR_PROPERTY)
    }

    @Test
    fun `a new learning conversation is listed, opened and answered`() {
        val controller = ChatController(McpManager()).also { it.init() }
        rule.setContent { App(controller) }
        rule.onNodeWithTag("sidebarTab-LEARNING").performClick()
        rule.onNodeWithTag("newLearningConversation").performClick()
        rule.waitUntil(5_000) { controller.learningConversations.size == 1 }
        val conv = controller.learningConversations.single()
        rule.onNodeWithTag("conversation-${conv.id}").performClick()
        assertEquals(ConversationType.LEARNING, controller.currentConversation!!.type)

        rule.onNodeWithTag("chatInput").performTextInput("Photosynthese erklären")
        rule.onNodeWithTag("send").performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("\"Photosynthese erklären\"", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { !controller.isGenerating }
        assertEquals(ConversationType.LEARNING, controller.conversations.single { it.id == conv.id }.type)
    }
}
