/*
 * Walks the workflow list in WorkflowScreen: it creates a workflow, goes back, duplicates it under
 * a new title and deletes the copy. The copy is found as the one id that was not there before. Its
 * title is checked both in the controller and in WorkflowStore, and after deleting it is gone from
 * both while the original row remains.
 */
package io.apis.ai.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.storage.WorkflowStore
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WorkflowListTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `a workflow is made, duplicated and deleted from the list`() {
        val controller = controller()
        rule.setContent { ApisTheme { WorkflowScreen(controller) } }

        // A new workflow opens in the editor; back leads to the list.
        rule.onNodeWithTag("newWorkflowButton").performClick()
        rule.onNodeWithTag("workflowEditor").assertExists()
        // The new workflow is active, which gives its id.
        val id = controller.activeWorkflowId!!
        rule.onNodeWithTag("editorBack").performClick()

        // Every row repeats the same button tags, so a button is found by its tag together with an
        // ancestor tagged with the row's id.
        fun inRow(rowId: String, tag: String) = rule.onNode(hasTestTag(tag) and hasAnyAncestor(hasTestTag("workflowItem-$rowId")))
        // Ids before duplicating; the copy is the single id not in this set.
        val before = controller.workflows.map { it.id }.toSet()
        inRow(id, "duplicate").performClick()
        // The title field is cleared first so the typed title replaces the one it held.
        rule.onNodeWithTag("duplicateTitle").performTextClearance()
        rule.onNodeWithTag("duplicateTitle").performTextInput("Wochenbericht")
        rule.onNodeWithTag("duplicateConfirm").performClick()
        rule.waitForIdle()
        val copy = controller.workflows.single { it.id !in before }
        assertEquals("Wochenbericht", copy.title)
        assertEquals("Wochenbericht", WorkflowStore.load(copy.id)?.title)

        // The delete click must remove the copy at once, from the controller and from the store,
        // with no confirmation step.
        inRow(copy.id, "delete").performClick()
        rule.waitForIdle()
        assertNull(controller.workflows.firstOrNull { it.id == copy.id })
        assertNull(WorkflowStore.load(copy.id))
        // Only the copy is deleted; the original's row is still there.
        rule.onNodeWithTag("workflowItem-$id").assertExists()
        controller.close()
    }
}
