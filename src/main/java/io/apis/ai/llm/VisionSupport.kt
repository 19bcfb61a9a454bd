package io.apis.ai.llm

import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind

private val VISION_MODEL_MARKERS = listOf(
    "vision", "-vl", "vl-", "llava", "pixtral", "moondream", "gemma3", "gemma-3",
    "internvl", "minicpm-v", "qwen2-vl", "qwen2.5-vl", "qwen3-vl",
    "mistral-small-3", "phi-3.5-vision", "phi-4-multimodal",
    // Bekannte multimodale OpenAI-/Anthropic-/Gemini-Familien.
    "gpt-4o", "gpt-4.1", "gpt-5", "chatgpt-4o",
    "claude", "gemini",
    // DeepSeek-Flash-Modelle.
    "deepseek-flash", "v4-flash", "flash-vision",
)

/** Erkennt einen DeepSeek-Endpoint, dessen Vision-Support modellabhängig ist. */
private fun isDeepSeekEndpoint(config: ProviderConfig): Boolean =
    config.id.equals("deepseek", ignoreCase = true) ||
        config.baseUrl.contains("api.deepseek.com")

/**
 * Prüft, ob das konfigurierte Modell voraussichtlich Bilder als Teil einer
 * Nachricht verarbeiten kann.
 *
 * Native Anthropic-/Gemini-Modelle werden über ihr Namenspräfix erkannt;
 * OpenAI-kompatible Endpoints werden über bekannte Vision-Modellnamen klassifiziert.
 */
fun modelSupportsVision(config: ProviderConfig): Boolean {
    // Lowercased once so all checks ignore case; markers match as substrings anywhere in the name.
    val model = config.model.lowercase()
    // A blank model never counts as vision-capable, whatever the provider kind.
    if (model.isBlank()) return false
    return when (config.kind) {
        ProviderKind.ANTHROPIC -> model.startsWith("claude-") &&
            !model.startsWith("claude-2") && !model.contains("instant")
        ProviderKind.GEMINI -> model.startsWith("gemini-") &&
            !model.contains("embedding") && !model.startsWith("gemini-aqa")
        ProviderKind.OPENAI_COMPATIBLE -> when {
            // Checked first, so a llama provider is reported without vision even when its model
            // name contains a marker.
            config.isLlamaProvider -> false
            // DeepSeek: nur Flash-Modelle ohne "pro".
            isDeepSeekEndpoint(config) -> model.contains("flash") && !model.contains("pro")
            else -> VISION_MODEL_MARKERS.any { it in model }
        }
    }
}
