package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.model.ImageAttachment
import java.util.concurrent.ConcurrentHashMap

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
    // Keyed by the full text, so recomposing with an unchanged message reuses the parsed blocks.
    val blocks = cachedBlocks(markdown)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RenderBlocks(blocks, MaterialTheme.colorScheme.primary, artifacts = artifacts)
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

private val TREE_ANNOTATION_MARKERS = listOf("←", "→", "->", "=>")
