package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.sse.ServerSentEvent
import kotlin.jvm.internal.Ref

/**
 * Die ChatEvents eines einzelnen `streamGenerateContent`-SSE-Datenblocks, in Stream-Reihenfolge:
 * [GeminiStreamCollector] liest den Block, danach folgen die Argumente jedes Aufrufs (Gemini liefert
 * einen functionCall immer vollständig in einem Block) und die Token-Usage des Blocks.
 */
internal suspend fun parseGeminiStreamEvents(data: String): List<ChatEvent> {
    val events = ArrayList<ChatEvent>()
    val inputTokens = Ref.LongRef()
    val outputTokens = Ref.LongRef()
    val openCalls = HashMap<String, StringBuilder>()
    GeminiStreamCollector(inputTokens, outputTokens, Ref.ObjectRef<String?>(), { events += it }, openCalls)
        .emit(ServerSentEvent(data))
    for ((callId, sb) in openCalls) {
        if (sb.isNotEmpty()) events += ChatEvent.ToolCallArgsDelta(callId, sb.toString())
    }
    if (inputTokens.element > 0 || outputTokens.element > 0) {
        events += ChatEvent.Usage(inputTokens.element, outputTokens.element)
    }
    return events
}
