package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.client.plugins.sse.ClientSSESession
import kotlin.jvm.internal.Ref

/**
 * Stream-Handler für Chat-Antworten: sammelt die SSE-Events über den Collector,
 * meldet danach die gepufferten Tool-Args und die Token-Usage und loggt das Stream-Ende.
 *
 * @param onEvent Callback für jedes generierte UI-Event.
 */
internal suspend fun GeminiProvider.consumeChatStream(
    sse: ClientSSESession,
    onEvent: suspend (ChatEvent) -> Unit,
    model: String,
) {
    // Shared with the collector, which updates them while the stream runs.
    val inputTokens = Ref.LongRef()
    val outputTokens = Ref.LongRef()
    val lastFinishReason = Ref.ObjectRef<String?>()

    // Raw tool-call args JSON accumulated per call id by the collector; each
    // non-empty buffer is emitted as a single ToolCallArgsDelta on stream end.
    val openCalls = HashMap<String, StringBuilder>()

    sse.incoming.collect(GeminiStreamCollector(
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        lastFinishReason = lastFinishReason,
        onEvent = onEvent,
        openCalls = openCalls,
    ))

    // This runs only after collect returns, so each call's args are emitted once and in full,
    // after every event sent during the stream. Calls come out in HashMap order, not arrival
    // order.
    for ((callId, sb) in openCalls) {
        if (sb.isNotEmpty()) {
            onEvent(ChatEvent.ToolCallArgsDelta(callId, sb.toString()))
        }
    }
    // A stream that reported no token counts produces no Usage event at all.
    if (inputTokens.element > 0 || outputTokens.element > 0) {
        onEvent(ChatEvent.Usage(inputTokens.element, outputTokens.element))
    }

    log.info(
        "Gemini Stream-Ende: model={} content={} usage=({}→{}) finish={}",
        model, lastFinishReason.element, inputTokens.element, outputTokens.element, lastFinishReason.element
    )
}
