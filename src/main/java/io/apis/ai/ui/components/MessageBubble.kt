/*
 * Renders one stored chat message by its kind and role, and provides the pieces the live view
 * reuses: ToolCallCard and ImageRow with ImageThumb. MessageBubble picks a branch. Compression
 * summaries and titled system messages become folded cards, user and objection messages a
 * right-aligned bubble, and untitled system or tool messages a one-line italic note. Everything
 * else gets the assistant layout. A tool call card shows its state in a header, unfolds its
 * arguments and a truncated result on click, and computes a diff hunk for successful edit calls
 * from the call's own arguments and result.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.diff.FileDiffDetailCollector
import io.apis.ai.diff.SessionDiffCollector
import io.apis.ai.i18n.I18n
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.ui.apisMono
import io.apis.ai.ui.bgPrompt
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.statusSuccess
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Longest tool result shown in a card; the rest stays in the stored message. */
private const val MAX_RESULT_CHARS = 4_000

/**
 * One stored message: the user's text with its images, documents and files (and, given [onRewind],
 * the rewind action); the assistant's thinking, markdown answer and tool calls with copy; notices
 * and compression summaries as folded cards.
 */
@Composable
fun MessageBubble(
    message: StoredMessage,
    modifier: Modifier = Modifier,
    artifacts: Map<Int, ImageAttachment> = emptyMap(),
    onRewind: ((StoredMessage) -> Unit)? = null,
) {
    // The branches are checked in order. The COMPRESSION kind comes first, so a compression
    // message of any role becomes a folded summary. A SYSTEM message with a title is caught before
    // the plain system branch, so only an untitled one becomes the one-line note.
    when {
        message.kind == MessageKind.COMPRESSION ->
            FoldedCard(I18n.strings["chat.compressionSummary"], message.content, modifier)
        message.role == MessageRole.USER || message.role == MessageRole.OBJECTION ->
            UserBubble(message, modifier, onRewind)
        message.role == MessageRole.SYSTEM && message.title != null ->
            FoldedCard(message.title, message.content, modifier)
        // Only the first line of the content is shown, cut with an ellipsis. orEmpty covers
        // content that yields no line at all.
        message.role == MessageRole.SYSTEM || message.role == MessageRole.TOOL ->
            Text(
                message.content.lineSequence().firstOrNull().orEmpty(),
                modifier.fillMaxWidth().padding(horizontal = 4.dp),
                color = textMuted,
                fontStyle = FontStyle.Italic,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        else -> AssistantBubble(message, modifier, artifacts)
    }
}

@Composable
private fun UserBubble(message: StoredMessage, modifier: Modifier, onRewind: ((StoredMessage) -> Unit)?) {
    // CenterEnd pushes the user's bubble to the right edge of the full width.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Row(verticalAlignment = Alignment.Top) {
            // The rewind button exists only when onRewind is given. It sits left of the bubble and
            // passes the whole message back.
            if (onRewind != null) {
                IconButton(onClick = { onRewind(message) }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.History, I18n.strings["chat.rewind"], Modifier.size(16.dp), tint = textMuted)
                }
            }
            Surface(
                color = bgPrompt,
                shape = MaterialTheme.shapes.large,
                modifier = Modifier.widthIn(max = 640.dp),
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (message.images.isNotEmpty()) ImageRow(message.images)
                    // Documents are tagged true and attachments false, and the flag only selects
                    // the chip icon. Documents come first in the row.
                    val files = message.documents.map { it.name to true } + message.attachments.map { it.name to false }
                    if (files.isNotEmpty()) {
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            files.forEach { (name, isDocument) -> FileChip(name, isDocument) }
                        }
                    }
                    if (message.content.isNotBlank()) {
                        SelectionContainer { Text(message.content, color = textMain, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
        }
    }
}

@Composable
private fun AssistantBubble(message: StoredMessage, modifier: Modifier, artifacts: Map<Int, ImageAttachment>) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Thinking shows only when it is present and not blank, and it starts folded.
        message.thinking?.takeIf { it.isNotBlank() }?.let { FoldedCard(I18n.strings["chat.thinking"], it) }
        message.toolCalls.forEach { call ->
            ToolCallCard(
                ToolCallUi(call.name, call.argumentsJson, call.result, call.isError, "", call.images, call.chartPngBase64),
                callId = call.id,
            )
        }
        if (message.images.isNotEmpty()) ImageRow(message.images)
        if (message.content.isNotBlank()) {
            SelectionContainer {
                MarkdownText(
                    message.content,
                    artifacts = artifacts,
                    linkColor = if (message.isError) MaterialTheme.colorScheme.error else seafoam,
                )
            }
            // The copy button copies the raw markdown source, not the rendered text.
            CopyButton(message.content)
        }
    }
}

@Composable
private fun CopyButton(text: String) {
    // Keying remember on the text resets the check mark when the content changes. Otherwise the
    // check stays after the first click for as long as this button lives.
    var copied by remember(text) { mutableStateOf(false) }
    IconButton(onClick = { copyToClipboard(text); copied = true }, modifier = Modifier.size(28.dp)) {
        Icon(
            if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
            I18n.strings["common.copy"],
            Modifier.size(14.dp),
            tint = if (copied) statusSuccess else textMuted,
        )
    }
}

/** A titled card that shows [content] only after a click. */
@Composable
private fun FoldedCard(title: String, content: String, modifier: Modifier = Modifier) {
    // remember has no key, so the card starts closed and keeps its state only while this
    // composable stays in place.
    var open by remember { mutableStateOf(false) }
    Column(
        modifier.fillMaxWidth()
            .background(bgSurface, MaterialTheme.shapes.medium)
            .clickable { open = !open }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The arrow prefix shows the fold state: ▾ when open, ▸ when closed.
        Text((if (open) "▾ " else "▸ ") + title, color = textMuted, style = MaterialTheme.typography.labelMedium)
        if (open) {
            SelectionContainer {
                Text(content, Modifier.padding(top = 4.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun FileChip(name: String, isDocument: Boolean) {
    Row(
        Modifier.background(bgSurface, MaterialTheme.shapes.small).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (isDocument) Icons.Filled.Description else Icons.Filled.InsertDriveFile,
            null,
            Modifier.size(14.dp),
            tint = seafoam,
        )
        Text(name, Modifier.padding(start = 4.dp), color = textMain, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
internal fun ImageRow(images: List<ImageAttachment>, edge: Int = 160) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        images.forEach { ImageThumb(it, edge) }
    }
}

@Composable
internal fun ImageThumb(image: ImageAttachment, edge: Int) {
    // The thumbnail state decides the view: the bitmap capped at edge dp tall, a skeleton while
    // loading, or the file name on failure.
    when (val state = rememberThumbnail(image, edge)) {
        is ThumbnailState.Ready -> Image(state.bitmap, image.name, Modifier.heightIn(max = edge.dp))
        // The loading skeleton is half the edge; with the default edge of 160 it is 80 dp square.
        ThumbnailState.Loading -> ImageThumbnailSkeleton(Modifier.size(edge.dp / 2), I18n.strings["chat.imageLoading"])
        // A failed image with a blank name shows "?" so the row never holds an empty text.
        ThumbnailState.Failed -> Text(image.name.ifBlank { "?" }, color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One tool call: a header with state, name and arguments; a click opens its arguments, live output,
 * result, images, chart and, for file edits, the diff of the edit.
 */
@Composable
internal fun ToolCallCard(call: ToolCallUi, callId: String) {
    // Keying on callId resets the fold when this card position shows a different call.
    var open by remember(callId) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .background(bgSurface, MaterialTheme.shapes.medium)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // running is checked first, so a running call shows the spinner even if isError is
            // set. Only a finished call shows the error or check icon.
            when {
                call.running -> CircularProgressIndicator(Modifier.size(12.dp), color = seafoam, strokeWidth = 2.dp)
                call.isError -> Icon(Icons.Filled.Error, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
                else -> Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = statusSuccess)
            }
            Text(call.name, color = textMain, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
            // Runs of whitespace, line breaks included, are collapsed to single spaces so
            // multi-line JSON arguments fit the one-line header.
            Text(
                call.argumentsJson.replace(Regex("\\s+"), " "),
                Modifier.weight(1f),
                color = textMuted,
                fontFamily = apisMono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Live output of a running script stays visible without opening the card.
        if (call.running && call.stream.isNotEmpty()) MonoBlock(call.stream.takeLast(MAX_RESULT_CHARS))
        // The diff is shown only for an edit tool that has a result and no error. The path comes
        // from the argument JSON, so unparsable arguments or a missing "path" leave hunk null and
        // draw nothing.
        if (call.isEditTool && call.result != null && !call.isError) {
            val path = SessionDiffCollector.parseArgs(call.argumentsJson)?.get("path")?.jsonPrimitive?.contentOrNull
            val hunk = path?.let {
                // The path is normalized before it is passed on with the call's id, name,
                // arguments and result.
                FileDiffDetailCollector.hunkOf(callId, call.name, call.argumentsJson, call.result, false, SessionDiffCollector.normalizePath(it))
            }
            // The hunk is drawn whether or not the card is open.
            if (hunk != null) HunkView(hunk)
        }
        if (open) {
            MonoBlock(call.argumentsJson)
            // The result is cut at MAX_RESULT_CHARS. A 5,000-character result shows its first
            // 4,000 characters plus a line with an ellipsis, while a result of exactly 4,000
            // characters shows in full with no marker.
            call.result?.let { MonoBlock(it.take(MAX_RESULT_CHARS) + if (it.length > MAX_RESULT_CHARS) "\n…" else "") }
        }
        if (call.images.isNotEmpty()) ImageRow(call.images)
        // The chart is wrapped as a PNG attachment named after the tool and shown at edge 480,
        // three times the default thumbnail edge.
        call.chartPngBase64?.let { ImageRow(listOf(ImageAttachment("image/png", it, call.name)), edge = 480) }
    }
}

@Composable
private fun MonoBlock(text: String) {
    SelectionContainer {
        // Blocks taller than 240 dp scroll inside themselves. The scroll state is remembered per
        // block.
        Text(
            text,
            Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState())
                .background(bgPrompt, MaterialTheme.shapes.small).padding(8.dp),
            color = textMain,
            fontFamily = apisMono,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
