package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.util.ImageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File

// The actions ChatInputKeyHandler runs. A history index of -1 means the field holds the user's own
// draft; otherwise it shows sentPrompts[index] and the draft waits in savedDraft.

/** Replaces the selection with a line break and leaves the prompt history. */
internal fun insertNewline(
    textFieldValueState: MutableState<TextFieldValue>,
    historyIndexState: MutableState<Int>,
    savedDraftState: MutableState<String>,
) {
    val value = textFieldValueState.value
    val start = value.selection.min
    textFieldValueState.value = TextFieldValue(value.text.replaceRange(start, value.selection.max, "\n"), TextRange(start + 1))
    historyIndexState.value = -1
    savedDraftState.value = ""
}

/**
 * Sends [text] with the attached files, images and documents plus the files its `@path` mentions
 * name, then empties the field and the attachments.
 */
internal fun send(
    controller: ChatController,
    text: String,
    conv: Conversation,
    textFieldValueState: MutableState<TextFieldValue>,
    attachmentsState: MutableState<List<FileAttachment>>,
    imagesState: MutableState<List<ImageAttachment>>,
    documentsState: MutableState<List<DocumentAttachment>>,
    historyIndexState: MutableState<Int>,
    savedDraftState: MutableState<String>,
) {
    val images = imagesState.value
    val documents = documentsState.value
    if (text.isBlank() && attachmentsState.value.isEmpty() && images.isEmpty() && documents.isEmpty()) return
    val mentioned = MentionSearch.parseMentionAttachments(text, controller.settings.allowedFolders, conv.chatFolders)
    val attachments = (attachmentsState.value + mentioned).distinctBy { it.path }
    controller.sendMessage(text.trim(), attachments, images, documents)
    textFieldValueState.value = TextFieldValue("")
    attachmentsState.value = emptyList()
    imagesState.value = emptyList()
    documentsState.value = emptyList()
    historyIndexState.value = -1
    savedDraftState.value = ""
}

/**
 * Steps through the sent prompts ([step] -1 = older, 1 = newer). Up acts only with the caret on
 * the first line, Down only on the last line while in the history; past the newest prompt the
 * saved draft comes back. Returns whether the key was used.
 */
internal fun navigateHistory(
    sentPrompts: List<String>,
    historyIndexState: MutableState<Int>,
    textFieldValueState: MutableState<TextFieldValue>,
    savedDraftState: MutableState<String>,
    step: Int,
): Boolean {
    if (sentPrompts.isEmpty()) return false
    val value = textFieldValueState.value
    val index = historyIndexState.value
    if (step < 0 && value.text.lastIndexOf('\n', value.selection.start - 1) >= 0) return false
    if (step > 0 && (index == -1 || value.text.indexOf('\n', value.selection.end) >= 0)) return false
    val next = (if (index == -1) sentPrompts.size else index) + step
    val shown = when {
        next < 0 -> return true
        next >= sentPrompts.size -> {
            historyIndexState.value = -1
            savedDraftState.value
        }
        else -> {
            if (index == -1) savedDraftState.value = value.text
            historyIndexState.value = next
            sentPrompts[next]
        }
    }
    textFieldValueState.value = TextFieldValue(shown, TextRange(shown.length))
    return true
}

/** Adds an image from the clipboard (if it holds one) to the attachments, off the UI thread. */
internal fun pasteImageFromClipboard(scope: CoroutineScope, imagesState: MutableState<List<ImageAttachment>>) {
    scope.launch(Dispatchers.IO) {
        val image = clipboardImageAttachment() ?: return@launch
        imagesState.value = imagesState.value + image
    }
}

/** The clipboard's image, or its first copied image file, prepared for vision; null when it holds neither. */
internal fun readClipboardImage(): ImageAttachment? = try {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    when {
        clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
            val image = clipboard.getData(DataFlavor.imageFlavor) as java.awt.Image
            val buffered = image as? BufferedImage
                ?: BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB).also {
                    it.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
                }
            val (mime, base64) = ImageUtil.encodeForVision(buffered)
            ImageAttachment(mime, base64, "clipboard.${mime.substringAfter('/')}")
        }
        clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) ->
            (clipboard.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
                .firstOrNull { ImageUtil.isImageFile(it.name) }
                ?.let { ImageUtil.loadImageFile(it.toPath()) }
        else -> null
    }
} catch (_: Exception) {
    null
}
