/*
 * Checks navigateHistory, which moves an index through the sent prompts, swaps the field's text,
 * and keeps the draft so that it can be restored. An index of -1 means the draft is shown, a step
 * of -1 goes to older prompts, and the return value tells whether the key was used for history.
 */
package io.apis.ai.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Arrow keys in the chat input step through the sent prompts and back to the draft. */
class ChatInputHistoryTest {
    private val prompts = listOf("erste Frage", "zweite Frage")
    private val field = mutableStateOf(TextFieldValue("Entwurf", TextRange(7)))
    /**
     * -1 means no history entry is selected.
     */
    private val index = mutableStateOf(-1)
    private val draft = mutableStateOf("")

    private fun step(step: Int) = navigateHistory(prompts, index, field, draft, step)

    @Test
    fun `up recalls the newest prompts, down returns to the draft`() {
        step(-1)
        assertEquals("zweite Frage", field.value.text)
        step(-1)
        // A third step up stays on the oldest prompt.
        step(-1)
        assertEquals("erste Frage", field.value.text)
        // Two steps down go through the newer prompt back to the draft, and the index returns to
        // -1.
        step(1)
        step(1)
        assertEquals("Entwurf", field.value.text)
        assertEquals(-1, index.value)
    }

    @Test
    fun `up below the first line moves the caret instead`() {
        // The caret at offset 12 is on the second line. Neither direction changes the text, and
        // both return false, which leaves the key for moving the caret.
        field.value = TextFieldValue("Zeile 1\nZeile 2", TextRange(12))
        assertFalse(step(-1))
        assertFalse(step(1))
        assertEquals("Zeile 1\nZeile 2", field.value.text)
    }
}
