/*
 * Builds a workflow in WorkflowScreen with the mouse and checks what is saved. Three nodes are
 * added from the palette and the view is fitted. The nodes are sorted by their x position, and
 * each node's handle is dragged onto the next one to make edges. The middle node gets a prompt,
 * and the workflow is saved. The stored workflow must hold the node types in order, the edges in
 * chain order, the prompt and the same nodes the controller lists.
 */
package io.apis.ai.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.storage.WorkflowStore
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

/**
 * performMouseInput is part of the experimental test API.
 */
@OptIn(ExperimentalTestApi::class)
class WorkflowEditorTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `nodes from the palette are connected by dragging, edited and saved`() {
        val controller = controller()
        // The new workflow is created before setContent so the screen opens its editor.
        controller.newWorkflow()
        rule.setContent { ApisTheme { WorkflowScreen(controller) } }

        val types = listOf(WorkflowNodeType.INPUT, WorkflowNodeType.AGENT, WorkflowNodeType.AGENT)
        types.forEach {
            // Each palette click adds one node; waitForIdle lets it appear before the next click.
            rule.onNodeWithTag("palette-${it.name}").performClick()
            rule.waitForIdle()
        }
        // fitView brings all nodes into view before their bounds are read.
        rule.onNodeWithTag("fitView").performClick()
        val ids = nodeIdsLeftToRight()
        assertEquals(types.size, ids.size)
        // Drag from each node's handle onto the next node.
        val canvas = rule.onNodeWithTag("workflowCanvas").fetchSemanticsNode().boundsInRoot.topLeft
        ids.zipWithNext().forEach { (from, to) ->
            val start = rule.onNodeWithTag("handle-$from", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center - canvas
            val end = rule.onNodeWithTag("node-$to").fetchSemanticsNode().boundsInRoot.center - canvas
            rule.onNodeWithTag("workflowCanvas").performMouseInput {
                moveTo(start)
                press()
                (1..10).forEach { moveTo(start + (end - start) * (it / 10f)) }
                release()
            }
            rule.waitForIdle()
        }
        // ids[1] is the first AGENT node, whose prompt is checked at saved.nodes[1].
        rule.onNodeWithTag("node-${ids[1]}").performClick()
        rule.onNodeWithTag("nodePrompt").performTextInput("Fasse zusammen: {{input}}")
        rule.onNodeWithTag("saveWorkflow").performClick()
        rule.waitForIdle()

        val saved = WorkflowStore.load(controller.activeWorkflowId!!)!!
        assertEquals(types, saved.nodes.map { it.type })
        // Edges must run INPUT to AGENT to AGENT in left-to-right order, since the sorted ids are
        // paired with zipWithNext.
        assertEquals(ids.zipWithNext().map { (a, b) -> WorkflowEdge(a, b) }, saved.edges)
        assertEquals("Fasse zusammen: {{input}}", saved.nodes[1].prompt)
        // The controller's copy must hold the same nodes as the stored one.
        assertEquals(saved.nodes, controller.workflows.first { it.id == saved.id }.nodes)
        controller.close()
    }

    /** The ids of the node cards (tagged "node-<id>"), by their place from left to right. */
    private fun nodeIdsLeftToRight(): List<String> =
        rule.onAllNodes(SemanticsMatcher("node card") { SemanticsProperties.TestTag in it.config && it.config[SemanticsProperties.TestTag].startsWith("node-") })
            .fetchSemanticsNodes().sortedBy { it.boundsInRoot.left }.map { it.config[SemanticsProperties.TestTag].removePrefix("node-") }
}
