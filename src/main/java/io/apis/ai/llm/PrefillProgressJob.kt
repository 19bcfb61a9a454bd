/*
 * Wraps the provider's prefill-progress poll as a suspend callable, giving it the shared
 * output-started flag and the chat event consumer.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/** Prefill progress poller. Capture set `{provider, outputStarted, onEvent}`. */
internal class PrefillProgressJob(
    private val provider: OpenAICompatibleProvider,
    private val outputStarted: AtomicBoolean,
    private val onEvent: suspend (ChatEvent) -> Unit,
) {
    /**
     * The scope argument goes unused; the call suspends until the provider's poll returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) { provider.pollPrefillProgress(outputStarted, onEvent) }
}
