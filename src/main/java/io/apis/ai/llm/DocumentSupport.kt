/*
 * Decides whether a configured model takes documents natively, using only the provider kind and
 * model-name prefixes, and recognizes the two PDF MIME types case-insensitively.
 */
package io.apis.ai.llm

import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind

fun modelSupportsNativeDocuments(config: ProviderConfig): Boolean {
    val m = config.model.lowercase()
    if (m.isBlank()) return false
    // Blank model names and OpenAI-compatible providers always return false.
    return when (config.kind) {
        ProviderKind.ANTHROPIC ->
            m.startsWith("claude-") &&
                !m.startsWith("claude-2") &&
                !m.contains("instant")

        ProviderKind.GEMINI ->
            m.startsWith("gemini-") &&
                !m.contains("embedding") &&
                !m.startsWith("gemini-aqa")

        ProviderKind.OPENAI_COMPATIBLE -> false
    }
}

fun isPdfMimeType(mimeType: String): Boolean =
    mimeType.equals("application/pdf", ignoreCase = true) ||
        mimeType.equals("application/x-pdf", ignoreCase = true)
