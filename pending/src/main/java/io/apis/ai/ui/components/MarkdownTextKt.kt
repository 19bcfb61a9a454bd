package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.apis.ai.ui.apisMono
import kotlinx.coroutines.delay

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
