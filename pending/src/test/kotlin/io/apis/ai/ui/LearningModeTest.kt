package io.apis.ai.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ControllerFixture
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.model.ConversationType
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

/** The Lernmodus tab of the App on a real ChatController, chatting with the LLM stand-in. */
class LearningModeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `a new learning conversation is listed, opened and answered`() {
        ControllerFixture.useStandIn()
        val controller = ControllerFixture.controller()
        rule.setContent { App(controller) }
        rule.onNodeWithTag("sidebarTab-LEARNING").performClick()
        val before = controller.learningConversations.map { it.id }.toSet()
        rule.onNodeWithTag("newLearningConversation").performClick()
        val conv = ControllerFixture.eventually { controller.learningConversations.firstOrNull { it.id !in before } }
        rule.onNodeWithTag("conversation-${conv.id}").performClick()
        assertEquals(ConversationType.LEARNING, controller.currentConversation!!.type)

        rule.onNodeWithTag("chatInput").performTextInput("Photosynthese erklären")
        rule.onNodeWithTag("send").performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("\"Photosynthese erklären\"", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { !controller.isGenerating }
        assertEquals(ConversationType.LEARNING, controller.conversations.single { it.id == conv.id }.type)
        controller.close()
    }
}
