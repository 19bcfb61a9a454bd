package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.jvm.internal.Ref

/**
 * Walks `streamGenerateContent` SSE data and folds each chunk into the shared
 * token counters and the open tool-call buffers. Each chunk carries its own
 * `usageMetadata` as the running total for that stream — we take the max
 * across chunks.
 *
 * A `functionCall` part arrives whole (not incrementally): the first time a
 * call is seen a `ToolCallStarted` event is emitted, an optional
 * `ToolCallThoughtSignature` follows when the part carries a
 * `thoughtSignature`, and the serialised args are appended to the call's
 * buffer.
 */
internal class GeminiStreamCollector(
    private val inputTokens: Ref.LongRef,
    private val outputTokens: Ref.LongRef,
    private val lastFinishReason: Ref.ObjectRef<String?>,
    private val onEvent: suspend (ChatEvent) -> Unit,
    private val openCalls: HashMap<String, StringBuilder>,
) : FlowCollector<ServerSentEvent> {
    override suspend fun emit(event: ServerSentEvent): Unit {
        val data = event.data ?: return
        if (data.isBlank()) return
        // Data that fails to parse, or is not a JSON object, drops only this event.
        val root = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (e: Exception) {
            return
        }
        val usage = root["usageMetadata"]?.jsonObject
        if (usage != null) {
            val input = usage["promptTokenCount"]?.jsonPrimitive?.longOrNull ?: 0L
            val output = usage["candidatesTokenCount"]?.jsonPrimitive?.longOrNull ?: 0L
            // A chunk whose counts are both zero leaves the totals alone. Otherwise each total
            // keeps its max: prompt 120, 120 and output 5, 42 end as 120 and 42.
            if (input > 0L || output > 0L) {
                inputTokens.element = inputTokens.element.coerceAtLeast(input)
                outputTokens.element = outputTokens.element.coerceAtLeast(output)
            }
        }

        val candidates = root["candidates"]?.jsonArray ?: return
        for (cEl in candidates) {
            val cand = cEl.jsonObject
            val finish = cand["finishReason"]?.jsonPrimitive?.contentOrNull
            // Report each distinct finish reason only once.
            if (finish != null && finish.isNotBlank() && finish != lastFinishReason.element) {
                lastFinishReason.element = finish
                // The reason is lowercased in the event, so "STOP" is reported as "stop".
                onEvent(ChatEvent.StreamFinished(finish.lowercase()))
            }
            val parts = cand["content"]?.jsonObject?.get("parts")?.jsonArray ?: continue
            for (pEl in parts) {
                val part = pEl.jsonObject
                val text = part["text"]?.jsonPrimitive?.contentOrNull
                if (!text.isNullOrEmpty()) onEvent(ChatEvent.TextDelta(text))
                val fc = part["functionCall"]?.jsonObject ?: continue
                val name = fc["name"]?.jsonPrimitive?.contentOrNull ?: continue
                // Gemini doesn't give tool calls an id, so the id is derived
                // from the function name.
                var id = "fc-$name"
                var n = 1
                while (openCalls.containsKey(id)) id = "fc-$name-${n++}"
                val args = fc["args"]?.toString()
                // The id above is fresh for every functionCall part, so a second call to the same
                // function emits its own ToolCallStarted and gets its own buffer.
                val buf = StringBuilder()
                openCalls[id] = buf
                onEvent(ChatEvent.ToolCallStarted(id, name))
                // The thought signature sits on the same part as the functionCall.
                part["thoughtSignature"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                    ?.let { onEvent(ChatEvent.ToolCallThoughtSignature(id, it)) }
                // Gemini emits the whole functionCall atomically, so the
                // serialised args are appended to the call's buffer as is.
                if (args != null && args != "null") {
                    buf.append(args)
                }
            }
        }
    }
}
