/*
 * Shows how the diff package rebuilds file changes from tool calls. SessionDiffCollector merges
 * stored assistant messages with live calls into per-file line counts. DiffTreeBuilder turns those
 * paths into a tree and flattens it into rows with depths. FileDiffDetailCollector lists one
 * path's hunks per call. The shared fixture mixes a write, a line-range edit and a delete with a
 * failed call, an unfinished call and a read.
 */
package io.apis.ai.diff

import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SessionDiffTest {
    /**
     * The message id is taken from the first call's id, so the helper needs at least one call;
     * first() throws on an empty vararg.
     */
    private fun assistant(vararg calls: StoredToolCall) =
        StoredMessage("m-${calls.first().id}", MessageRole.ASSISTANT, "", toolCalls = calls.toList())

    private val messages = listOf(
        assistant(
            StoredToolCall("c1", "local_write_file", """{"path":"/w/src/App.kt","content":"a\nb\n"}""", result = "Datei geschrieben"),
            StoredToolCall("c2", "local_edit_file", """{"path":"/w/src/App.kt","startLine":1,"endLine":2,"newContent":"c"}""",
                result = "Datei editiert\n- a\n- b\n+ c"),
        ),
        assistant(
            StoredToolCall("c3", "local_delete_file", """{"path":"/w/notes.txt"}""", result = "Datei gelöscht"),
            // Failed and unfinished calls change nothing.
            StoredToolCall("c4", "local_write_file", """{"path":"/w/bad.kt","content":"x"}""", result = "Fehler", isError = true),
            StoredToolCall("c5", "local_write_file", """{"path":"/w/pending.kt","content":"x"}"""),
            StoredToolCall("c6", "local_read_file", """{"path":"/w/src/App.kt"}""", result = "c"),
        ),
    )

    @Test
    fun `session diff is built from the recorded and live tool calls`() {
        val live = listOf(
            DiffToolCall("c7", "local_write_file", """{"path":"\\w\\src\\Util.kt\\","content":"u"}""", finished = true, result = "ok"),
            // The text mode of local_edit_file counts the lines of oldText and newText.
            DiffToolCall("c8", "local_edit_file", """{"path":"/w/src/Util.kt","oldText":"u","newText":"v\nw"}""", finished = true, result = "ok"),
        )
        val diff = SessionDiffCollector.collect(messages, live)

        // Files come out sorted by path. bad.kt (error), pending.kt (no result) and the read of
        // App.kt add no entry.
        assertEquals(listOf("/w/notes.txt", "/w/src/App.kt", "/w/src/Util.kt"), diff.files.map { it.path })
        assertEquals(FileChange("/w/src/App.kt", added = 3, removed = 2, calls = 2), diff.files[1])
        assertTrue(diff.files[0].deleted)
        // Util.kt gives +1 from the write and -1/+2 from the text edit, so +3/-1. Adding App.kt's
        // +3/-2 gives 6 and 3, so the deleted notes.txt adds no lines to either total.
        assertEquals(6 to 3, diff.added to diff.removed)

        val rows = DiffTreeBuilder.flatten(DiffTreeBuilder.build(diff.files))
        // Directories come before files; the common parent is the root.
        assertEquals(listOf("w" to 0, "src" to 1, "App.kt" to 2, "Util.kt" to 2, "notes.txt" to 1), rows.map { it.node.name to it.depth })
    }

    @Test
    fun `file detail shows each call's lines for one path`() {
        // The trailing slash in the requested path still matches calls recorded for /w/src/App.kt.
        val hunks = FileDiffDetailCollector.collect(messages, path = "/w/src/App.kt/")
        assertEquals(listOf("c1", "c2"), hunks.map { it.callId })
        assertEquals(listOf("a", "b"), hunks[0].added)
        assertEquals(listOf("a", "b") to listOf("c"), hunks[1].removed to hunks[1].added)
        // The header equals the first line of the edit's result text, and the removed and added
        // lists match its "- " and "+ " lines.
        assertEquals("Datei editiert", hunks[1].header)

        val deleted = FileDiffDetailCollector.collect(messages, path = "/w/notes.txt").single()
        assertTrue(deleted.deleted)
        assertEquals("local_delete_file", deleted.tool)
    }
}
