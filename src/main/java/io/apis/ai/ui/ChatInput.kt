/*
 * Renders the message field of the current conversation and holds its draft: the text, the file,
 * image and document attachments, and the prompt-history position. All of these are remembered
 * under the conversation id. Two effects bring in text from outside, a rewound message and a
 * dictation transcript, and each hands its value back to the controller once it is applied. Every
 * change of the mention token reruns a file search on the IO dispatcher and fills a popup above
 * the field. While that popup has entries it takes Enter, Tab, the arrows and Escape, and every
 * other key goes to the shared key handler.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MessageRole
import io.apis.ai.ui.components.ImageThumb
import io.apis.ai.ui.components.SkillsPickerDialog
import io.apis.ai.util.DocumentUtil
import io.apis.ai.util.ImageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame

/**
 * The message field of the current conversation: Enter/Shift+Enter/Ctrl+Enter and the prompt
 * history (ChatInputKeyHandler), `@` mentions of files, images from files or the clipboard,
 * documents, the chips of what is attached, skills, speech input, send and stop.
 */
@Composable
fun ChatInput(controller: ChatController, placeholderKey: String) {
    // Nothing is drawn when there is no current conversation.
    val conv = controller.currentConversation ?: return
    val s = I18n.strings
    val scope = rememberCoroutineScope()
    // Keyed on conv.id, so another conversation gets an empty field, and coming back to a chat
    // does not restore its earlier draft.
    val textState = remember(conv.id) { mutableStateOf(TextFieldValue("")) }
    val attachments = remember(conv.id) { mutableStateOf(emptyList<FileAttachment>()) }
    val images = remember(conv.id) { mutableStateOf(emptyList<ImageAttachment>()) }
    val documents = remember(conv.id) { mutableStateOf(emptyList<DocumentAttachment>()) }
    // A value of -1 means the field is not showing a history entry. onValueChange sets it back to
    // -1 whenever the text itself changes.
    val historyIndex = remember(conv.id) { mutableStateOf(-1) }
    val savedDraft = remember(conv.id) { mutableStateOf("") }
    // This state is not keyed on the conversation, so an open skills picker stays open when the
    // conversation changes.
    var showSkills by remember { mutableStateOf(false) }
    // The list is recomputed only when the messages list changes, oldest first. Blank user
    // messages are left out, so they never come up as history entries.
    val sentPrompts = remember(conv.messages) {
        conv.messages.filter { it.role == MessageRole.USER && it.content.isNotBlank() }.map { it.content }
    }

    // A rewound message comes back into the field with its attachments.
    val draft = controller.pendingRewindDraft
    // The draft replaces the field text and the file and image attachments, and the caret goes to
    // the end. The documents stay as they are, because RewindDraft carries none.
    LaunchedEffect(draft) {
        if (draft == null) return@LaunchedEffect
        textState.value = TextFieldValue(draft.content, TextRange(draft.content.length))
        attachments.value = draft.attachments
        images.value = draft.images
        controller.consumeRewindDraft()
    }
    // Dictated text is inserted at the caret.
    val transcript = controller.speech.transcriptToInsert
    LaunchedEffect(transcript) {
        if (transcript == null) return@LaunchedEffect
        val v = textState.value
        // A space is put in front only when the character before the selection is not whitespace.
        // So "hello" followed by "world" gives "hello world", and "hello " gives "hello world"
        // without a double space. Any selected range is replaced, and the caret lands after the
        // inserted text.
        val insert = (if (v.selection.min > 0 && !v.text[v.selection.min - 1].isWhitespace()) " " else "") + transcript
        textState.value = TextFieldValue(v.text.replaceRange(v.selection.min, v.selection.max, insert), TextRange(v.selection.min + insert.length))
        controller.speech.consumeTranscriptToInsert()
    }

    // @-mentions: suggestions for the token before the caret.
    val mention = MentionSearch.findMention(textState.value.text, textState.value.selection.start)
    // These are filled only by the search effect below. They are emptied by a pick, by Escape and
    // by dismissing the popup.
    var suggestions by remember { mutableStateOf(emptyList<MentionSearch.Suggestion>()) }
    var highlighted by remember { mutableStateOf(0) }
    // LaunchedEffect cancels the running search when the mention changes, so an older, slower
    // result never overwrites a newer one. The highlight goes back to the first entry after each
    // search.
    LaunchedEffect(mention) {
        suggestions = if (mention == null) emptyList() else withContext(Dispatchers.IO) {
            MentionSearch.search(mention.second, controller.settings.allowedFolders, conv.chatFolders, maxResults = 12)
        }
        highlighted = 0
    }
    // The text from the mention's start offset up to the caret is replaced by "@name " and the
    // caret is put after it. distinctBy on the path means picking the same file twice keeps only
    // the first attachment.
    val pick = { suggestion: MentionSearch.Suggestion ->
        val (start, _) = mention!!
        val v = textState.value
        val token = "@" + suggestion.attachment.name + " "
        textState.value = TextFieldValue(v.text.replaceRange(start, v.selection.start, token), TextRange(start + token.length))
        attachments.value = (attachments.value + suggestion.attachment).distinctBy { it.path }
        suggestions = emptyList()
    }

    // A new handler is built on every recomposition, so it always sees the current suggestions,
    // text, draft states and history list.
    val keyHandler = ChatInputKeyHandler(
        suggestions, controller.settings.enterSendsMessage, textState, historyIndex, savedDraft, controller,
        textState.value.text, conv, attachments, images, documents, scope, sentPrompts,
    )
    // These are the field's window bounds, updated on each layout. The suggestion popup uses them
    // for its position.
    var fieldRect by remember { mutableStateOf<Rect?>(null) }

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        AttachmentChips(attachments, images, documents)
        // This is only a hint: the images stay attached even when the current model reports no
        // vision support.
        if (images.value.isNotEmpty() && !controller.currentModelSupportsVision()) {
            Text(s["chat.noVisionHint"], color = statusWarning, style = MaterialTheme.typography.labelSmall)
        }
        Surface(
            color = bgPrompt,
            shape = MaterialTheme.shapes.large,
            border = BorderStroke(1.dp, borderPrompt),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // Changing only the caret or the selection keeps historyIndex. Any change of the
                // text itself leaves history browsing.
                BasicTextField(
                    value = textState.value,
                    onValueChange = {
                        if (it.text != textState.value.text) historyIndex.value = -1
                        textState.value = it
                    },
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = textMain),
                    cursorBrush = SolidColor(seafoam),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp, max = 200.dp)
                        .testTag("chatInput")
                        .onGloballyPositioned { fieldRect = it.boundsInWindow() }
                        .onPreviewKeyEvent { event ->
                            // The mention picker takes Enter, Tab and the arrows while it is open.
                            if (suggestions.isNotEmpty() && event.type == KeyEventType.KeyDown) {
                                when (event.key) {
                                    // coerceIn keeps the highlighted index inside the current list
                                    // before that entry is picked.
                                    Key.Enter, Key.Tab -> { pick(suggestions[highlighted.coerceIn(suggestions.indices)]); return@onPreviewKeyEvent true }
                                    // The arrows wrap around. With 5 entries, Down from 4 goes to
                                    // 0. Up from 0 gives (0 - 1 + 5) % 5 = 4; adding the size
                                    // first keeps the remainder from going negative.
                                    Key.DirectionDown -> { highlighted = (highlighted + 1) % suggestions.size; return@onPreviewKeyEvent true }
                                    Key.DirectionUp -> { highlighted = (highlighted - 1 + suggestions.size) % suggestions.size; return@onPreviewKeyEvent true }
                                    // Escape only empties the list; the mention stays in the text.
                                    // The list fills again only when the mention changes and the
                                    // effect runs once more.
                                    Key.Escape -> { suggestions = emptyList(); return@onPreviewKeyEvent true }
                                    else -> Unit
                                }
                            }
                            // The handler's Boolean result decides whether the event is consumed
                            // before the text field sees it.
                            keyHandler(event)
                        },
                    decorationBox = { inner ->
                        Box {
                            // The placeholder shows only while the text is completely empty; a
                            // single space already hides it.
                            if (textState.value.text.isEmpty()) Text(s[placeholderKey], color = textMuted, style = MaterialTheme.typography.bodyMedium)
                            inner()
                        }
                    },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Whatever loadImages returns for the chosen files is appended to the images
                    // already attached, without removing duplicates. A cancelled dialog adds
                    // nothing.
                    IconButton(onClick = {
                        images.value = images.value + loadImages(chooseFiles(s["chat.attachImage"], ImageUtil.imageExtensions))
                    }) { Icon(Icons.Filled.Image, s["chat.attachImage"], Modifier.size(18.dp), tint = textMuted) }
                    // The extension list becomes a set because chooseFiles matches names against a
                    // Set.
                    IconButton(onClick = {
                        documents.value = documents.value + loadDocuments(chooseFiles(s["chat.attachDocument"], DocumentUtil.PICKER_EXTENSIONS.toSet()))
                    }) { Icon(Icons.Filled.Description, s["chat.attachDocument"], Modifier.size(18.dp), tint = textMuted) }
                    // The button appears only when manual skills exist. Its icon turns seafoam as
                    // soon as any skill is active.
                    if (controller.manualSkills.isNotEmpty()) {
                        IconButton(onClick = { showSkills = true }) {
                            Icon(Icons.Filled.Extension, s["chat.skillsTitle"], Modifier.size(18.dp), tint = if (controller.activeSkillIds.isEmpty()) textMuted else seafoam)
                        }
                    }
                    if (controller.settings.speechEnabled) SpeechButtons(controller)
                    Spacer(Modifier.weight(1f))
                    // Stop appears only while a response is generating. Send stays visible and
                    // clickable the whole time.
                    if (controller.isGenerating) {
                        IconButton(onClick = { controller.interrupt() }, modifier = Modifier.testTag("stop")) {
                            Icon(Icons.Filled.Stop, s["chat.stopResponse"], tint = MaterialTheme.colorScheme.error)
                        }
                    }
                    // send gets the mutable states themselves rather than their values, so it is
                    // able to write the text, attachments and history position.
                    IconButton(
                        onClick = {
                            send(controller, textState.value.text, conv, textState, attachments, images, documents, historyIndex, savedDraft)
                        },
                        modifier = Modifier.testTag("send"),
                    ) { Icon(Icons.AutoMirrored.Filled.Send, s["chat.send"], tint = seafoam) }
                }
            }
        }
    }

    // The popup needs both entries and a mention. It is not focusable, so keyboard focus stays in
    // the text field and the key handling above keeps working.
    if (suggestions.isNotEmpty() && mention != null) {
        // The position provider is rebuilt only when the field's bounds change.
        val provider = remember(fieldRect) { AboveTextFieldPopupPositionProvider(fieldRect) }
        // A click outside the popup empties the suggestions, which also hides the popup.
        Popup(popupPositionProvider = provider, onDismissRequest = { suggestions = emptyList() }, properties = PopupProperties(focusable = false)) {
            Surface(color = bgSurface, shape = MaterialTheme.shapes.medium, border = BorderStroke(1.dp, borderPrompt), shadowElevation = 4.dp) {
                Column(Modifier.widthIn(min = 260.dp, max = 480.dp).padding(4.dp)) {
                    // The cap of 12 matches the maxResults passed to the search.
                    suggestions.take(12).forEachIndexed { i, suggestion ->
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (i == highlighted) dropdownHoverBg else bgSurface, MaterialTheme.shapes.small)
                                .clickable { pick(suggestion) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(suggestion.label, color = if (i == highlighted) dropdownHoverFg else textMain, style = MaterialTheme.typography.bodySmall)
                            suggestion.subtitle?.let {
                                Text(it, Modifier.padding(start = 8.dp), color = textMuted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
    }
    // Dismissing the skills picker only closes it.
    if (showSkills) SkillsPickerDialog(controller, onDismiss = { showSkills = false })
}

/** The chips of the attached files, images and documents, each with its remove button. */
@Composable
private fun AttachmentChips(
    attachments: androidx.compose.runtime.MutableState<List<FileAttachment>>,
    images: androidx.compose.runtime.MutableState<List<ImageAttachment>>,
    documents: androidx.compose.runtime.MutableState<List<DocumentAttachment>>,
) {
    // When all three lists are empty, nothing is drawn, not even the padded row.
    if (attachments.value.isEmpty() && images.value.isEmpty() && documents.value.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        attachments.value.forEach { file ->
            Chip(file.name, Icons.Filled.InsertDriveFile) {
                // Kotlin's list minus drops the first equal element, so one click removes one
                // matching entry.
                IconButton(onClick = { attachments.value = attachments.value - file }, Modifier.size(20.dp), content = ComposableSingletonsChatScreen.removeAttachmentIcon)
            }
        }
        images.value.forEach { image ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Images show as 48-unit thumbnails instead of text chips.
                ImageThumb(image, edge = 48)
                IconButton(onClick = { images.value = images.value - image }, Modifier.size(20.dp), content = ComposableSingletonsChatScreen.removeImageIcon)
            }
        }
        documents.value.forEach { document ->
            Chip(document.name, Icons.Filled.Description) {
                IconButton(onClick = { documents.value = documents.value - document }, Modifier.size(20.dp), content = ComposableSingletonsChatScreen.removeDocumentIcon)
            }
        }
    }
}

@Composable
private fun Chip(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, trailing: @Composable () -> Unit) {
    Row(
        Modifier.background(bgSurface, MaterialTheme.shapes.small).padding(start = 8.dp, end = 2.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = seafoam)
        Text(label, Modifier.padding(start = 4.dp).widthIn(max = 200.dp), color = textMain, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        trailing()
    }
}

/** Dictation (click to record, click again to transcribe into the field) and the hands-free chat mode. */
@Composable
private fun SpeechButtons(controller: ChatController) {
    val speech = controller.speech
    val s = I18n.strings
    // The same button starts dictation and ends it. Ending calls stopAndTranscribe with send =
    // false.
    IconButton(onClick = { if (speech.isRecording) speech.stopAndTranscribe(send = false) else speech.startDictation() }) {
        // The Stop icon appears only while dictating. In hands-free mode the mic icon stays while
        // recording.
        Icon(
            if (speech.isRecording && !speech.chatMode) Icons.Filled.Stop else Icons.Filled.Mic,
            s["chat.dictate"],
            Modifier.size(18.dp),
            tint = if (speech.isRecording) MaterialTheme.colorScheme.error else textMuted,
        )
    }
    IconButton(onClick = { speech.toggleChatMode() }) {
        Icon(Icons.Filled.RecordVoiceOver, s["chat.voiceMode"], Modifier.size(18.dp), tint = if (speech.chatMode) seafoam else textMuted)
    }
    when {
        // The level is multiplied by 10 and clamped to 0..1. So 0.04 fills 40% of the bar, and any
        // level of 0.1 or more fills it completely.
        speech.isRecording -> LinearProgressIndicator(
            progress = { (speech.level * 10).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.width(48.dp),
            color = seafoam,
        )
        speech.isTranscribing -> CircularProgressIndicator(Modifier.size(14.dp), color = seafoam, strokeWidth = 2.dp)
    }
    // Beside the bar while recording: its length, in hands-free mode "send now" and the text heard so far,
    // in dictation "throw away".
    if (speech.isRecording) {
        // The elapsed milliseconds are shown as minutes and zero-padded seconds: 83_500 ms gives
        // 1:23.
        Text("%d:%02d".format(speech.recordingMillis / 60_000, speech.recordingMillis / 1000 % 60), Modifier.padding(start = 6.dp), color = textMuted, style = MaterialTheme.typography.labelSmall)
        if (speech.chatMode) {
            IconButton(onClick = { speech.flushUtterance() }, modifier = Modifier.testTag("voiceSendNow")) {
                Icon(Icons.AutoMirrored.Filled.Send, s["chat.voiceSendNow"], Modifier.size(18.dp), tint = seafoam)
            }
            Text(speech.liveTranscript, Modifier.widthIn(max = 240.dp), color = textMain, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        } else {
            IconButton(onClick = { speech.cancelDictation() }, modifier = Modifier.testTag("dictationCancel")) {
                Icon(Icons.Filled.Close, s["common.cancel"], Modifier.size(18.dp), tint = textMuted)
            }
        }
    }
    // Any speech error is shown in one line next to a button that dismisses it.
    speech.error?.let {
        Text(it, Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.error, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        IconButton(onClick = { speech.dismissError() }, Modifier.size(22.dp)) {
            Icon(Icons.Filled.Close, s["common.close"], Modifier.size(12.dp), tint = textMuted)
        }
    }
}

/** A native file dialog for several files with one of [extensions]; empty when cancelled. */
private fun chooseFiles(title: String, extensions: Set<String>): Array<java.io.File> {
    // The dialog has no owner frame and is in load mode, so it opens files and does not save them.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    dialog.isMultipleMode = true
    // Only the text after the last dot is compared, in lower case. So "Photo.JPG" matches "jpg"
    // only if the extension set is written in lower case.
    dialog.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in extensions }
    // Making an AWT FileDialog visible blocks until the user closes it. After that, files holds
    // the chosen files, and it is empty after a cancel.
    dialog.isVisible = true
    return dialog.files
}
