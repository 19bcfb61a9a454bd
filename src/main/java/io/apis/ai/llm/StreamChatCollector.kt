/*
 * Turns a stream of server-sent events with JSON payloads into ChatEvent callbacks for text,
 * thinking, tool-call starts, tool argument fragments and a final token usage report. One
 * collector keeps state across emit calls: a map from block index to tool id, and two counters for
 * input and output tokens. A block's start event must come before its deltas, because argument
 * fragments are routed by the id stored at block start. Usage is reported only on message_stop.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.sse.ServerSentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The caller supplies the map and counters, and they are changed in place, so the caller can read
 * the final totals after collection ends.
 */
private class StreamChatCollector(
    private val toolBlockIds: MutableMap<Int, String>,
    private val onEvent: suspend (ChatEvent) -> Unit,
    private val inputTokens: Ref.LongRef,
    private val outputTokens: Ref.LongRef,
) : FlowCollector<ServerSentEvent> {

    override suspend fun emit(event: ServerSentEvent) {
        val data = event.data ?: return
        // Payloads that are not JSON objects are dropped without ending the stream.
        val root = try { Json.parseToJsonElement(data).jsonObject } catch (_: Exception) { return }
        val eventType = root["type"]?.jsonPrimitive?.contentOrNull

        when (eventType) {
            "message_start" -> {
                val usage = root["message"]?.jsonObject?.get("usage")?.jsonObject
                if (usage != null) {
                    val cacheCreate = usage["cache_creation_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                    val cacheRead = usage["cache_read_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                    val baseIn = usage["input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                    // The input total sums the base, cache-creation and cache-read counts, each
                    // defaulting to 0. For example, 10 + 200 + 50 gives 260.
                    inputTokens.element = baseIn + cacheCreate + cacheRead
                    outputTokens.element = usage["output_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                }
            }
            "message_delta" -> {
                val usage = root["usage"]?.jsonObject
                if (usage != null) {
                    // A delta without output_tokens keeps the earlier value. A present value
                    // replaces the count instead of adding to it.
                    outputTokens.element = usage["output_tokens"]?.jsonPrimitive?.longOrNull ?: outputTokens.element
                }
            }
            "message_stop" -> {
                // No Usage event is sent when both counters are still zero.
                if (inputTokens.element > 0 || outputTokens.element > 0) {
                    onEvent(ChatEvent.Usage(inputTokens.element, outputTokens.element))
                }
            }
            "content_block_start" -> {
                val idx = root["index"]?.jsonPrimitive?.int ?: 0
                val cb = root["content_block"]?.jsonObject
                when (cb?.get("type")?.jsonPrimitive?.contentOrNull) {
                    "tool_use" -> {
                        // When the id is missing, it is built from the block index, so index 2
                        // gives "tool-2".
                        val id = cb?.get("id")?.jsonPrimitive?.contentOrNull ?: "tool-$idx"
                        val name = cb?.get("name")?.jsonPrimitive?.contentOrNull ?: ""
                        toolBlockIds[idx] = id
                        onEvent(ChatEvent.ToolCallStarted(id = id, name = name))
                        // Forward tool input that arrives inline with the block start.
                        val input = cb?.get("input")
                        // An empty JSON object is skipped. Any other value, including a
                        // non-object, is forwarded as its JSON text.
                        if (input != null && (input !is JsonObject || input.isNotEmpty())) {
                            onEvent(ChatEvent.ToolCallArgsDelta(id = id, argsJson = input.toString()))
                        }
                    }
                    // Text and thinking blocks may already carry content at block start.
                    "text", "thinking" -> {
                        // An empty string marks a block that is not a tool, so later
                        // input_json_delta fragments at this index fail the isNullOrEmpty check
                        // and are ignored.
                        toolBlockIds[idx] = ""
                        // When both fields are present, the thinking field is read before the text
                        // field.
                        val content = (cb?.get("thinking") ?: cb?.get("text"))?.jsonPrimitive?.contentOrNull
                        if (!content.isNullOrEmpty()) {
                            if (cb?.get("type")?.jsonPrimitive?.contentOrNull == "thinking") {
                                onEvent(ChatEvent.ThinkingChunk(content))
                            } else {
                                onEvent(ChatEvent.TextDelta(content))
                            }
                        }
                    }
                }
            }
            "content_block_delta" -> {
                val idx = root["index"]?.jsonPrimitive?.int ?: 0
                val delta = root["delta"]?.jsonObject
                when (delta?.get("type")?.jsonPrimitive?.contentOrNull) {
                    "text_delta" -> {
                        val text = delta?.get("text")?.jsonPrimitive?.contentOrNull
                        if (!text.isNullOrEmpty()) onEvent(ChatEvent.TextDelta(text))
                    }
                    "thinking_delta" -> {
                        val thinking = delta?.get("thinking")?.jsonPrimitive?.contentOrNull
                        if (!thinking.isNullOrEmpty()) onEvent(ChatEvent.ThinkingChunk(thinking))
                    }
                    "input_json_delta" -> {
                        val id = toolBlockIds[idx]
                        val partial = delta?.get("partial_json")?.jsonPrimitive?.contentOrNull ?: ""
                        // Fragments for unknown or non-tool indexes are dropped, and so are empty
                        // fragments.
                        if (!id.isNullOrEmpty() && partial.isNotEmpty()) {
                            onEvent(ChatEvent.ToolCallArgsDelta(id = id, argsJson = partial))
                        }
                    }
                }
            }
            else -> Unit
        }
    }
}
