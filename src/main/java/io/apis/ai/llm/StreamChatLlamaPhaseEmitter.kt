package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import kotlin.jvm.internal.Ref

/**
 * Thin, capture-only wrapper around [emitLlamaPhase]. Holds `isLlama`, `llamaPhase`,
 * `llamaPhaseSince`, the provider, and the `onEvent` consumer and forwards a phase to it.
 */
internal class StreamChatLlamaPhaseEmitter(
    private val isLlama: Boolean,
    private val llamaPhase: Ref.ObjectRef<LlamaPhase?>,
    private val llamaPhaseSince: Ref.LongRef,
    private val provider: OpenAICompatibleProvider,
    private val onEvent: suspend (ChatEvent) -> Unit,
) {
    /**
     * Forwards to emitLlamaPhase with the caller's own Ref holders, not copies, so any phase
     * change they record is visible to the caller.
     */
    suspend operator fun invoke(phase: LlamaPhase?) =
        emitLlamaPhase(isLlama, llamaPhase, llamaPhaseSince, provider, onEvent, phase)
}
