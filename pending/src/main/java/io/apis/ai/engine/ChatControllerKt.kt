@file:JvmName("ChatControllerKt")

package io.apis.ai.engine

import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.StoredMessage
import io.apis.ai.ui.components.ArtifactExtractor
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatController")

/**
 * 300_000 ms is five minutes.
 */
private const val capabilityCacheTtlMs = 300_000L

/**
 * Stored-conversation artifacts come first; live artifacts are appended after them.
 */
private fun collectArtifacts(messages: List<StoredMessage>, live: LiveMessageState?): List<ChatArtifact> {
    val result = ArtifactExtractor.extractFromConversation(messages).toMutableList()
    if (live != null) {
        for (tc in live.toolCalls) {
            val png = tc.chartPngBase64
            if (!png.isNullOrBlank()) {
                // Live images are keyed by the tool call id, and blank chart data is skipped.
                result += ChatArtifact.Image("img-live-${tc.id}", "Chart", png)
            }
        }
        // Live code blocks that repeat sources already written by tool calls are skipped.
        if (live.content.isNotBlank() && live.toolCalls.isEmpty()) {
            val liveBlocks = ArtifactExtractor.extractCodeBlocks(live.content, "live")
            val historicalSources = ArtifactExtractor.writtenSources(messages)
            result += ArtifactExtractor.withoutToolCallRepeats(liveBlocks, historicalSources)
        }
    }
    return result
}
