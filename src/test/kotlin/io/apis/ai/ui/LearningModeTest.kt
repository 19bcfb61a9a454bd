/*
 * Gets a controller from ControllerFixture that talks to the local LLM server script, shows the
 * App, switches the sidebar to the learning tab and starts a learning conversation. After one
 * message and its echoed answer, a second learning conversation is started, and the first is
 * picked again from the list, where the earlier exchange must show. The controller is closed at
 * the end.
 */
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
    fun `a new learning conversation is answered, listed and opened again`() {
        ControllerFixture.useStandIn()
        val controller = ControllerFixture.controller()
        rule.setContent { App(controller) }
        rule.onNodeWithTag("sidebarTab-LEARNING").performClick()
        rule.onNodeWithTag("newLearningConversation").performClick()
        // The current conversation is read right after the click, so the new conversation must
        // already be current with the type LEARNING.
        val conv = controller.currentConversation!!
        assertEquals(ConversationType.LEARNING, conv.type)

        rule.onNodeWithTag("chatInput").performTextInput("Photosynthese erklären")
        rule.onNodeWithTag("send").performClick()
        // The answer quotes the prompt, so this text appears only once the answer has arrived.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("\"Photosynthese erklären\"", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The test also waits for the conversation to be listed, because it is opened from that
        // list below.
        rule.waitUntil(10_000) { !controller.isGenerating && controller.learningConversations.any { it.id == conv.id } }

        // Another learning chat, then the first one opened again from the list.
        rule.onNodeWithTag("newLearningConversation").performClick()
        // Another conversation is current once the second one has been created.
        rule.waitUntil(5_000) { controller.currentConversation?.id != conv.id }
        rule.onNodeWithTag("conversation-${conv.id}").performClick()
        rule.waitUntil(5_000) { controller.currentConversation?.id == conv.id }
        rule.onNode(hasText("\"Photosynthese erklären\"", substring = true)).assertExists()
        controller.close()
    }
}
