/*
 * Turns key presses in a conversation's title edit field into commit or cancel steps, working on
 * Compose state it shares with the caller. draftTitle holds the typed text and editing says
 * whether the field is open; each handled key ends by setting editing to false.
 */
package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import io.apis.ai.model.Conversation

/**
 * Handles Enter (commit rename) and Escape (revert rename) in the edit field.
 * Returns whether the event was handled.
 */
class ConversationItemRenameKeyHandler(
    private val onRename: (String) -> Unit,
    private val conversation: Conversation,
    private val draftTitle: MutableState<String>,
    private val editing: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        when {
            // Only KeyDown matches, so the KeyUp of the same press falls to the else branch and
            // returns false.
            event.type == KeyEventType.KeyDown && event.key == Key.Enter -> {
                onRename(draftTitle.value)
                editing.value = false
                true
            }
            event.type == KeyEventType.KeyDown && event.key == Key.Escape -> {
                // Escape overwrites the draft with conversation.title before closing, discarding
                // the typed text.
                draftTitle.value = conversation.title
                editing.value = false
                true
            }
            else -> false
        }
}
