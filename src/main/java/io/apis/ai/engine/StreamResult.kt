package io.apis.ai.engine

import io.apis.ai.llm.ProtocolToolCall

/**
 * What one streaming pass ([ChatEngine.streamOnce]) delivered: the answer text, the complete tool
 * calls, the thinking text, token usage and the provider's finish reason (e.g. "length").
 */
data class StreamResult(
    val content: String,
    val toolCalls: List<ProtocolToolCall>,
    val thinking: String,
    val reasoningFieldPresent: Boolean,
    val inputTokens: Long,
    val outputTokens: Long,
    val finishReason: String?,
)
