/*
 * Turns key presses in the chat input into actions; returning true consumes the key. Suggestions
 * and sentPrompts are fixed when the handler is built, while the MutableState holders are read and
 * written on each key.
 */
package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment

import kotlinx.coroutines.CoroutineScope

/**
 * Handles chat input-specific keys.
 *
 * - Enter: `@` mention-picker open, so the picker consumes the key.
 * - Enter: send, or newline when shift is held or enter alone doesn't send.
 * - Ctrl/Cmd+V: paste a clipboard image as an attachment.
 * - Arrow up/down: command history navigation.
 */
internal class ChatInputKeyHandler(
    private val suggestions: List<MentionSearch.Suggestion>,
    private val enterSendsMessage: Boolean,
    private val textFieldValueState: MutableState<TextFieldValue>,
    private val historyIndexState: MutableState<Int>,
    private val savedDraftState: MutableState<String>,
    private val controller: ChatController,
    private val text: String,
    private val conv: Conversation,
    private val attachmentsState: MutableState<List<FileAttachment>>,
    private val imagesState: MutableState<List<ImageAttachment>>,
    private val documentsState: MutableState<List<DocumentAttachment>>,
    private val scope: CoroutineScope,
    private val sentPrompts: List<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so each press acts once; key-up and other event types return
        // false.
        if (event.type != KeyEventType.KeyDown) return false

        if (event.key == Key.Enter) {
            // While mention suggestions are listed, Enter is consumed with no newline and no send.
            if (suggestions.isNotEmpty()) return true
            // Shift always gives a newline; otherwise Enter sends if enterSendsMessage is true or
            // Ctrl is held. Example: enterSendsMessage false with Ctrl+Enter gives false or (true
            // and false), which is false, so it sends.
            val newline = event.isShiftPressed || (!enterSendsMessage && !event.isCtrlPressed)
            if (newline) {
                insertNewline(textFieldValueState, historyIndexState, savedDraftState)
            } else {
                // The text sent is read from textFieldValueState at key time.
                send(controller, textFieldValueState.value.text, conv, textFieldValueState, attachmentsState,
                    imagesState, documentsState, historyIndexState, savedDraftState)
            }
            return true
        }
        if (event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed)) {
            // The paste does not consume the key: for V the method goes on to return false.
            pasteImageFromClipboard(scope, imagesState)
        }
        // While suggestions show, arrow keys skip history and return false.
        if (suggestions.isNotEmpty()) return false
        return when (event.key) {
            // Up steps by -1 and Down by +1, and navigateHistory's result decides whether the key
            // is consumed.
            Key.DirectionUp -> navigateHistory(sentPrompts, historyIndexState, textFieldValueState, savedDraftState, -1)
            Key.DirectionDown -> navigateHistory(sentPrompts, historyIndexState, textFieldValueState, savedDraftState, 1)
            else -> false
        }
    }
}
