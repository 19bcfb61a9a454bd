/*
 * Renders a session's changed files as a side panel. The diff's file list is built into a tree,
 * flattened into rows and shown in a lazy list, with a header of totals above it and a hint footer
 * below it. Each row is indented by its depth, and only file rows react to hover and click,
 * passing their path to the caller. A single line-count composable serves both the header and the
 * rows, and deleted entries show a badge instead of counts. All visible text comes from I18n
 * string keys.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.apis.ai.diff.DiffTreeBuilder
import io.apis.ai.diff.DiffTreeRow
import io.apis.ai.diff.SessionDiff
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.ApisRadius
import io.apis.ai.ui.apisMono
import io.apis.ai.ui.bgAside
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted
import io.apis.ai.ui.textSecondary
import org.slf4j.LoggerFactory

/**
 * Used only for the debug line logged whenever the diff changes.
 */
private val log = LoggerFactory.getLogger("Apis.DiffTreePanel")

/** Farbe für hinzugefügte Zeilen. */
private val AddedFg = Color(0xFF81C995)
/**
 * Red used for removed-line counts and for the text, border and fill of the deleted badge.
 */
private val RemovedFg = Color(0xFFF28B82)
/**
 * Horizontal indent per tree level, so a row at depth 3 starts 36 dp in.
 */
private val IndentWidth = 12.dp

/**
 * Diff-Tree für die aktive Session.
 *
 * Zeigt die geänderten Dateien des [diff] als eingerückten Baum mit
 * +added/-removed-Zeilen je Eintrag. Gelöschte Dateien tragen ein
 * Deleted-Badge. Nur Dateien sind klickbar, Ordner nicht.
 *
 * @param diff aktueller Diff-Snapshot der Session.
 * @param onFileClick erhält den Pfad der angeklickten Datei.
 * @param modifier Modifier des Panels; das Panel ist 320 dp breit.
 */
@Composable
fun DiffTreePanel(
    diff: SessionDiff,
    onFileClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tree is rebuilt only when the diff key changes. The builder may return null, which the
    // log line below handles.
    val root = remember(diff) { DiffTreeBuilder.build(diff.files) }
    // Flattening reruns only when the root changes, and the order of the rows is the order of the
    // list.
    val rows = remember(root) { DiffTreeBuilder.flatten(root) }
    // Keyed on diff, so the summary is logged once per new diff rather than on every
    // recomposition.
    LaunchedEffect(diff) {
        log.debug(
            "Diff-Tree aktualisiert: {} Datei(en), +{}/-{}, Wurzel={}",
            diff.fileCount, diff.added, diff.removed, root?.path ?: "-",
        )
    }
    // The fixed 320 dp width and the background are appended after the caller's modifier, so they
    // sit on top of whatever constraints the caller already set.
    Surface(
        modifier = modifier.fillMaxHeight().width(320.dp).background(bgAside),
        color = bgAside,
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            DiffHeader(diff)
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            Spacer(Modifier.height(10.dp))
            // With no rows, a centred placeholder takes the whole area and the footer is not
            // shown.
            if (rows.isEmpty()) {
                EmptyDiffState()
            } else {
                // weight(1f) gives the list all height left after the header, which keeps the
                // footer pinned below it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Rows are keyed by node path, so paths must be unique among rows, because the
                    // lazy list rejects duplicate keys.
                    items(rows, key = { it.node.path }) { row ->
                        DiffTreeRowView(row = row, onFileClick = onFileClick)
                    }
                }
                // The click hint appears only when there are rows to click.
                DiffFooter()
            }
        }
    }
}

@Composable
private fun DiffHeader(diff: SessionDiff) {
    val strings = I18n.strings
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Difference, null, modifier = Modifier.size(18.dp), tint = seafoam)
            Spacer(Modifier.width(8.dp))
            Text(
                text = strings["diff.title"],
                color = textMain,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // An empty diff shows a generic subtitle. Otherwise the file count picks between the
        // singular and plural keys.
        Text(
            text = if (diff.isEmpty) strings["diff.subtitle"]
            else strings.plural("diff.fileCountOne", "diff.fileCountOther", diff.fileCount, diff.fileCount),
            color = textMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        // Each total is its own LineCount with the other side null, which yields separate +N and
        // -N fields.
        if (!diff.isEmpty) {
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LineCount(added = diff.added, removed = null)
                LineCount(added = null, removed = diff.removed)
            }
        }
    }
}

@Composable
private fun DiffFooter() {
    val strings = I18n.strings
    Spacer(Modifier.height(6.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    Spacer(Modifier.height(6.dp))
    Text(
        text = strings["diff.clickHint"],
        color = textMuted.copy(alpha = 0.75f),
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun EmptyDiffState() {
    val strings = I18n.strings
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Filled.Difference, null,
                modifier = Modifier.size(40.dp),
                tint = textMuted.copy(alpha = 0.5f),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = strings["diff.emptyTitle"],
                color = textMuted.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = strings["diff.emptyHint"],
                color = textMuted.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun DiffTreeRowView(row: DiffTreeRow, onFileClick: (String) -> Unit) {
    val node = row.node
    val strings = I18n.strings
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Only file rows get the hover tint. Directories never attach the interaction source, so their
    // background stays transparent.
    val hoverBg = if (!node.isDirectory && hovered) seafoam.copy(alpha = 0.10f) else Color.Transparent
    // The background comes before the depth padding, so the hover highlight spans the full row
    // width, including the indentation.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(hoverBg, RoundedCornerShape(ApisRadius.controlSmall))
            .then(
                if (!node.isDirectory) {
                    // The hand cursor, the click and the accessibility label are added only for
                    // files. With indication null, the hover tint is the only visual feedback.
                    Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                        ) { onFileClick(node.path) }
                        .semantics { contentDescription = strings.format("diff.openFile", node.name) }
                } else Modifier
            )
            .padding(start = IndentWidth * row.depth, end = 2.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (node.isDirectory) Icons.Filled.Folder else Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (node.isDirectory) seafoam.copy(alpha = 0.8f) else textMuted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = node.name,
            modifier = Modifier.weight(1f),
            color = if (node.isDirectory) textMain else textSecondary,
            fontWeight = if (node.isDirectory) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
        )
        Spacer(Modifier.width(6.dp))
        // A deleted node shows only the badge, never its line counts.
        if (node.deleted) {
            DeletedBadge()
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Zero counts are omitted, so a node with no added and no removed lines shows
                // nothing on the right.
                if (node.added > 0) LineCount(added = node.added, removed = null)
                if (node.removed > 0) LineCount(added = null, removed = node.removed)
            }
        }
    }
}

/**
 * Callers pass exactly one of added or removed. If both are given, added wins; if both are null,
 * the result is a red "-0". For example, LineCount(null, 5) gives isAdded false, value 5, and a
 * red "-5".
 */
@Composable
private fun LineCount(added: Int?, removed: Int?) {
    val strings = I18n.strings
    val isAdded = added != null
    val value = added ?: removed ?: 0
    val color = if (isAdded) AddedFg else RemovedFg
    val description = if (isAdded) strings.format("diff.addedLines", value)
    else strings.format("diff.removedLines", value)
    // The fixed width is right-aligned and drawn in a monospace font, so the counts line up in
    // columns across rows. Values above 999, such as +1234, get 46 dp instead of 34 dp.
    Text(
        text = if (isAdded) "+$value" else "-$value",
        modifier = Modifier
            .width(if (value > 999) 46.dp else 34.dp)
            .semantics { contentDescription = description },
        color = color,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontFamily = apisMono),
    )
}

@Composable
private fun DeletedBadge() {
    // A tinted red outline marks deleted entries in place of the counts.
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = RemovedFg.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, RemovedFg.copy(alpha = 0.5f)),
    ) {
        Text(
            text = I18n.strings["diff.deleted"],
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
            color = RemovedFg,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
