/*
 * Holds the llama phase state, the provider and the event consumer, so a caller can pass any
 * phase, or null, to emitLlamaPhase with one argument.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import kotlin.jvm.internal.Ref

/** See [StreamChatLlamaPhaseEmitter] — same shape. */
internal class StreamChatOutputPhaseEmitter(
    private val isLlama: Boolean,
    private val llamaPhase: Ref.ObjectRef<LlamaPhase?>,
    private val llamaPhaseSince: Ref.LongRef,
    private val provider: OpenAICompatibleProvider,
    private val onEvent: suspend (ChatEvent) -> Unit,
) {
    /**
     * The Ref holders are shared, so each call sees the current phase state.
     */
    suspend operator fun invoke(phase: LlamaPhase?) =
        emitLlamaPhase(isLlama, llamaPhase, llamaPhaseSince, provider, onEvent, phase)
}
