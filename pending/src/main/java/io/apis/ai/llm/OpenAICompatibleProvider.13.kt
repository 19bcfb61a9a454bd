package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class OpenAICompatibleProvider : LLMProvider {

    // Handles one server-sent-events chunk of a streamed chat response: it reads usage, reasoning,
    // content, finish and tool-call fields and reports each as a ChatEvent or a callback.
    internal suspend fun handleSseChunk(
        data: String,
        callIdByIndex: MutableMap<Int, String>,
        onEvent: suspend (ChatEvent) -> Unit,
        onContent: (String) -> Unit,
        onReasoning: (String) -> Unit,
        onToolCallName: (String) -> Unit,
        onFinishReason: (String) -> Unit,
    ) {
        // Data that does not parse as a JSON object ends the call without emitting any event.
        val root: JsonObject = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (_: Exception) {
            return
        }

        (root["usage"] as? JsonObject)?.let { usage ->
            val input = (usage["prompt_tokens"] as? JsonPrimitive)?.longOrNull ?: 0L
            val output = (usage["completion_tokens"] as? JsonPrimitive)?.longOrNull ?: 0L
            // When both counts are missing or zero, no Usage event is sent.
            if (input > 0 || output > 0) onEvent(ChatEvent.Usage(input, output))
        }

        // A chunk with usage but no choices array stops here.
        val choices = root["choices"] as? JsonArray ?: return
        for (choiceEl in choices) {
            val choice = choiceEl as? JsonObject ?: continue
            // A choice without a delta object is skipped as a whole, including its finish_reason.
            val delta = choice["delta"] as? JsonObject ?: continue

            // `reasoning_content` takes precedence over `reasoning` when both keys are present.
            val reasoningEl = delta["reasoning_content"] ?: delta["reasoning"]

            // Signals that the provider sends a string reasoning field, regardless of payload.
            if (reasoningEl is JsonPrimitive && reasoningEl.isString) {
                onEvent(ChatEvent.ThinkingFieldPresent)
            }

            (reasoningEl as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { segment ->
                onReasoning(segment)
                onEvent(ChatEvent.ThinkingChunk(segment))
            }

            (delta["content"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { segment ->
                onContent(segment)
                onEvent(ChatEvent.TextDelta(segment))
            }

            (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { reason ->
                onFinishReason(reason)
                onEvent(ChatEvent.StreamFinished(reason))
            }

            val calls = delta["tool_calls"] as? JsonArray ?: continue
            for (call in calls) {
                val o = call as? JsonObject ?: continue
                // A call with no index counts as index 0.
                val index = (o["index"] as? JsonPrimitive)?.int ?: 0
                val id = (o["id"] as? JsonPrimitive)?.contentOrNull
                val callId = if (id != null) {
                    callIdByIndex[index] = id
                    id
                } else {
                    // A later fragment of the same call usually omits the id, so it reuses the id
                    // stored for its index. If no id was ever seen, "tc-<index>" is stored so that
                    // every fragment of that call shares one id.
                    callIdByIndex[index] ?: "tc-$index".also { callIdByIndex[index] = it }
                }
                val fn = o["function"] as? JsonObject
                val name = (fn?.get("name") as? JsonPrimitive)?.contentOrNull
                val argsDelta = (fn?.get("arguments") as? JsonPrimitive)?.contentOrNull ?: ""

                // Within one fragment, the name event goes before the argument fragment. An empty
                // argument string emits nothing.
                if (name != null) {
                    onToolCallName(name)
                    onEvent(ChatEvent.ToolCallStarted(callId, name))
                }
                if (argsDelta.isNotEmpty()) onEvent(ChatEvent.ToolCallArgsDelta(callId, argsDelta))
            }
        }
    }

}
