/*
 * Covers workflow schedules at two levels: a round trip through the editor screen and the
 * controller, and the due-time rule of withScheduleDue on plain data. The first test types a
 * weekday cron and an input text, and checks that the hint shows the next run that CronExpression
 * computes. It then saves, stores a last-run time and reloads through a fresh controller to check
 * every schedule field. The second test builds stored and draft pairs and checks when
 * withScheduleDue keeps, recomputes, zeroes or drops the due time.
 */
package io.apis.ai.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.engine.CronExpression
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowSchedule
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WorkflowScheduleTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `a cron schedule set in the editor is saved with its next run and kept on reload`() {
        val controller = controller()
        controller.newWorkflow()
        val id = controller.activeWorkflowId!!
        rule.setContent { ApisTheme { WorkflowScreen(controller) } }

        // Captured before typing, so it is no later than the moment the editor computes from; the
        // hint and the reloaded nextRunAt are both compared with the first match after this time.
        val before = System.currentTimeMillis()
        rule.onNodeWithTag("cron").performTextInput("30 7 * * 1-5")
        // The cron means minute 30 of hour 7 on days of week 1 to 5; such a time always recurs, so
        // the !! holds.
        val next = CronExpression.nextAfter("30 7 * * 1-5", before)!!
        rule.onNodeWithTag("cronHint").assertTextEquals(I18n.strings.format("workflowEditor.cronNext", formatRunTimestamp(next)))
        rule.onNodeWithTag("scheduleInput").performTextInput("Tagesbericht")
        rule.onNodeWithTag("saveWorkflow").performClick()
        // Lets the save finish before the last-run time is stored on top of it.
        rule.waitForIdle()
        // A run stored while the editor is open (as the scheduler does) shows in its metadata.
        rule.runOnIdle { controller.saveWorkflow(controller.workflows.single { it.id == id }.copy(lastRunAt = before)) }
        rule.onNodeWithText(I18n.strings.format("workflows.lastRun", formatRunTimestamp(before))).assertExists()

        controller.close()
        // The schedule is read through a second controller that is created after the first one is
        // closed, so the assertions below check what was stored.
        val again = controller()
        val reloaded = again.workflows.single { it.id == id }.schedule!!
        again.close()
        assertEquals("30 7 * * 1-5", reloaded.cronExpression)
        assertEquals("Tagesbericht", reloaded.inputText)
        assertTrue(reloaded.enabled)
        // Equals the value from the cron hint: saving a new schedule gives it a due time, as the
        // second test checks for changed ones.
        assertEquals(next, reloaded.nextRunAt)
    }

    @Test
    fun `the next run is set only for a new or changed schedule and a blank cron drops it`() {
        // Plays the workflow as last saved, due at 123; each case derives a draft from it and
        // passes stored as the comparison.
        val stored = Workflow("w", "W", schedule = WorkflowSchedule("0 8 * * *", nextRunAt = 123L))
        // Unchanged: the stored due time stays (the scheduler may have moved it on since the draft was
        // taken), so a missed run can still be caught up and a passed one does not run again.
        val staleDraft = stored.copy(schedule = stored.schedule!!.copy(nextRunAt = 50L, inputText = "neu"))
        // A change to inputText alone counts as unchanged, so the draft's stale 50 is replaced by
        // stored's 123.
        assertEquals(123L, staleDraft.withScheduleDue(stored).schedule!!.nextRunAt)
        val changed = stored.copy(schedule = stored.schedule!!.copy(cronExpression = "0 9 * * *"))
        // A changed cron is recomputed from the given now: the first match of minute 0, hour 7+2=9
        // after 1000 ms.
        assertEquals(CronExpression.nextAfter("0 9 * * *", 1_000L), changed.withScheduleDue(stored, now = 1_000L).schedule!!.nextRunAt)
        val disabled = stored.copy(schedule = stored.schedule!!.copy(enabled = false))
        // A disabled schedule keeps its entry but gets due time 0.
        assertEquals(0L, disabled.withScheduleDue(stored).schedule!!.nextRunAt)
        // A cron of only spaces counts as blank, so the whole schedule becomes null rather than
        // being kept without a due time.
        assertNull(stored.copy(schedule = WorkflowSchedule("  ")).withScheduleDue(stored).schedule)
    }
}
