package io.apis.ai.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.apis.ai.i18n.I18n
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MediaReferences
import io.apis.ai.ui.apisMono
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay


private const val MAX_LINK_LABEL = 300

private const val MAX_INLINE_PARSE_CHARS = 3_000

private const val MAX_PLAIN_RENDER_CHARS = 120_000

private val blockCache = ConcurrentHashMap<String, List<Block>>()

private val inlineNodeCache = ConcurrentHashMap<String, List<InlineNode>>()

// Parsed results are cached per input; the cache is dropped once it grows past 2000 entries.
private fun cachedBlocks(markdown: String): List<Block> =
    blockCache.getOrPut(markdown) { parseBlocks(markdown) }
        .also { if (blockCache.size > 2000) blockCache.clear() }

/**
 * Same policy as the block cache: past 2000 entries the whole map is cleared, not trimmed. If two
 * callers miss at once, the parser may run twice for one text, but only one result is kept.
 */
private fun cachedInlineNodes(text: String): List<InlineNode> =
    inlineNodeCache.getOrPut(text) { InlineParser(text).parse() }
        .also { if (inlineNodeCache.size > 2000) inlineNodeCache.clear() }

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    linkColor: Color = MaterialTheme.colorScheme.primary,
    artifacts: Map<Int, ImageAttachment> = emptyMap(),
) {
    // Very long input is shown as truncated plain text instead of rendered markdown.
    if (markdown.length > MAX_PLAIN_RENDER_CHARS) {
        // A 150,000-character message shows its first 120,000 characters plus a marker line.
        // Because the check uses >, exactly 120,000 characters still render as markdown.
        Text(
            text = markdown.take(MAX_PLAIN_RENDER_CHARS) + "\n…[Nachricht gekürzt]",
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Text that does not look like markdown skips the parser entirely, so linkColor and artifacts
    // have no effect on this path.
    if (!looksLikeMarkdown(markdown)) {
        Text(markdown, modifier = modifier,
            maxLines = Int.MAX_VALUE, softWrap = true)
        return
    }
    // Keyed by the full text, so recomposing with an unchanged message reuses the parsed blocks.
    val blocks = cachedBlocks(markdown)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RenderBlocks(blocks, linkColor, artifacts = artifacts)
    }
}

private val TREE_INDENT = 22.dp

private val TREE_ROW_HEIGHT = 30.dp

private val TREE_LANGUAGES = setOf("text", "txt", "tree", "ascii", "diagram", "log")

private val TREE_BRANCH_CHARS =
    setOf('├', '└', '┣', '┗', '┠', '┖', '┝', '╞', '╟', '╘', '╙', '╚', '╠')

/**
 * Level characters are the branch characters plus the plain vertical bar. Connectors add
 * horizontal line characters on top of both.
 */
private val TREE_LEVEL_CHARS = TREE_BRANCH_CHARS + '│'

private val TREE_CONNECTOR_CHARS =
    TREE_LEVEL_CHARS + setOf('─', '━', '═', '╾', '╼', '┄', '┈', '╌', '╍')

private val TREE_ANNOTATION_MARKERS = listOf("←", "→", "->", "=>", "<-")

// Lays out each markdown block in order, with a small spacer between consecutive blocks.
@Composable
private fun RenderBlocks(
    blocks: List<Block>,
    linkColor: Color,
    italicParagraphs: Boolean = false,
    artifacts: Map<Int, ImageAttachment> = emptyMap()
) {
    blocks.forEachIndexed { i, block ->
        when (block) {
            is Block.Paragraph -> InlineText(block.text, linkColor, blockStyle = null,
                italic = italicParagraphs)
            is Block.Heading -> {
                // Levels above 3, or below 1, fall back to the level-3 style.
                val style = when (block.level) {
                    1 -> MaterialTheme.typography.headlineSmall
                    2 -> MaterialTheme.typography.titleLarge
                    3 -> MaterialTheme.typography.titleMedium
                    else -> MaterialTheme.typography.titleMedium
                }
                InlineText(block.text, linkColor, style)
            }
            is Block.CodeBlock -> CodeBlock(block.code, block.language)
            is Block.Tree -> TreeDiagram(block.raw)
            is Block.Media -> MediaBlock(block.index, artifacts)
            is Block.Math -> MathBlock(block.latex)
            is Block.BulletList -> {
                Column {
                    block.items.forEach { item ->
                        ListItemRow("•", item, linkColor, italicParagraphs, artifacts)
                    }
                }
            }
            is Block.OrderedList -> {
                Column {
                    // Numbering continues from the list's start value. For example, start 3 with
                    // three items gives "3.", "4.", "5.".
                    block.items.forEachIndexed { idx, item ->
                        ListItemRow("${block.start + idx}.", item, linkColor,
                            italicParagraphs, artifacts)
                    }
                }
            }
            is Block.Quote -> {
                // The first padding sits outside the tinted background as vertical margin. The
                // second padding insets the content inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                            RoundedCornerShape(6.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Column {
                        // Quoted content always renders its paragraphs in italics, and this flag
                        // is passed on to any lists and nested quotes inside, so a whole quote is
                        // italic however deeply it nests.
                        RenderBlocks(block.blocks, linkColor, italicParagraphs = true,
                            artifacts = artifacts)
                    }
                }
            }
            is Block.Rule -> {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                )
            }
            is Block.Table -> TableBlock(block, linkColor)
        }
        // The spacer goes only between blocks, never after the last one, so no trailing gap is
        // added. An empty block list draws nothing.
        if (i != blocks.lastIndex) Spacer(Modifier.height(6.dp))
    }
}

// List item row: lays out a bullet beside its content and interleaves media blocks.
@Composable
private fun ListItemRow(
    bullet: String,
    content: String,
    linkColor: Color,
    italic: Boolean,
    artifacts: Map<Int, ImageAttachment>,
) {
    // The split reruns only when content changes.
    val segments = remember(content) { splitMediaSegments(content) }
    // No media in this item: a single row with the bullet and the inline text.
    if (segments.none { it is MediaSegment.Media }) {
        Row(verticalAlignment = Alignment.Top) {
            Text(bullet, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            InlineText(content, linkColor, null, italic)
        }
        return
    }
    Column {
        // The bullet goes beside the first non-blank text segment only, even when media comes
        // first. If every text segment is blank, the item shows no bullet at all.
        var bulletUsed = false
        segments.forEach { segment ->
            when (segment) {
                is MediaSegment.Text -> if (segment.text.isNotBlank()) {
                    Row(verticalAlignment = Alignment.Top) {
                        if (!bulletUsed) {
                            Text(bullet, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(8.dp))
                            bulletUsed = true
                        } else {
                            Spacer(Modifier.width(20.dp)) // align with text after the bullet
                        }
                        InlineText(segment.text, linkColor, null, italic)
                    }
                }
                is MediaSegment.Media -> {
                    // Each media block gets a small gap above it.
                    Spacer(Modifier.height(4.dp))
                    MediaBlock(segment.index, artifacts)
                }
            }
        }
    }
}

/**
 * 媒体块——轻量化渲染：查 [artifacts][N] 拿 [ImageAttachment]，交给 [ChartBubble]。
 * 没有对应附件时显示占位文案。
 */
@Composable
private fun MediaBlock(index: Int, artifacts: Map<Int, ImageAttachment>) {
    val attachment = artifacts[index]
    if (attachment == null) {
        Text(
            text = I18n.strings.format("bubble.mediaRef", index),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        return
    }
    // 显式 name，否则用 index 占位文案
    val alt = attachment.name.ifBlank { I18n.strings.format("bubble.mediaRef", index) }
    ChartBubble(alt = alt, content = attachment.base64)
}

/** 普通块元素：握住块级排印。 */
@Composable
private fun InlineText(
    text: String,
    linkColor: androidx.compose.ui.graphics.Color,
    blockStyle: androidx.compose.ui.text.TextStyle?,
    italic: Boolean = false
) {
    // Rebuilt only when the text or link colour changes, not on every recomposition.
    val annotated = remember(text, linkColor) { buildInlineAnnotated(text, linkColor) }
    // Color 在渲染时从 theme 取。
    val onSurface = MaterialTheme.colorScheme.onSurface
    // 没有块样式时用 bodyMedium，并按 italic 设字形。
    Text(
        text = annotated,
        color = onSurface,
        style = blockStyle ?: MaterialTheme.typography.bodyMedium.copy(
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal
        )
    )

}

/**
 * 拆分为 text 段与 media 段。每个 token 建一个 [MediaSegment.Media]。
 * token 之间的文本段去掉首尾空白，空段丢弃。
 */
fun splitMediaSegments(text: String): List<MediaSegment> {
    val tokens = MediaReferences.TOKEN_REGEX.findAll(text).toList()
    // With no tokens the whole text comes back as one untrimmed segment, even when empty, unlike
    // the trimmed pieces below.
    if (tokens.isEmpty()) return listOf(MediaSegment.Text(text))
    val out = ArrayList<MediaSegment>()
    var cursor = 0
    for (match in tokens) {
        if (match.range.first > cursor) {
            val before = text.substring(cursor, match.range.first).trim()
            if (before.isNotEmpty()) out += MediaSegment.Text(before)
        }
        // Group 1 of the token regex must parse as an Int, or toInt throws.
        out += MediaSegment.Media(match.groupValues[1].toInt())
        // range.last is inclusive, so a token spanning 5..9 moves the cursor to 10, just past it.
        cursor = match.range.last + 1
    }
    if (cursor < text.length) {
        val tail = text.substring(cursor).trim()
        if (tail.isNotEmpty()) out += MediaSegment.Text(tail)
    }
    return out
}

// --- Clipboard helper ---

fun copyToClipboard(text: String) {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    clipboard.setContents(StringSelection(text), null)
}

// --- Tree diagram parsing utilities ---


fun isTreeDiagram(text: String): Boolean {
    val lines = text.lines().filter { it.isNotBlank() }
    if (lines.size < 2) return false
    val connectorLines = lines.count { line -> line.any { it in TREE_CONNECTOR_CHARS } }
    // Only branch characters such as '├' and '└' count as branches, so lines with just '│' or '─' do not.
    val branchLines = lines.count { line -> line.any { it in TREE_BRANCH_CHARS } }
    return branchLines >= 2 && connectorLines >= 2
}

fun parseTreeDiagram(text: String): List<TreeNode> {
    // Each non-empty line becomes (content, column where the content starts)
    val lines = text.lines()
        .mapNotNull { line ->
            val contentStart = line.indexOfFirst { !it.isWhitespace() && it !in TREE_CONNECTOR_CHARS }
            if (contentStart < 0) return@mapNotNull null
            val content = line.substring(contentStart).trim()
            if (content.isEmpty()) null else content to contentStart
        }
    if (lines.isEmpty()) return emptyList()

    val minCol = lines.minOf { it.second }
    // The step is the smallest positive offset. It falls back to 4 only when every line starts at
    // the same column, where every level is 0 anyway.
    val indentStep = lines
        .map { it.second - minCol }
        .filter { it > 0 }
        .minOrNull() ?: 4

    val roots = mutableListOf<TreeNode>()
    val nodeStack = mutableListOf<TreeNode>()

    for ((content, col) in lines) {
        // The level is the offset from the leftmost column divided by the indent step. For
        // example, columns 2, 6 and 10 with a step of 4 give levels 0, 1 and 2.
        val level = (col - minCol) / indentStep

        // Trim the stack to this level so its top is the parent. A level that skips ahead attaches
        // to the deepest open node.
        while (nodeStack.size > level) {
            nodeStack.removeAt(nodeStack.size - 1)
        }

        val node = parseTreeNodeContent(content)
        val parent = nodeStack.lastOrNull()
        if (parent == null) {
            roots.add(node)
        } else {
            parent.children.add(node)
        }
        nodeStack.add(node)
    }
    return roots
}

private fun parseTreeNodeContent(content: String): TreeNode {
    // First, extract the annotation (everything after the earliest annotation marker)
    var labelPart = content
    var annotation: String? = null

    var earliestMarkerIndex = -1
    var earliestMarker = ""
    // The earliest marker in the text wins, whatever its order in the list.
    for (marker in TREE_ANNOTATION_MARKERS) {
        val idx = content.indexOf(marker)
        if (idx >= 0 && (earliestMarkerIndex < 0 || idx < earliestMarkerIndex)) {
            earliestMarkerIndex = idx
            earliestMarker = marker
        }
    }
    if (earliestMarkerIndex >= 0) {
        labelPart = content.substring(0, earliestMarkerIndex).trim()
        annotation = content.substring(earliestMarkerIndex + earliestMarker.length).trim()
            .takeIf { it.isNotBlank() }
    }

    // Then detect type in parentheses: "Name (YAML)" → label="Name", type="YAML"
    var type: String? = null
    val openParen = labelPart.indexOf('(')
    if (openParen >= 0) {
        val closeParen = labelPart.indexOf(')', openParen)
        if (closeParen > openParen) {
            val potentialType = labelPart.substring(openParen + 1, closeParen).trim()
            // A parenthesised part containing whitespace stays in the label.
            if (potentialType.isNotEmpty() && potentialType.none { it.isWhitespace() }) {
                type = potentialType
                labelPart = (labelPart.substring(0, openParen) + " " + labelPart.substring(closeParen + 1)).trim()
            }
        }
    }

    // An empty label, as for "(YAML)" or "← note", falls back to the whole content.
    return TreeNode(
        label = labelPart.trim().ifBlank { content.trim() },
        type = type,
        annotation = annotation
    )
}

// Draws a single tree node as a small bordered chip with its label, type and annotation.
@Composable
private fun NodeChip(node: TreeNode, isRoot: Boolean, modifier: Modifier = Modifier) {
    // Shared by the root styling and the type badge.
    val accent = MaterialTheme.colorScheme.primary
    // The root stands out with an accent tint (14% fill, 45% border); other nodes get a faint
    // neutral fill and border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (isRoot) accent.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            )
            .border(
                1.dp,
                if (isRoot) accent.copy(alpha = 0.45f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
                shape = RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each text is capped at one line with an ellipsis, so long values truncate instead of
        // making the chip taller.
        Text(
            node.label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isRoot) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Type and annotation are both optional, and each spacer sits inside its let, so a missing
        // value leaves no stray gap.
        node.type?.let { type ->
            Spacer(Modifier.width(6.dp))
            // The type is drawn as a monospace accent badge on a 12% accent fill.
            Text(
                type,
                fontSize = 10.sp,
                fontFamily = apisMono,
                color = accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(accent.copy(alpha = 0.12f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
        node.annotation?.let { ann ->
            Spacer(Modifier.width(6.dp))
            Text(
                ann,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Draws a bordered table with a shaded header row, a divider and striped body rows.
@Composable
private fun TableBlock(table: Block.Table, linkColor: Color) {
    // This one colour is used for both the outer border and the divider under the header.
    val borderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(8.dp)),
    ) {
        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        ) {
            // Header and body cells all take weight 1f, so every column gets an equal share of the
            // width and columns line up across rows.
            table.header.forEach { cell ->
                TableCell(
                    content = cell,
                    linkColor = linkColor,
                    isHeader = true,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        HorizontalDivider(color = borderColor)
        // Data rows
        table.rows.forEachIndexed { rowIdx, row ->
            val bg = if (rowIdx % 2 == 1) {
                // Only odd indices are shaded, so the first body row stays transparent and stands
                // apart from the shaded header.
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
            } else Color.Transparent
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bg),
            ) {
                // Rows shorter than the header are padded with empty cells
                val cols = table.header.size
                for (col in 0 until cols) {
                    // Cells past the header's count are never drawn, so a row longer than the
                    // header is cut to the header's width.
                    val cellText = if (col < row.size) row[col] else ""
                    TableCell(
                        content = cellText,
                        linkColor = linkColor,
                        isHeader = false,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun CodeBlock(code: String, language: String? = null) {
    var copied by remember { mutableStateOf(false) }
    val bg = MaterialTheme.colorScheme.surfaceVariant
    // Resolution reruns only when the language changes.
    val resolvedLang = remember(language) { SyntaxHighlighter.resolveLanguage(language) }
    val highlightable = remember(resolvedLang) { SyntaxHighlighter.isSupported(resolvedLang) }
    // Highlighting is cached per code and language. It yields null for unsupported languages,
    // which selects the plain monospace fallback below.
    val annotated = remember(code, resolvedLang) {
        if (highlightable) SyntaxHighlighter.highlight(code, resolvedLang) else null
    }

    // Reset the copied indicator after a short delay
    LaunchedEffect(copied) {
        // Clicking again while the check is showing sets the same value, so the key does not
        // change and the 1.5 s timer is not restarted. Setting false relaunches the effect, which
        // then does nothing.
        if (copied) {
            delay(1_500L)
            copied = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
            .background(bg.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
    ) {
        // Language badge
        if (!language.isNullOrBlank()) {
            // The badge shows the raw language string uppercased, not the resolved one. A null or
            // blank language hides it.
            Surface(
                modifier = Modifier.align(Alignment.TopStart),
                shape = RoundedCornerShape(topStart = 6.dp, bottomEnd = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f),
            ) {
                Text(
                    text = language.uppercase(),
                    fontFamily = apisMono,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        // Copy button
        IconButton(
            onClick = { copyToClipboard(code); copied = true },
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(26.dp),
        ) {
            Icon(
                imageVector = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                contentDescription = "Copy code",
                modifier = Modifier.size(13.dp),
                tint = if (copied) MaterialTheme.colorScheme.tertiary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Code content with optional syntax highlighting
        if (annotated != null) {
            Text(
                text = annotated,
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 40.dp, top = 26.dp, bottom = 8.dp)
                    .horizontalScroll(rememberScrollState()),
            )
        } else {
            // Trailing newlines are dropped so the block does not end in a blank line. The end
            // padding of 40dp keeps text clear of the copy button, which spans 30dp from the right
            // edge.
            Text(
                text = code.trimEnd('\n'),
                fontFamily = apisMono,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 40.dp, top = if (!language.isNullOrBlank()) 26.dp else 8.dp, bottom = 8.dp)
                    .horizontalScroll(rememberScrollState()),
            )
        }
    }
}

// The tree-diagram composable of the markdown text file. It shows a tree or plain-text
// view of a raw diagram, with a toggle and a copy button, and draws the tree rows from
// the parsed roots. The members it uses live elsewhere in the file:
//
// fun copyToClipboard(text: String)
// @Composable fun TreeNodeRow(node: TreeNode, depth: Int, lastFlags: List<Boolean>, isLast: Boolean)
// @Composable fun TreeCopyIcon(accent: Color, copied: MutableState<Boolean>)
// fun parseTreeDiagram(raw: String): List<TreeNode>

/**
 * Блок дерева директорий: показывает разобранное дерево строками [TreeNodeRow] либо
 * исходный текст, с переключателем вида и кнопкой копирования.
 */
@Composable
private fun TreeDiagram(raw: String) {
    // Keyed on the diagram text, so new text resets the view to the tree.
    val showRaw = remember(raw) { mutableStateOf(false) }
    // "Скопировано": временная галочка у кнопки копирования. Сбрасывается через 1.5 с.
    val copied = remember(raw) { mutableStateOf(false) }
    // Keyed on the flag, so setting it true starts the 1.5 s reset. A second click while it is
    // still true leaves the key unchanged, so the running timer is not restarted or extended.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            delay(1_500)
            copied.value = false
        }
    }

    // Парсим один раз — ключом `remember` выступает сам текст диаграммы.
    val roots = remember(raw) { parseTreeDiagram(raw) }
    val accent = MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                shape = RoundedCornerShape(6.dp),
            )
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                shape = RoundedCornerShape(6.dp),
            ),
    ) {
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label names the view the click switches to, not the current one.
            Text(
                text = if (showRaw.value) I18n.strings.get("markdown.tree.showTree")
                       else I18n.strings.get("markdown.tree.showText"),
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { showRaw.value = !showRaw.value }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Always copies the raw text, whichever view is showing.
            IconButton(
                onClick = {
                    copyToClipboard(raw)
                    copied.value = true
                },
                modifier = Modifier.size(26.dp),
            ) {
                TreeCopyIcon(accent, copied)
            }
        }

        // An empty parse result falls back to the raw text even in tree mode, so the box never
        // renders with no content.
        if (!showRaw.value && roots.isNotEmpty()) {
            // Box stacks its children, so the top padding keeps the first row below the overlaid
            // toggle and copy controls.
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 30.dp, end = 12.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Roots start at depth 0 with no ancestor flags, and only the final root is marked
                // last.
                roots.forEachIndexed { i, root ->
                    TreeNodeRow(
                        node = root,
                        depth = 0,
                        lastFlags = emptyList(),
                        isLast = i == roots.lastIndex,
                    )
                }
            }
        } else {
            // Trailing newlines are dropped so no blank lines pad the bottom, e.g. "a\nb\n\n"
            // shows as "a\nb".
            val text = raw.trimEnd('\n')
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 26.dp, end = 40.dp, bottom = 8.dp)
                    .horizontalScroll(rememberScrollState()),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontFamily = apisMono,
            )
        }
    }
}

// TreeNodeRow draws the indent lines for a node and its chip, then recurses into the node's children.
@Composable
private fun TreeNodeRow(
    node: TreeNode,
    depth: Int,
    lastFlags: List<Boolean>,  // whether each ancestor was last in its parent's children
    isLast: Boolean,
) {
    val lineColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TREE_ROW_HEIGHT),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (depth > 0) {
            // The draw lambda is rebuilt only when a key changes; lastFlags is compared by list
            // equality.
            val drawScope = remember(depth, lastFlags, lineColor, isLast) {
                { scope: DrawScope ->
                    with(scope) {
                        val w = TREE_INDENT.toPx()
                        val h = size.height
                        val mid = h / 2f
                        // ancestor columns: draw a vertical pipe when the ancestor is NOT last
                        for (col in 0 until depth - 1) {
                            // A missing flag counts as not last, so the pipe is still drawn.
                            // Column col carries the connector of the ancestor at depth col + 1.
                            if (!(lastFlags.getOrElse(col + 1) { false })) {
                                // Centres the pipe in its column; with a 24px indent, col 1 gives
                                // x = 36.
                                val x = w * col + w / 2f
                                drawLine(lineColor, Offset(x, 0f), Offset(x, h), strokeWidth = 1.5f)
                            }
                        }
                        // ├ or └ at this depth
                        val cx = w * (depth - 1) + w / 2f
                        // A last child's vertical stops at mid-row, giving └; other children run
                        // full height to the next sibling, giving ├.
                        drawLine(lineColor, Offset(cx, 0f), Offset(cx, if (isLast) mid else h), strokeWidth = 1.5f)
                        drawLine(lineColor, Offset(cx, mid), Offset(cx + w / 2f, mid), strokeWidth = 1.5f)
                    }
                }
            }
            Canvas(
                modifier = Modifier
                    .width(TREE_INDENT * depth)
                    .height(TREE_ROW_HEIGHT),
                onDraw = drawScope,
            )
        }
        // fill = false lets the chip take its own width but never more than the space left after
        // the indent.
        NodeChip(node = node, isRoot = depth == 0, modifier = Modifier.weight(1f, fill = false))
    }
    // Children are emitted as separate rows below this one, each carrying one more flag.
    node.children.forEachIndexed { i, child ->
        TreeNodeRow(
            node = child,
            depth = depth + 1,
            lastFlags = lastFlags + isLast,
            isLast = i == node.children.lastIndex,
        )
    }
}

@Composable
private fun CodeLanguageLabel(language: String) {
    // Label shows " Kotlin " as "kotlin".
    val display = language.trim().lowercase()
    Text(
        text = display,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
private fun CopyCodeIcon(copied: MutableState<Boolean>) {
    Icon(
        imageVector = if (copied.value) Icons.Filled.Check else Icons.Filled.ContentCopy,
        contentDescription = "Code kopieren",
        modifier = Modifier.size(14.dp),
        tint = if (copied.value) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun TreeCopyIcon(
    accent: Color,
    copied: MutableState<Boolean>,
) {
    // Switches to a check in the accent colour while copied is true; the caller owns and resets
    // that state.
    Icon(
        imageVector = if (copied.value) Icons.Filled.Check else Icons.Filled.ContentCopy,
        contentDescription = I18n.strings["common.copy"],
        modifier = Modifier.size(14.dp),
        tint = if (copied.value) accent
               else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** X pixel of column [level] — vertical line for that level / node centre. */
private fun treeColumnX(indentPx: Float, level: Int): Float =
    level * indentPx + indentPx / 2f

/**
 * Draws the connector lines of one tree row: a full vertical line in every ancestor column
 * that is not a last sibling, and in the node's own column a line from the top to the middle,
 * a horizontal line from there to the right edge and, unless the node is the last sibling,
 * a line from the middle down to the row bottom.
 */
private fun drawTreeLines(
    canvas: DrawScope,
    depth: Int,
    lastFlags: List<Boolean>,
    lineColor: Color,
    isLast: Boolean,
) {
    // Converted with the canvas density, so spacing follows screen density.
    val indentPx = with(canvas) { TREE_INDENT.toPx() }
    val strokePx = with(canvas) { 1.5f.dp.toPx() }
    val height = canvas.size.height
    val midY = height / 2f

    // Full vertical line for each ancestor level that is not a last sibling.
    for (i in 0 until depth - 1) {
        // A last sibling has nothing below it, so its column stays blank; lastFlags needs at least
        // depth - 1 entries.
        if (lastFlags[i]) continue
        val x = treeColumnX(indentPx, i)
        canvas.drawLine(lineColor, Offset(x, 0f), Offset(x, height), strokePx)
    }

    // Connector: half vertical at the node column + horizontal into the row.
    val x = treeColumnX(indentPx, depth - 1)
    canvas.drawLine(lineColor, Offset(x, 0f), Offset(x, midY), strokePx)
    // Runs to the full canvas width, so the line meets the row content wherever it starts.
    canvas.drawLine(lineColor, Offset(x, midY), Offset(canvas.size.width, midY), strokePx)
    if (!isLast) {
        // Only a non-last node continues down, so the line joins the next sibling's row.
        canvas.drawLine(lineColor, Offset(x, midY), Offset(x, height), strokePx)
    }
}

// ---------------------------------------------------------------------------
// Block parser
// ---------------------------------------------------------------------------

private val FENCE_OPEN = Regex("^(```+|~~~+)\\s*([^`\\s]*).*$")
private val HEADING = Regex("^(#{1,6})\\s+(.*?)\\s*#*\\s*$")
private val RULE = Regex("^([-*_])(\\s*\\1){2,}$")
private val BULLET_ITEM = Regex("^(\\s*)[-*+]\\s+(.*)$")
private val ORDERED_ITEM = Regex("^(\\s*)(\\d{1,9})[.)]\\s+(.*)$")
private val TABLE_SEPARATOR = Regex("^\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?$")
private val MATH_LANGUAGES = setOf("math", "latex", "tex", "katex")

/**
 * Splits markdown into its top-level [Block]s: fenced code (tree diagrams and math fences get
 * their own blocks), display math (`$$ … $$`, `\[ … \]`), headings, rules, quotes, bullet and
 * ordered lists, pipe tables, lines holding only a media token, and paragraphs.
 */
internal fun parseBlocks(markdown: String): List<Block> {
    val lines = markdown.replace("\r\n", "\n").split('\n')
    val out = mutableListOf<Block>()
    val paragraph = mutableListOf<String>()
    fun flushParagraph() {
        if (paragraph.isEmpty()) return
        val text = paragraph.joinToString("\n")
        paragraph.clear()
        if (isTreeDiagram(text)) {
            out += Block.Tree(text)
            return
        }
        // Media tokens inside a paragraph become their own blocks between the text pieces.
        for (segment in splitMediaSegments(text)) {
            out += when (segment) {
                is MediaSegment.Text -> Block.Paragraph(segment.text)
                is MediaSegment.Media -> Block.Media(segment.index)
            }
        }
    }
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        val fence = FENCE_OPEN.matchEntire(t)
        when {
            t.isEmpty() -> { flushParagraph(); i++ }
            fence != null -> {
                flushParagraph()
                val marker = fence.groupValues[1]
                val language = fence.groupValues[2].ifBlank { null }
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(marker)) body += lines[i++]
                i++ // closing fence; an unclosed fence runs to the end
                val code = body.joinToString("\n")
                val lang = language?.lowercase()
                out += when {
                    lang in MATH_LANGUAGES -> Block.Math(code.trim())
                    (lang == null || lang in TREE_LANGUAGES) && isTreeDiagram(code) -> Block.Tree(code)
                    else -> Block.CodeBlock(code, language)
                }
            }
            t.startsWith("$$") || t.startsWith("\\[") -> {
                flushParagraph()
                val close = if (t.startsWith("$$")) "$$" else "\\]"
                val first = t.drop(2)
                if (first.endsWith(close)) {
                    out += Block.Math(first.dropLast(2).trim())
                    i++
                } else {
                    val body = mutableListOf(first)
                    i++
                    while (i < lines.size && !lines[i].trimEnd().endsWith(close)) body += lines[i++]
                    if (i < lines.size) body += lines[i++].trimEnd().dropLast(2)
                    out += Block.Math(body.joinToString("\n").trim())
                }
            }
            HEADING.matches(t) -> {
                flushParagraph()
                val m = HEADING.matchEntire(t)!!
                out += Block.Heading(m.groupValues[1].length, m.groupValues[2])
                i++
            }
            RULE.matches(t) -> { flushParagraph(); out += Block.Rule; i++ }
            t.startsWith(">") -> {
                flushParagraph()
                val inner = mutableListOf<String>()
                while (i < lines.size && lines[i].trim().startsWith(">")) {
                    inner += lines[i].trim().removePrefix(">").removePrefix(" ")
                    i++
                }
                out += Block.Quote(parseBlocks(inner.joinToString("\n")))
            }
            BULLET_ITEM.matches(line) || ORDERED_ITEM.matches(line) -> {
                flushParagraph()
                val ordered = !BULLET_ITEM.matches(line)
                val itemRegex = if (ordered) ORDERED_ITEM else BULLET_ITEM
                val baseIndent = line.length - line.trimStart().length
                val start = ORDERED_ITEM.matchEntire(line)?.groupValues?.get(2)?.toIntOrNull() ?: 1
                val items = mutableListOf<String>()
                while (i < lines.size) {
                    val l = lines[i]
                    val indent = l.length - l.trimStart().length
                    val item = itemRegex.matchEntire(l)
                    when {
                        item != null && indent <= baseIndent + 1 -> items += item.groupValues.last()
                        l.isBlank() -> {
                            // A blank line ends the list unless the next line is another item of it.
                            val next = lines.getOrNull(i + 1)
                            if (next == null || itemRegex.matchEntire(next) == null) break
                        }
                        // Indented lines, nested items included, continue the current item.
                        indent > baseIndent && items.isNotEmpty() ->
                            items[items.lastIndex] = items.last() + "\n" + l.trim()
                        else -> break
                    }
                    i++
                }
                out += if (ordered) Block.OrderedList(start, items) else Block.BulletList(items)
            }
            t.contains('|') && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1].trim()) -> {
                flushParagraph()
                val header = splitTableRow(t)
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) {
                    rows += splitTableRow(lines[i].trim())
                    i++
                }
                out += Block.Table(header, rows)
            }
            else -> { paragraph += line.trimEnd(); i++ }
        }
    }
    flushParagraph()
    return out
}

/** Cells of one `| a | b |` row; `\|` stays a literal bar inside a cell. */
private fun splitTableRow(row: String): List<String> =
    row.removePrefix("|").removeSuffix("|")
        .split(Regex("(?<!\\\\)\\|"))
        .map { it.trim().replace("\\|", "|") }

private val MARKDOWN_HINT = Regex(
    "(^|\\n)\\s*(#{1,6}\\s|[-*+]\\s|\\d+[.)]\\s|>|```|~~~|\\$\\$|\\\\\\[)" +
        "|\\*\\*|__|`|~~|\\[[^\\]\\n]*]\\(|\\$[^$\\s]|\\\\\\(|https?://|(^|\\W)[*_]\\S|\\|.*\\|"
)

/** Cheap check whether [text] holds any markdown (or math, tree or media) syntax at all. */
fun looksLikeMarkdown(text: String): Boolean =
    MARKDOWN_HINT.containsMatchIn(text) ||
        text.any { it in TREE_BRANCH_CHARS || it == '│' } ||
        MediaReferences.TOKEN_REGEX.containsMatchIn(text)

// ---------------------------------------------------------------------------
// Inline parser
// ---------------------------------------------------------------------------

/** One inline span of a paragraph, heading, list item or table cell. */
internal sealed interface InlineNode {
    data class Text(val text: String) : InlineNode
    data class Bold(val children: List<InlineNode>) : InlineNode
    data class Italic(val children: List<InlineNode>) : InlineNode
    data class Strike(val children: List<InlineNode>) : InlineNode
    data class Code(val code: String) : InlineNode
    data class Link(val label: List<InlineNode>, val url: String) : InlineNode
    data class Math(val latex: String) : InlineNode
}

private const val ESCAPABLE = "\\`*_{}[]()#+-.!|~$<>"
private val BARE_URL = Regex("https?://[^\\s<>()\\[\\]]+")

/**
 * Parses emphasis (`**`, `__`, `*`, `_`), strike-through (`~~`), code spans, links
 * (`[label](url)`, `<url>`, bare URLs), inline math (`$…$`, `\(…\)`) and backslash escapes.
 * An opener without its closer stays literal text.
 */
internal class InlineParser(private val s: String) {
    private var pos = 0

    fun parse(): List<InlineNode> = parseUntil(null)

    private fun parseUntil(close: String?): List<InlineNode> {
        val out = mutableListOf<InlineNode>()
        val text = StringBuilder()
        fun flush() {
            if (text.isNotEmpty()) out += InlineNode.Text(text.toString())
            text.clear()
        }
        while (pos < s.length) {
            if (close != null && isCloser(close)) break
            val c = s[pos]
            val next = s.getOrNull(pos + 1)
            when {
                c == '\\' && next == '(' -> {
                    val end = s.indexOf("\\)", pos + 2)
                    if (end < 0) { text.append(c); pos++ } else {
                        flush(); out += InlineNode.Math(s.substring(pos + 2, end)); pos = end + 2
                    }
                }
                c == '\\' && next != null && next in ESCAPABLE -> { text.append(next); pos += 2 }
                c == '`' -> {
                    val ticks = s.substring(pos).takeWhile { it == '`' }
                    val end = s.indexOf(ticks, pos + ticks.length)
                    if (end < 0) { text.append(ticks); pos += ticks.length } else {
                        flush(); out += InlineNode.Code(s.substring(pos + ticks.length, end).trim()); pos = end + ticks.length
                    }
                }
                c == '$' && next != null && next != '$' && !next.isWhitespace() -> {
                    val end = s.indexOf('$', pos + 1)
                    // "$5 and $10" is not math: the closing $ must follow a non-space.
                    if (end < 0 || s[end - 1].isWhitespace() || s.getOrNull(end + 1)?.isDigit() == true) {
                        text.append(c); pos++
                    } else {
                        flush(); out += InlineNode.Math(s.substring(pos + 1, end)); pos = end + 1
                    }
                }
                s.startsWith("**", pos) -> span("**", out, text) { InlineNode.Bold(it) }
                s.startsWith("__", pos) && opensUnderscore() -> span("__", out, text) { InlineNode.Bold(it) }
                s.startsWith("~~", pos) -> span("~~", out, text) { InlineNode.Strike(it) }
                c == '*' -> span("*", out, text) { InlineNode.Italic(it) }
                c == '_' && opensUnderscore() -> span("_", out, text) { InlineNode.Italic(it) }
                c == '[' || (c == '!' && next == '[') -> if (!link(out, text)) { text.append(c); pos++ }
                c == '<' && BARE_URL.matchAt(s, pos + 1) != null && s.indexOf('>', pos) > 0 -> {
                    val end = s.indexOf('>', pos)
                    val url = s.substring(pos + 1, end)
                    flush(); out += InlineNode.Link(listOf(InlineNode.Text(url)), url); pos = end + 1
                }
                (c == 'h') && (pos == 0 || !s[pos - 1].isLetterOrDigit()) && BARE_URL.matchAt(s, pos) != null -> {
                    val url = BARE_URL.matchAt(s, pos)!!.value.trimEnd('.', ',', ';', ':', '!', '?', '\'', '"')
                    flush(); out += InlineNode.Link(listOf(InlineNode.Text(url)), url); pos += url.length
                }
                else -> { text.append(c); pos++ }
            }
        }
        flush()
        return out
    }

    /** A single `*` or `_` closer is not the first half of a double one. `_` closes only before a non-word char. */
    private fun isCloser(close: String): Boolean {
        if (!s.startsWith(close, pos)) return false
        if (close.length == 1 && s.startsWith(close + close, pos)) return false
        if (close[0] == '_' && s.getOrNull(pos + close.length)?.isLetterOrDigit() == true) return false
        return pos > 0 && !s[pos - 1].isWhitespace()
    }

    /** `_` opens emphasis only at a word start, so snake_case stays as it is. */
    private fun opensUnderscore(): Boolean = pos == 0 || !s[pos - 1].isLetterOrDigit()

    private fun span(
        delim: String,
        out: MutableList<InlineNode>,
        text: StringBuilder,
        wrap: (List<InlineNode>) -> InlineNode,
    ) {
        val start = pos
        val after = s.getOrNull(pos + delim.length)
        if (after != null && !after.isWhitespace() && s.indexOf(delim, pos + delim.length + 1) > 0) {
            pos += delim.length
            val children = parseUntil(delim)
            if (pos < s.length && s.startsWith(delim, pos)) {
                pos += delim.length
                if (text.isNotEmpty()) out += InlineNode.Text(text.toString())
                text.clear()
                out += wrap(children)
                return
            }
        }
        // No closer: the delimiter is literal text.
        pos = start + delim.length
        text.append(delim)
    }

    private fun link(out: MutableList<InlineNode>, text: StringBuilder): Boolean {
        val open = if (s[pos] == '!') pos + 1 else pos
        val closeLabel = s.indexOf(']', open + 1)
        if (closeLabel < 0 || closeLabel - open - 1 > MAX_LINK_LABEL) return false
        if (s.getOrNull(closeLabel + 1) != '(') return false
        val closeUrl = s.indexOf(')', closeLabel + 2)
        if (closeUrl < 0) return false
        val url = s.substring(closeLabel + 2, closeUrl).trim().substringBefore(' ')
        if (url.isEmpty()) return false
        if (text.isNotEmpty()) out += InlineNode.Text(text.toString())
        text.clear()
        out += InlineNode.Link(InlineParser(s.substring(open + 1, closeLabel)).parse(), url)
        pos = closeUrl + 1
        return true
    }
}

/** Inline markdown of [text] as styled text; links are clickable and drawn in [linkColor]. */
fun buildInlineAnnotated(text: String, linkColor: Color): AnnotatedString {
    // Very long text skips the inline parser and shows as it is.
    if (text.length > MAX_INLINE_PARSE_CHARS) return AnnotatedString(text)
    return buildAnnotatedString { appendInline(cachedInlineNodes(text), linkColor) }
}

private fun AnnotatedString.Builder.appendInline(nodes: List<InlineNode>, linkColor: Color) {
    for (node in nodes) {
        when (node) {
            is InlineNode.Text -> append(node.text)
            is InlineNode.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInline(node.children, linkColor) }
            is InlineNode.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInline(node.children, linkColor) }
            is InlineNode.Strike -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                appendInline(node.children, linkColor)
            }
            is InlineNode.Code -> withStyle(SpanStyle(fontFamily = apisMono, background = linkColor.copy(alpha = 0.12f))) {
                append(node.code)
            }
            is InlineNode.Link -> withLink(
                LinkAnnotation.Url(node.url, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))
            ) { appendInline(node.label, linkColor) }
            is InlineNode.Math -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(LatexMath.toAnnotated(node.latex)) }
        }
    }
}

// One table cell: inline markdown, the header row in semi-bold.
@Composable
private fun TableCell(content: String, linkColor: Color, isHeader: Boolean, modifier: Modifier = Modifier) {
    val annotated = remember(content, linkColor) { buildInlineAnnotated(content, linkColor) }
    Text(
        text = annotated,
        modifier = modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
    )
}

// A chart or image given as base64 PNG/JPEG; undecodable data shows the alt text instead.
@Composable
private fun ChartBubble(alt: String, content: String) {
    val bitmap = remember(content) {
        runCatching {
            org.jetbrains.skia.Image.makeFromEncoded(Base64.getDecoder().decode(content)).toComposeImageBitmap()
        }.getOrNull()
    }
    if (bitmap == null) {
        Text(alt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        return
    }
    Image(
        bitmap = bitmap,
        contentDescription = alt,
        contentScale = ContentScale.Fit,
        modifier = Modifier.widthIn(max = 640.dp).clip(RoundedCornerShape(8.dp)),
    )
}
