/*
 * Shows a full-screen modal listing the merged change hunks of one file, fetched from
 * ChatController.fileDiff, with added and removed line totals in its header. FileDiffOverlay
 * computes the hunks and totals once per conversation and path, then hands them down.
 * OverlayHeader shows the name, path and counts. Each hunk goes through HunkView and DiffLineRow,
 * and EmptyHunks stands in when the list is empty. Every close path (Escape, a backdrop click, the
 * header button) calls the same onClose, and Escape only works once the backdrop Box holds focus.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.apis.ai.diff.FileChangeHunk
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.ApisRadius
import io.apis.ai.ui.apisMono
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted
import io.apis.ai.ui.textSecondary

import org.slf4j.LoggerFactory

/**
 * Used only for debug messages about focus failures and about which diff was shown.
 */
private val log = LoggerFactory.getLogger("Apis.FileDiffOverlay")

/**
 * Diff-Detail-Overlay: rendert die zusammengeführten Hunks zu [path] aus [ChatController.fileDiff].
 *
 * Schließen per **Esc** (Fokus + `onPreviewKeyEvent`) oder Klick auf den Hintergrund; Klicks
 * innerhalb der Modal-Oberfläche werden per `pointerInput` abgefangen und schließen nicht.
 */
@Composable
fun FileDiffOverlay(controller: ChatController, path: String, onClose: () -> Unit) {
    val s = I18n.strings
    val conv = controller.currentConversation
    // Cached under the keys conv and path, so while both stay equal across recompositions, the
    // same list is reused even if fileDiff would now return something different.
    val hunks = remember(conv, path) { controller.fileDiff(path) }
    // Totals are line counts summed over all hunks. For example, hunks with 3 and 2 added lines
    // and 1 and 0 removed lines give +5 and -1 in the header.
    val added = hunks.sumOf { it.added.size }
    val removed = hunks.sumOf { it.removed.size }

    // Remembered so the same requester survives recomposition. It only works because the Box below
    // attaches it before its focusable modifier.
    val focusRequester = remember { FocusRequester() }
    // Runs after the first composition and again whenever path changes. A failed requestFocus is
    // only logged, so Escape then stays inactive, while the backdrop click and the close button
    // still work.
    LaunchedEffect(path) {
        runCatching { focusRequester.requestFocus() }
            .onFailure { log.debug("Diff-Overlay konnte den Fokus nicht setzen: {}", it.message) }
        log.debug("Diff-Overlay angezeigt: {} ({} Änderung(en), +{}/-{})", path, hunks.size, added, removed)
    }

    // The backdrop dims the screen and closes on click. It catches Escape in the preview pass,
    // ahead of its children, and returning true consumes the event so nothing else sees that key
    // press.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onClose)
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) { onClose(); true } else false
            }
            .focusRequester(focusRequester)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // The width fills the window up to OverlayMaxWidth, and the height takes 86% of what is
        // left after padding. The empty tap detector consumes taps on the modal so they never
        // reach the backdrop's clickable.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .widthIn(max = OverlayMaxWidth)
                .fillMaxHeight(0.86f)
                .pointerInput(Unit) {
                    // Innerhalb der Modal-Oberfläche abfangen — Klicks fallen nicht zum
                    // Hintergrund durch und schließen nicht.
                    detectTapGestures { }
                },
            shape = RoundedCornerShape(ApisRadius.modal),
            color = bgSurface,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
        ) {
            // Fixed top-to-bottom order: header, divider, hunk list or empty state, divider, then
            // the hint text.
            Column(Modifier.fillMaxSize()) {
                OverlayHeader(
                    path = path,
                    added = added,
                    removed = removed,
                    changeCount = hunks.size,
                    onClose = onClose,
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))

                if (hunks.isEmpty()) {
                    EmptyHunks()
                } else {
                    // weight(1f) gives the list only the space between the header and the bottom
                    // hint, so the hint stays visible however many hunks there are.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Each item key is the callId, or the header when callId is blank. Keys
                        // must be unique within the list for LazyColumn, so two hunks must not
                        // share a callId, nor have blank callIds with the same header.
                        items(hunks, key = { hunk -> hunk.callId.ifBlank { hunk.header } }) { hunk ->
                            HunkView(hunk = hunk)
                        }
                    }
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                Text(
                    text = s["diff.overlayHint"],
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted.copy(alpha = 0.8f),
                )
            }
        }
    }
}

/**
 * Stateless: it shows only its parameters plus translated labels, and hands clicks back through
 * onClose.
 */
@Composable
private fun OverlayHeader(
    path: String,
    added: Int,
    removed: Int,
    changeCount: Int,
    onClose: () -> Unit,
) {
    val s = I18n.strings
    // Takes the text after the last slash, so "src/a/B.kt" becomes "B.kt". A path without a slash
    // is kept whole, and a path ending in a slash such as "src/a/" yields a blank segment, so the
    // full path is shown instead.
    val fileName = path.substringAfterLast('/').ifBlank { path }
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Difference, null, Modifier.size(18.dp), tint = seafoam)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets this column shrink on narrow widths so the close button keeps its 32dp.
        // The file name and path are cut with an ellipsis instead of wrapping.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Description, null, Modifier.size(14.dp), tint = textMuted)
                Spacer(Modifier.width(6.dp))
                Text(
                    fileName,
                    style = MaterialTheme.typography.titleMedium,
                    color = textMain,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "+$added",
                    style = MaterialTheme.typography.labelMedium.copy(fontFamily = apisMono),
                    color = AddedFg,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "-$removed",
                    style = MaterialTheme.typography.labelMedium.copy(fontFamily = apisMono),
                    color = RemovedFg,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            Text(
                path,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = apisMono, fontSize = 11.sp),
                color = textSecondary,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // changeCount is the number of hunks from the caller, not a line count, so one hunk
            // with ten lines still picks the singular key.
            Text(
                s.plural("diff.hunkCountOne", "diff.hunkCountOther", changeCount, changeCount),
                style = MaterialTheme.typography.labelSmall,
                color = textMuted,
            )
        }
        // A third close path, calling the same onClose as Escape and the backdrop click.
        IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Close, contentDescription = s["diff.close"], modifier = Modifier.size(18.dp), tint = textSecondary)
        }
    }
}

/** Eine zusammengeführte Hunk — nutzt direkt [FileChangeHunk]. */
@Composable
internal fun HunkView(hunk: FileChangeHunk) {
    // Only the hunk's header, deleted flag, removed and added lines and truncated flag are read
    // here.
    val s = I18n.strings
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                hunk.header,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = apisMono, fontSize = 11.sp),
                color = textMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            // The deleted label sits at the end of the header row, and the header keeps weight(1f)
            // so the label is never pushed out.
            if (hunk.deleted) {
                Text(
                    s["diff.deleted"],
                    style = MaterialTheme.typography.labelSmall,
                    color = RemovedFg,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            color = Color.Black.copy(alpha = 0.25f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)),
        ) {
            // The height is capped at 360dp before verticalScroll, which bounds the scroll
            // viewport. That bound also lets a scrolling column sit inside the LazyColumn, and it
            // keeps one long hunk from filling the whole list. Padding comes after the scroll
            // modifiers, so it scrolls with the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp)
            ) {
                // All removed lines come first and all added lines follow, so the two sets are
                // never interleaved by position.
                for (line in hunk.removed) DiffLineRow("-", line, RemovedFg, RemovedFg.copy(alpha = 0.1f))
                for (line in hunk.added) DiffLineRow("+", line, AddedFg, AddedFg.copy(alpha = 0.1f))
                // Shown after the last added line, so the note marks the end of the visible
                // content.
                if (hunk.truncated) {
                    Text(
                        s["diff.detailTruncated"],
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = apisMono, fontSize = 11.sp),
                        color = textMuted,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun DiffLineRow(marker: String, text: String, fg: Color, bg: Color) {
    // The row has no fillMaxWidth, so its tinted background spans only the row's own content
    // width, which differs per line.
    Row(
        Modifier
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 14dp marker column keeps the line text aligned for both "-" and "+" rows.
        Text(
            marker,
            modifier = Modifier.width(14.dp),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = apisMono, fontSize = 12.sp),
            color = fg,
            softWrap = false,
            maxLines = 1,
        )
        // Each source line stays on one row without wrapping. Long lines run sideways and are
        // reached through the parent's horizontal scroll.
        Text(
            text,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = apisMono, fontSize = 12.sp),
            color = fg,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun EmptyHunks() {
    val s = I18n.strings
    // Centres a muted icon and message in the space the overlay leaves for the hunk list.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Difference, null, Modifier.size(40.dp), tint = textMuted.copy(alpha = 0.5f))
            Spacer(Modifier.height(8.dp))
            Text(s["diff.detailEmpty"], style = MaterialTheme.typography.bodySmall, color = textMuted)
        }
    }
}

/**
 * Both diff colours serve as text colour at full alpha and as row backgrounds at 10% alpha.
 */
private val AddedFg = Color(0xFF81C995)
private val RemovedFg = Color(0xFFF28B82)
/**
 * Caps the modal's width on wide windows, while fillMaxWidth lets it use the full width below this
 * size.
 */
private val OverlayMaxWidth = 1040.dp
