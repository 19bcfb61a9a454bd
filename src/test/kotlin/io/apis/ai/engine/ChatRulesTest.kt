/*
 * Drives four engine rules directly, with no chat running. SummaryValidator scores a report
 * against required headings and the user's request. effectiveSystemPrompt drops the sections of
 * disabled tool groups. ContextBudget picks where the kept history tail begins.
 * ToolFailureReminderTracker counts consecutive failures of one tool.
 */
package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.effectiveSystemPrompt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules a chat turn rests on: report checks, the compression split, reminders. */
class ChatRulesTest {
    private val headings = listOf("## Objective", "## Completed", "## Decisions", "## Open items", "## Prohibitions")
    /**
     * Joins the headings picked by index, with blank lines between sections. body gives each
     * section's text, "fact N" by default, so report(1, 0) puts Completed before Objective.
     */
    private fun report(vararg order: Int, body: (Int) -> String = { "fact $it" }) =
        order.joinToString("\n\n") { "${headings[it]}\n${body(it)}" }

    @Test fun `a report needs every heading, in order, each with content`() {
        val good = SummaryValidator.validate(report(0, 1, 2, 3, 4), headings, null)
        assertTrue(good.valid)
        val missing = SummaryValidator.validate(report(0, 1, 2, 4), headings, null)
        assertEquals(listOf("## Open items"), missing.missingHeadings)
        assertTrue(SummaryValidator.validate(report(1, 0, 2, 3, 4), headings, null).outOfOrder)
        val empty = SummaryValidator.validate(report(0, 1, 2, 3, 4) { if (it == 2) "" else "fact" }, headings, null)
        assertEquals(listOf("## Decisions"), empty.emptySections)
        assertTrue(empty.hasSubstance && !empty.valid)
        // The score ranks a complete report above one with an empty section, and that above one
        // with a missing heading.
        assertTrue(good.score > empty.score && empty.score > missing.score)
        // A report that only repeats the user's request carries nothing of its own.
        val parrot = SummaryValidator.validate(report(0, 1, 2, 3, 4) { "Fix the bug" }, headings, "Fix the bug")
        // Every section only says "Fix the bug", which equals the request passed as the third
        // argument. So hasSubstance is false and the report is invalid even though all headings
        // are present and filled.
        assertFalse(parrot.hasSubstance || parrot.valid)
    }

    @Test fun `a disabled tool group drops only its own prompt section`() {
        // Disabling only CHART must remove the CHARTS: section while the two unrelated sections
        // checked next stay in.
        val prompt = AppSettings().effectiveSystemPrompt(setOf(ModelToolGroup.CHART))
        assertFalse("CHARTS:" in prompt)
        assertTrue("TOOL ERRORS & SELF-CORRECTION:" in prompt && "MEDIA REFERENCES:" in prompt)
    }

    @Test fun `the kept tail never starts on a tool result`() {
        val call = ProtocolToolCall("c1", "local_read_file", "{}")
        val history = listOf(
            ProtocolMessage.System("sys"), ProtocolMessage.User("a"), ProtocolMessage.Assistant("", listOf(call)),
            ProtocolMessage.Tool("c1", "local_read_file", "content", false), ProtocolMessage.User("b"),
        )
        // Two kept messages would start on the tool result; the split moves back to its call.
        assertEquals(2, ContextBudget.computeKeepSplit(history, keepMessages = 1, keepTokens = 1))
    }

    @Test fun `a tool failing again and again is reminded once per series`() {
        val tracker = ToolFailureReminderTracker(3)
        repeat(2) { tracker.onToolResult("shell_cmd", isError = true) }
        // A different tool restarts the series: shell_cmd reached 2, then local_grep starts again
        // at 1, so no reminder is due yet.
        tracker.onToolResult("local_grep", isError = true)
        assertFalse(tracker.shouldRemind())
        repeat(2) { tracker.onToolResult("local_grep", isError = true) }
        // local_grep now has 3 failures in a row, which meets the threshold of 3.
        assertTrue(tracker.shouldRemind())
        assertEquals("local_grep" to 3, tracker.failedToolName to tracker.failureCount)
        tracker.onReminderSent()
        // Once the reminder is marked as sent, the same series does not ask for another.
        assertFalse(tracker.shouldRemind())
        // A threshold of 0 never triggers a reminder, even after five failures of the same tool.
        assertFalse(ToolFailureReminderTracker(0).apply { repeat(5) { onToolResult("x", true) } }.shouldRemind())
    }
}
