package io.apis.ai.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontStyle
import io.apis.ai.i18n.I18n
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MediaReferences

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
