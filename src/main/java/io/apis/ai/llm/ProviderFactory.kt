/*
 * Picks the LLMProvider implementation that matches the configured provider kind and hands it the
 * whole config.
 */
package io.apis.ai.llm

import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind

/**
 * The when has no else branch, so any new ProviderKind needs a branch here before this compiles.
 */
fun createProvider(config: ProviderConfig): LLMProvider = when (config.kind) {
    ProviderKind.OPENAI_COMPATIBLE -> OpenAICompatibleProvider(config)
    ProviderKind.ANTHROPIC -> AnthropicProvider(config)
    ProviderKind.GEMINI -> GeminiProvider(config)
}
