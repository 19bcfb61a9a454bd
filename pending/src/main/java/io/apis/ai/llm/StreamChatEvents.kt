/*
 * Turns a server-sent event stream of content-block events into ChatEvent callbacks. It tracks
 * which block index belongs to which tool call and keeps token counts until the stream ends.
 * Events are handled in arrival order: block start, delta and stop events produce tool and text
 * events, while message_start and message_delta only update the usage counters. The literal
 * "[DONE]" payload flushes one Usage event followed by Done. Events without data are dropped.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.client.plugins.sse.ClientSSESession
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal suspend fun ClientSSESession.streamChatEvents(
    onEvent: suspend (ChatEvent) -> Unit,
) {
    // Maps a content block's index, kept as the JSON primitive's string content, to the tool-use
    // id announced in content_block_start. Entries are removed at content_block_stop, so a reused
    // index cannot resolve to an earlier tool.
    val toolBlockIds = mutableMapOf<String, String>()
    // Mutable holders that the collect lambda can update. Both start at zero and are reported only
    // when "[DONE]" arrives.
    val inputTokens = Ref.LongRef()
    val outputTokens = Ref.LongRef()

    incoming.collect { event ->
        val data = event.data ?: return@collect
        // Usage is emitted immediately before Done and carries whatever the message events last
        // stored.
        if (data == "[DONE]") {
            onEvent(
                ChatEvent.Usage(
                    inputTokens = inputTokens.element,
                    outputTokens = outputTokens.element,
                )
            )
            onEvent(ChatEvent.Done)
            return@collect
        }
        // Events without a name default to "message", which no branch matches, so they are
        // ignored.
        val eventType = event.event ?: "message"

        when (eventType) {
            "content_block_start" -> {
                val payload = streamJson.parseToJsonElement(data).jsonObject
                val index = payload["index"]?.jsonPrimitive?.contentOrNull ?: return@collect
                val block = payload["content_block"]?.jsonObject ?: return@collect
                val blockType = block["type"]?.jsonPrimitive?.contentOrNull
                // Only tool_use blocks are tracked. A tool_use block lacking an id or name is
                // skipped entirely, and later deltas and the stop for its index are dropped too.
                if (blockType == "tool_use") {
                    val blockId = block["id"]?.jsonPrimitive?.contentOrNull ?: return@collect
                    val name = block["name"]?.jsonPrimitive?.contentOrNull ?: return@collect
                    toolBlockIds[index] = blockId
                    onEvent(ChatEvent.ToolUseStart(id = blockId, name = name))
                }
                return@collect
            }

            "content_block_delta" -> {
                val payload = streamJson.parseToJsonElement(data).jsonObject
                val index = payload["index"]?.jsonPrimitive?.contentOrNull ?: return@collect
                val delta = payload["delta"]?.jsonObject ?: return@collect
                when (delta["type"]?.jsonPrimitive?.contentOrNull) {
                    "text_delta" -> {
                        val text = delta["text"]?.jsonPrimitive?.contentOrNull ?: return@collect
                        onEvent(ChatEvent.TextDelta(text))
                    }

                    "input_json_delta" -> {
                        // Partial JSON is forwarded only for indices recorded as tool blocks;
                        // fragments for unknown indices are discarded.
                        val toolId = toolBlockIds[index] ?: return@collect
                        val partialJson = delta["partial_json"]?.jsonPrimitive?.contentOrNull
                            ?: return@collect
                        onEvent(ChatEvent.ToolUseDelta(id = toolId, partialJson = partialJson))
                    }
                }
                return@collect
            }

            "content_block_stop" -> {
                val payload = streamJson.parseToJsonElement(data).jsonObject
                val index = payload["index"]?.jsonPrimitive?.contentOrNull ?: return@collect
                val toolId = toolBlockIds.remove(index) ?: return@collect
                onEvent(ChatEvent.ToolUseEnd(id = toolId))
                return@collect
            }

            "message_start" -> {
                val payload = streamJson.parseToJsonElement(data).jsonObject
                val usage = payload["message"]?.jsonObject?.get("usage")?.jsonObject ?: return@collect
                // message_start overwrites both counters and uses 0 for any missing field. For
                // example, input_tokens 12 with no output_tokens gives 12 and 0.
                inputTokens.element = usage["input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                outputTokens.element = usage["output_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                return@collect
            }

            "message_delta" -> {
                val payload = streamJson.parseToJsonElement(data).jsonObject
                val usage = payload["usage"]?.jsonObject ?: return@collect
                // message_delta only overwrites the output count, and only when the field is
                // present, so the input count from message_start survives. A later value replaces
                // the earlier one rather than adding to it.
                usage["output_tokens"]?.jsonPrimitive?.longOrNull?.let { outputTokens.element = it }
                return@collect
            }
        }
    }
}
