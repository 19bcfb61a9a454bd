/*
 * Checks that the workflow run screen shows a finished run's title, its node names and a done
 * status for every step, the steps of a called sub-workflow included. The test saves two chained
 * workflows, where the outer chain's last node calls the inner one by id. It then starts the outer
 * one through the controller fixture and waits until the run leaves RUNNING. It requires DONE
 * before it renders WorkflowRunScreen, so the UI is checked against a settled run and not one
 * still in progress.
 */
package io.apis.ai.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.engine.ControllerFixture.eventually
import io.apis.ai.engine.ControllerFixture.useStandIn
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.WorkflowStore
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowRunStepsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Links each node to the next in the order given; zipWithNext yields one edge fewer than
     * nodes, so three nodes become in→ai→sub and a single node gets no edge.
     */
    private fun chain(id: String, title: String, vararg nodes: WorkflowNode) =
        Workflow(id = id, title = title, nodes = nodes.toList(), edges = nodes.toList().zipWithNext { a, b -> WorkflowEdge(a.id, b.id) })

    @Test
    fun aFinishedRunShowsItsStepsAndTheSubWorkflowsSteps() {
        useStandIn()
        // Both workflows are saved before startWorkflow, because the SUBWORKFLOW node below refers
        // to this one only through the id wf-ui-sub.
        WorkflowStore.save(chain("wf-ui-sub", "Nebenlauf", WorkflowNode("s0", WorkflowNodeType.START, "Beginn"), WorkflowNode("s1", title = "Gegenlesen", prompt = "Lies gegen")))
        WorkflowStore.save(
            chain(
                "wf-ui", "Reiseplan",
                WorkflowNode("in", WorkflowNodeType.INPUT, "Eingabe"),
                WorkflowNode("ai", title = "Entwerfen", prompt = "Entwirf einen Plan"),
                WorkflowNode("sub", WorkflowNodeType.SUBWORKFLOW, "Prüfung", subWorkflowId = "wf-ui-sub"),
            ),
        )
        val c = controller()
        c.startWorkflow("wf-ui", "Drei Tage Lissabon")
        val runId = c.activeWorkflowRunId!!
        // takeIf yields null while the run is still RUNNING, so the wait ends only on a settled
        // state, which may also be a failure; the next line then shows errorMessage if it is not
        // DONE.
        val run = eventually(60_000) { c.workflowRuns[runId]?.takeIf { it.status != WorkflowRunStatus.RUNNING } }
        assertEquals(WorkflowRunStatus.DONE, run.status, run.errorMessage)

        rule.setContent { ApisTheme { WorkflowRunScreen(c) } }
        rule.onNodeWithText("Reiseplan").assertExists()
        // Node tabs leave out the input node; the step panel lists every step, sub-workflow steps included.
        rule.onNodeWithText(I18n.strings["workflowRun.tabTotal"]).assertExists()
        // Entwerfen is counted twice: once as its node tab and once as its row in the step panel.
        assertEquals(2, rule.onAllNodesWithText("Entwerfen").fetchSemanticsNodes().size)
        rule.onNodeWithText("Eingabe").assertExists()
        rule.onNodeWithText("Gegenlesen").assertExists()
        // Header plus the five steps: Eingabe, Entwerfen, Prüfung, Beginn, Gegenlesen.
        assertTrue(rule.onAllNodesWithText(I18n.strings["workflowRun.statusDone"]).fetchSemanticsNodes().size >= 6)
        c.close()
    }
}
