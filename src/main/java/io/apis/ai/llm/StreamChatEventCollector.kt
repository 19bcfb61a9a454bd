/*
 * Turns each server-sent event of a chat stream into a provider chunk call. Along the way it
 * tallies content and reasoning characters, distinct tool-call names and the latest finish reason
 * in Ref holders that the caller also reads. The first chunk that moves these tallies from empty
 * to non-empty sets the shared output-started flag and emits a null llama phase.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import io.ktor.sse.ServerSentEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collector for each parsed `text/event-stream` event. Holds mutable tallies via [Ref]
 * wrappers shared with the caller; when the first output arrives it marks output as started
 * and clears the llama phase.
 */
internal class StreamChatEventCollector(
    private val contentChars: Ref.IntRef,
    private val reasoningChars: Ref.IntRef,
    private val toolCallNames: Ref.ObjectRef<MutableList<String>>,
    private val provider: OpenAICompatibleProvider,
    private val callIdByIndex: MutableMap<Int, String>,
    private val onEvent: suspend (ChatEvent) -> Unit,
    private val outputStarted: AtomicBoolean,
    private val lastFinishReason: Ref.ObjectRef<String?>,
    private val isLlama: Boolean,
    private val llamaPhase: Ref.ObjectRef<LlamaPhase?>,
    private val llamaPhaseSince: Ref.LongRef,
) : FlowCollector<ServerSentEvent> {
    override suspend fun emit(value: ServerSentEvent) {
        val data = value.data ?: return
        // The [DONE] sentinel is never handed to the chunk parser.
        if (data == "[DONE]") return
        // The snapshot is taken before parsing, so the empty-to-output transition fires once. For
        // example, tallies of 0, 0 and [] followed by a 5-char content delta make this chunk the
        // first output.
        val wasEmpty = contentChars.element <= 0 &&
            reasoningChars.element <= 0 &&
            toolCallNames.element.isEmpty()
        provider.handleSseChunk(
            data = data,
            callIdByIndex = callIdByIndex,
            onEvent = onEvent,
            onContent = { contentChars.element += it.length },
            onReasoning = { reasoningChars.element += it.length },
            onToolCallName = { name ->
                if (name !in toolCallNames.element) {
                    // Names stay unique, so repeated deltas for one tool call add it once.
                    toolCallNames.element.add(name)
                }
            },
            onFinishReason = { lastFinishReason.element = it },
        )
        val hasOutputNow = contentChars.element > 0 || reasoningChars.element > 0 ||
            toolCallNames.element.isNotEmpty()
        // Later chunks see wasEmpty false, so the flag and phase are not re-sent.
        if (wasEmpty && hasOutputNow) {
            outputStarted.set(true)
            emitLlamaPhase(isLlama, llamaPhase, llamaPhaseSince, provider, onEvent, null)
        }
    }
}
