package io.apis.ai.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.engine.ControllerFixture.eventually
import io.apis.ai.engine.ControllerFixture.useStandIn
import io.apis.ai.i18n.I18n
import io.apis.ai.model.CustomScript
import io.apis.ai.model.MessageKind
import io.apis.ai.model.ScriptArgBinding
import io.apis.ai.model.ScriptArgSource
import io.apis.ai.model.ScriptArgument
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.ScriptStore
import io.apis.ai.storage.WorkflowStore
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import kotlin.test.assertEquals

class WorkflowRunScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `a workflow started from the list asks for its input and its run screen shows the steps`() {
        useStandIn()
        val file = Files.createTempFile("wf-ui", ".sh")
        // The script prints abgelegt: followed by its first argument.
        Files.writeString(file, "echo \"abgelegt:\$1\"\n")
        ScriptStore.save(CustomScript("s-ui", "Ablage", file.toString(), arguments = listOf(ScriptArgument("ziel", "ziel"))))
        // A chain of input, two agents and a script step; the script's ziel argument is bound to
        // the fixed value Ordner-7.
        val nodes = listOf(
            WorkflowNode("ui-in", WorkflowNodeType.INPUT, "Thema"),
            WorkflowNode("ui-a1", title = "Sammeln", prompt = "Sammle Ideen"),
            WorkflowNode("ui-a2", title = "Ordnen", prompt = "Ordne die Ideen"),
            WorkflowNode("ui-sc", WorkflowNodeType.SCRIPT, "Ablegen", scriptId = "s-ui", scriptArgBindings = mapOf("ziel" to ScriptArgBinding(ScriptArgSource.FIXED, "Ordner-7"))),
        )
        // zipWithNext links each node to the next one in list order.
        WorkflowStore.save(Workflow("wf-ui", "Ideenlauf", nodes = nodes, edges = nodes.zipWithNext { a, b -> WorkflowEdge(a.id, b.id) }))
        val c = controller()
        rule.setContent { ApisTheme { WorkflowScreen(c) } }

        // Runs of earlier test rounds stay in the shared store.
        val earlier = c.workflowRuns.keys
        // The start button is taken from the row of wf-ui, since every row has one.
        rule.onNode(hasTestTag("start") and hasAnyAncestor(hasTestTag("workflowItem-wf-ui"))).performClick()
        rule.onNodeWithTag("startInput").performTextInput("Gartenfest")
        rule.onNodeWithTag("startConfirm").performClick()
        // The new run is the one whose id was not there before; the test waits up to 60 s for it
        // to reach DONE.
        rule.waitUntil(60_000) { c.workflowRuns.values.any { it.runId !in earlier && it.status == WorkflowRunStatus.DONE } }
        val run = c.workflowRuns.values.single { it.runId !in earlier }
        // Starting a run makes it the active one.
        assertEquals(run.runId, c.activeWorkflowRunId)
        // The run screen lists every step with its state.
        listOf("Sammeln", "Ordnen", "Ablegen").forEach { title ->
            rule.waitUntil(5_000) { rule.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        }
        // The first message is the input typed in, and the script message's last line is the echo
        // of the fixed binding.
        val messages = ConversationStore.load(run.conversationId!!)!!.messages
        assertEquals("Gartenfest", messages.first().content)
        assertEquals("abgelegt:Ordner-7", messages.single { it.kind == MessageKind.SCRIPT }.content.trim().lines().last())
        c.close()
    }

    @Test
    fun `a finished run's screen opens its chat as a chat tab`() {
        useStandIn()
        val nodes = listOf(WorkflowNode("oc-in", WorkflowNodeType.INPUT, "Thema"), WorkflowNode("oc-a", title = "Kurz", prompt = "Fasse kurz"))
        WorkflowStore.save(Workflow("wf-oc", "Kurzlauf", nodes = nodes, edges = listOf(WorkflowEdge("oc-in", "oc-a"))))
        val c = controller()
        rule.setContent { App(c) }
        rule.onNodeWithTag("sidebarTab-WORKFLOWS").performClick()
        // runOnIdle starts the run once the workflow tab has settled.
        rule.runOnIdle { c.startWorkflow("wf-oc", "Herbstfest") }
        // eventually polls until the active run exists and is DONE, up to 60 s, and returns it.
        val run = eventually(60_000) { c.workflowRuns[c.activeWorkflowRunId]?.takeIf { it.status == WorkflowRunStatus.DONE } }
        // The run's screen binds the finished run's chat to itself; opening it as a chat shows it in its own tab.
        rule.waitUntil(10_000) { c.currentConversationId == run.conversationId }
        // The header's button; the sidebar row of the run offers the same action under its own tag.
        rule.onNode(hasContentDescription(I18n.strings["workflowRun.openAsChat"]) and !hasTestTag("openChat")).performClick()
        rule.waitForIdle()
        // The chat tab is tagged with the run's conversation id.
        rule.onNodeWithTag("tab-${run.conversationId}").assertExists()
        // After switching, no node may show the workflowRun.tabTotal text.
        rule.onAllNodes(hasText(I18n.strings["workflowRun.tabTotal"])).assertCountEquals(0)
        assertEquals(run.conversationId, c.currentConversationId)
        c.close()
    }
}
