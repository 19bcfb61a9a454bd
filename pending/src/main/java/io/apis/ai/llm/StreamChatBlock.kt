package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import io.ktor.client.plugins.sse.ClientSSESession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The counters, tool-name list, id map and phase refs are mutated in place, so their values
 * outlive this call and keep building up across every chunk of the stream.
 */
suspend fun CoroutineScope.streamChatBlock(
    isLlama: Boolean,
    sse: ClientSSESession,
    provider: OpenAICompatibleProvider,
    onEvent: suspend (ChatEvent) -> Unit,
    contentChars: Ref.IntRef,
    reasoningChars: Ref.IntRef,
    toolCallNames: Ref.ObjectRef<List<String>>,
    callIdByIndex: MutableMap<Int, String>,
    lastFinishReason: Ref.ObjectRef<String?>,
    llamaPhase: Ref.ObjectRef<LlamaPhase>,
    llamaPhaseSince: Ref.LongRef
) {
    // Set once the first content/reasoning/tool delta arrives — the moment the model leaves prefill and starts
    // generating, so the llama.cpp /slots progress poller can stop.
    val outputStarted = java.util.concurrent.atomic.AtomicBoolean(false)
    // Poll llama.cpp prefill progress so the dots show a real percentage. Started only in llama mode and
    // cancelled when the stream ends.
    val slotsJob = if (isLlama) launch { pollLlamaSlots(provider, outputStarted, onEvent) } else null
    try {
        sse.incoming.collect { event ->
            if (event.data.isNullOrEmpty()) return@collect
            if (event.data == "[DONE]") return@collect
            // A chunk that fails to decode is skipped and the stream keeps going.
            val chunk = runCatching { json.decodeFromString<StreamChunk>(event.data!!) }.getOrNull() ?: return@collect
            chunk.error?.let { throw IllegalStateException("Streaming error: $it") }
            val choice = chunk.choices.firstOrNull() ?: return@collect
            // Recorded before the delta check, so a final chunk that carries only a finish reason
            // still updates it.
            choice.finishReason?.let { lastFinishReason.element = it }
            val delta = choice.delta ?: return@collect
            // Which llama.cpp sub-phase a delta belongs to: thinking (reasoning) vs writing the answer (content).
            // Only meaningful in llama mode; only transitions emit a status.
            suspend fun writePhase(phase: LlamaPhase) {
                // A repeated phase returns early, so a run of reasoning deltas emits one status,
                // not one per delta.
                if (!isLlama || llamaPhase.element == phase) return
                llamaPhase.element = phase
                llamaPhaseSince.element = System.currentTimeMillis()
                onEvent(AgentStatusUpdated(AgentStatus(StatusType.GENERATING, LLAMA_PHASE_DETAIL + phase.name)))
            }
            delta.reasoning_content?.takeIf { it.isNotEmpty() }?.let { txt -> outputStarted.set(true); reasoningChars.element += txt.length; writePhase(LlamaPhase.THINKING); onEvent(AgentProvisionalThinking(txt)) }
            delta.content?.takeIf { it.isNotEmpty() }?.let { txt -> outputStarted.set(true); contentChars.element += txt.length; writePhase(LlamaPhase.WRITING); onEvent(AgentProvisionalAnswer(txt)) }
            delta.tool_calls?.forEach { tc ->
                outputStarted.set(true)
                // The id arrives only on a call's first chunk; later chunks carry just the index, so map the
                // index back to the id seen earlier.
                val callId = tc.id ?: tc.function?.index?.let { callIdByIndex[it] }
                // Every fragment that carries a name appends it, so a name sent in more than one
                // fragment appears more than once.
                tc.function?.name?.let { toolCallNames.element = toolCallNames.element + it }
                if (callId != null) {
                    // Storing the id against the index lets later fragments that carry only the
                    // index resolve to it.
                    tc.function?.index?.let { callIdByIndex[it] = callId }
                    onEvent(AgentStatusUpdated(AgentSkillCall(callId, tc.function?.name, tc.function?.argumentsDelta, attached = true)))
                } else {
                    // No id known yet for this fragment.
                    onEvent(AgentStatusUpdated(AgentSkillCall(null, tc.function?.name, tc.function?.argumentsDelta, attached = false)))
                }
            }
        }
    } finally {
        // Runs in finally so the poller stops even when collection throws or is cancelled.
        slotsJob?.cancel()
    }
}

// Detail-string prefix marking an AgentStatus as llama.cpp sub-phase info (phase name follows).
const val LLAMA_PHASE_DETAIL = "llama/"
