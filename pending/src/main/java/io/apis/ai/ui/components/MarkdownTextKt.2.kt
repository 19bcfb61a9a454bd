package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.apisMono
import kotlinx.coroutines.delay

// The tree-diagram composable of the markdown text file. It shows a tree or plain-text
// view of a raw diagram, with a toggle and a copy button, and draws the tree rows from
// the parsed roots. The members it uses live elsewhere in the file:
//
// fun copyToClipboard(text: String)
// @Composable fun TreeNodeRow(node: TreeNode, depth: Int, lastFlags: List<Boolean>, isLast: Boolean)
// @Composable fun treeDiagramCopyIcon(accent: Color, copied: MutableState<Boolean>)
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
                treeDiagramCopyIcon(accent, copied)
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
