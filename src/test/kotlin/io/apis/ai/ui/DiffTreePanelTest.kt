/*
 * Builds a session diff with SessionDiffCollector.collect from one assistant message that holds a
 * write, a delete and a failed write. It then shows the diff in DiffTreePanel and checks the tree:
 * folder and file nodes appear for the successful calls, none appears for the failed one, and a
 * click on a file passes its full path to the open callback.
 */
package io.apis.ai.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.apis.ai.diff.SessionDiffCollector
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.ui.components.DiffTreePanel
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class DiffTreePanelTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun treeOfASessionsFileChangesOpensTheClickedFile() {
        val calls = listOf(
            StoredToolCall("1", "local_write_file", """{"path":"/p/src/App.kt","content":"a\nb\nc"}""", result = "ok"),
            StoredToolCall("2", "local_delete_file", """{"path":"/p/notes.txt"}""", result = "ok"),
            // Failed calls change nothing.
            StoredToolCall("3", "local_write_file", """{"path":"/p/src/Broken.kt","content":"x"}""", result = "boom", isError = true),
        )
        val diff = SessionDiffCollector.collect(listOf(StoredMessage("m", MessageRole.ASSISTANT, "", toolCalls = calls)))
        // This holds the path that the callback receives.
        var opened: String? = null
        rule.setContent { ApisTheme { DiffTreePanel(diff, { opened = it }) } }

        // Labels are searched in the unmerged tree, where each label is its own node.
        rule.onNodeWithText("src", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("notes.txt", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Broken.kt", useUnmergedTree = true).assertDoesNotExist()
        rule.onNodeWithText("App.kt", useUnmergedTree = true).performClick()
        // runOnIdle reads the value only after the click has been handled.
        rule.runOnIdle { assertEquals("/p/src/App.kt", opened) }
    }
}
