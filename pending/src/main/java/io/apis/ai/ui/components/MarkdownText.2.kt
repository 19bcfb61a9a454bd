package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.apis.ai.model.ImageAttachment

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

// ---------------------------------------------------------------------------
// Top-level composable
// ---------------------------------------------------------------------------

/** Convenience Composable that renders markdown [content] with consistent
  * link coloring. Plain-text content is rendered as a single paragraph
  * without any markdown interpretation overhead. */
@Composable
fun MarkdownText(
    content: String,
    modifier: Modifier = Modifier,
    linkColor: Color = MaterialTheme.colorScheme.primary,
    artifacts: Map<Int, io.apis.ai.model.ImageAttachment> = emptyMap()
) {
    // Text that does not look like markdown skips the parser entirely, so linkColor and artifacts
    // have no effect on this path.
    if (!looksLikeMarkdown(content)) {
        Text(content, modifier = modifier,
            maxLines = Int.MAX_VALUE, softWrap = true)
        return
    }
    // The parse result is cached against the content string and runs again only when the text
    // changes, not on every recomposition.
    val blocks = remember(content) { MarkdownParser.parse(content) }
    Column(modifier = modifier) {
        RenderBlocks(blocks, linkColor, artifacts = artifacts)
    }
}
