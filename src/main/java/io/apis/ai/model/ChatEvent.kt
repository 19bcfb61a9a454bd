/*
 * Defines the closed set of events a streaming chat turn can produce, so a Kotlin `when` over
 * ChatEvent can be exhaustive without an else branch. All variants except ThinkingFieldPresent are
 * data classes compared by value, and ThinkingFieldPresent is a single shared object.
 */
package io.apis.ai.model

import kotlinx.serialization.json.JsonElement

/** Events emitted while streaming a chat turn. */
sealed interface ChatEvent {
    data class TextDelta(val text: String) : ChatEvent
    data class ThinkingChunk(val text: String) : ChatEvent

    /** Provider sent a thinking field, even if it carried no text. */
    data object ThinkingFieldPresent : ChatEvent
    data class ToolCallStarted(val id: String, val name: String) : ChatEvent
    data class ToolCallArgsDelta(val id: String, val argsJson: String) : ChatEvent
    data class ToolCallThoughtSignature(val id: String, val signature: String) : ChatEvent
    data class ToolCallFinished(val id: String, val name: String, val argsJson: String) : ChatEvent
    /**
     * images defaults to an empty list, so a tool result that carries only text can leave it out.
     */
    data class ToolResult(val id: String, val name: String, val content: String, val isError: Boolean, val images: List<ImageAttachment> = emptyList()) :
        ChatEvent
    data class Usage(val inputTokens: Long, val outputTokens: Long) : ChatEvent

    /** The model stopped emitting tokens. */
    data class StreamFinished(val reason: String?) : ChatEvent
    data class CompressionStarted(val staged: String) : ChatEvent
    data class CompressionFinished(val summary: String) : ChatEvent
    data class LlamaPhaseChanged(val phase: LlamaPhase?) : ChatEvent
    data class LlamaPromptProgress(val percent: Int) : ChatEvent
    /**
     * assistantMessage defaults to null, so Done() can be sent with no message payload.
     */
    data class Done(val assistantMessage: JsonElement? = null) : ChatEvent
    data class Error(val message: String) : ChatEvent
}
