package io.apis.ai.engine

import io.apis.ai.model.ChatEvent
import kotlin.jvm.internal.Ref

// Folds one streamed event into the accumulated response state and forwards it to onEvent.
internal suspend fun streamOnceEvent(
    event: ChatEvent,
    content: StringBuilder,
    onEvent: suspend (ChatEvent) -> Unit,
    thinking: StringBuilder,
    reasoningFieldPresent: Ref.BooleanRef,
    calls: LinkedHashMap<String, MutableCall>,
    inputTokens: Ref.LongRef,
    outputTokens: Ref.LongRef,
    finishReason: Ref.ObjectRef<String?>,
) {
    // Unlisted event types are dropped without forwarding.
    when (event) {
        is ChatEvent.TextDelta -> {
            content.append(event.text)
            onEvent(event)
        }
        is ChatEvent.ThinkingChunk -> {
            thinking.append(event.text)
            reasoningFieldPresent.element = true
            onEvent(event)
        }
        ChatEvent.ThinkingFieldPresent -> {
            // Marks reasoning present even when no thinking text follows.
            reasoningFieldPresent.element = true
            onEvent(event)
        }
        is ChatEvent.ToolCallStarted -> {
            // Any of the three tool-call events may create the entry first; LinkedHashMap keeps
            // calls in first-seen order.
            calls.getOrPut(event.id) { MutableCall(event.id) }.name = event.name
            onEvent(event)
        }
        is ChatEvent.ToolCallArgsDelta -> {
            calls.getOrPut(event.id) { MutableCall(event.id) }.args.append(event.argsJson)
            onEvent(event)
        }
        is ChatEvent.ToolCallThoughtSignature -> {
            val mc = calls.getOrPut(event.id) { MutableCall(event.id) }
            mc.thoughtSignature = event.signature
            onEvent(event)
        }
        is ChatEvent.Usage -> {
            // Usage can be reported more than once; keeping the maximum means a later smaller
            // report, say 80 after 120, never lowers the total.
            inputTokens.element = maxOf(inputTokens.element, event.inputTokens)
            outputTokens.element = maxOf(outputTokens.element, event.outputTokens)
            onEvent(event)
        }
        is ChatEvent.StreamFinished -> {
            // A later finish event overwrites an earlier reason.
            finishReason.element = event.reason
            onEvent(event)
        }
        is ChatEvent.Error -> onEvent(event)
        is ChatEvent.LlamaPhaseChanged -> onEvent(event)
        is ChatEvent.LlamaPromptProgress -> onEvent(event)
        else -> {}
    }
}
