/*
 * Draws the assistant answer while it streams, plus the small status pieces around it.
 * LiveMessageView shows each tool call of the LiveMessageState as a card. Below the cards it shows
 * either the markdown text received so far or, while that text is still empty, a spinner bubble
 * whose line depends on the compression flag and the llama phase. LiveThinking shows streamed
 * thinking in a foldable, height-capped box that follows its newest text.
 * CompressionProgressBubble is the spinner line used for the waiting state, and it falls back to
 * the compression text when given no status.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.LiveMessageState
import io.apis.ai.i18n.I18n
import io.apis.ai.model.LlamaPhase
import io.apis.ai.ui.ApisRadius
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMuted

/** The answer being streamed: its tool calls, the growing text and, before the first token, what it waits for. */
@Composable
internal fun LiveMessageView(state: LiveMessageState, isCompressing: Boolean = false) {
    // Tool calls are drawn before the text. Each card is keyed by call.id, so its fold state stays
    // with that call while more calls arrive.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        state.toolCalls.forEach { call ->
            ToolCallCard(
                ToolCallUi(call.name, call.argumentsJson, call.result, call.isError, call.stream, call.images, call.chartPngBase64),
                callId = call.id,
            )
        }
        // As soon as the content holds one character, the waiting bubble gives way to the
        // markdown.
        if (state.content.isNotEmpty()) {
            MarkdownText(state.content)
        } else {
            val s = I18n.strings
            // The order of the branches decides the text: compression wins over every llama phase,
            // so compressing during LOADING_MODEL shows the compression text. PROCESSING_PROMPT
            // shows the formatted progress when llamaPhaseProgress is set, and the plain line when
            // it is null. Every other phase falls through to the generic waiting text.
            val waiting = when {
                isCompressing -> s["bubble.compressing"]
                state.llamaPhase == LlamaPhase.STARTING -> s["chat.llamaStatus.starting"]
                state.llamaPhase == LlamaPhase.LOADING_MODEL -> s["chat.llamaStatus.loadingModel"]
                state.llamaPhase == LlamaPhase.PROCESSING_PROMPT -> state.llamaPhaseProgress
                    ?.let { s.format("chat.llamaStatus.processingPromptProgress", it) } ?: s["chat.llamaStatus.processingPrompt"]
                else -> s["bubble.waitingResponse"]
            }
            // The bubble shows the chosen status, but a blank localized string would make it show
            // the compression text instead.
            CompressionProgressBubble(waiting)
        }
    }
}

/** The model's thinking while it streams, scrolled to its newest lines; a click folds it. */
@Composable
fun LiveThinking(text: String) {
    // The box starts expanded. remember has no key, so a fold made by the user survives as the
    // text grows.
    var expanded by remember { mutableStateOf(true) }
    val scroll = rememberScrollState()
    // The effect is keyed on the text length, so it restarts with each new chunk and scrolls to
    // the current end. scrollTo suspends, so it runs inside the effect's coroutine.
    LaunchedEffect(text.length) { scroll.scrollTo(scroll.maxValue) }
    Column(
        Modifier.fillMaxWidth()
            .background(bgSurface, MaterialTheme.shapes.medium)
            .clickable { expanded = !expanded }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(I18n.strings["chat.thinking"], color = seafoam, style = MaterialTheme.typography.labelMedium)
        if (expanded) {
            // Text beyond 160 dp scrolls inside this box instead of growing the message list.
            Text(
                text,
                Modifier.heightIn(max = 160.dp).verticalScroll(scroll).padding(top = 4.dp),
                color = textMuted,
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A small spinner with a status line: compression running, or [status] when given. */
@Composable
fun CompressionProgressBubble(status: String? = null) {
    Row(
        Modifier.background(bgSurface, androidx.compose.foundation.shape.RoundedCornerShape(ApisRadius.card))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircularProgressIndicator(Modifier.size(14.dp), color = seafoam, strokeWidth = 2.dp)
        // A null, empty or whitespace-only status all fall back to the compression text.
        Text(
            status?.takeIf { it.isNotBlank() } ?: I18n.strings["bubble.compressing"],
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
