package io.apis.ai.llm

import io.apis.ai.model.MaxTokensField
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class OpenAICompatibleProvider(
) : LLMProvider {

    // Erkannt/gelernt: welches Token-Limit-Feld dieses Modell akzeptiert
    // (max_tokens | max_completion_tokens | num_predict | max_output_tokens).
    private val tokenFieldCache = ConcurrentHashMap<String, MaxTokensField>()

    /** Meldet der Provider, dass reasoning_content Pflicht ist / verboten ist? */
    private fun isReasoningContentError(body: String): Boolean {
        // Matching is case-insensitive against the raw error body, so varying capitalisation is
        // still detected.
        val lower = body.lowercase()
        return lower.contains("reasoning_content") || lower.contains("reasoning content")
    }

    /** Weist der Provider ein hinter anderen Messages platziertes System ab? */
    internal fun isSystemMessageOrderError(body: String): Boolean {
        val lower = body.lowercase()
        return lower.contains("system message must be at the beginning") ||
            lower.contains("system message must be at the start")
    }

    /** Lehnt der Server `stream_options` (z.B. `include_usage`) ab? */
    private fun isStreamOptionsError(body: String): Boolean {
        val lower = body.lowercase()
        return lower.contains("stream_options") ||
            lower.contains("stream_option") ||
            lower.contains("include_usage")
    }

    /**
     * llama-server (llama.cpp) meldet `exceed_context_size_error`, wenn der
     * Eingabe-Prompt (inkl. Tool-JSON-Schemas) das Kontextfenster des geladenen
     * Modells überschreitet.
     */
    private fun isExceedContextError(body: String): Boolean {
        val lower = body.lowercase()
        return lower.contains("exceed_context_size_error") ||
            lower.contains("exceeds the available context size")
    }

    /** Verdichtet llama-server's Kontext-Überschreitungs-Fehler zu einer klaren Nutzermeldung. */
    private fun exceedContextMessage(body: String): String {
        val prompt = Regex("\"n_prompt_tokens\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)
        val ctx = Regex("\"n_ctx\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)
        // Detail is added only when both numbers are found, e.g. n_prompt_tokens 9000 and n_ctx
        // 8192 give " (9000 Tokens bei 8192 Kontext)".
        val detail = if (prompt != null && ctx != null) " ($prompt Tokens bei $ctx Kontext)" else ""
        return "Der Prompt überschreitet das Kontextfenster des lokalen Llama-Servers$detail " +
            "(context size exceeded). Erhöhe das Kontextfenster (Einstellungen → Provider & Modelle → Llama (lokal) → Kontextfenster) oder reduziere die gesendeten Tools (Modell-Tool-Profil bzw. MCP-Server)."
    }

    /**
     * Erkennt, dass der Server das Modell noch lädt und die Completion
     * deshalb noch nicht annimmt.
     */
    private fun isModelStillLoadingError(body: String): Boolean {
        val lower = body.lowercase()
        return lower.contains("loading model") ||
            lower.contains("model is loading") ||
            lower.contains("model is not loaded") ||
            (lower.contains("unavailable_error") && lower.contains("model"))
    }

    /**
     * Möglichkeiten für das Token-Limit-Feld. Ist in der Konfiguration ein
     * konkretes Feld gesetzt, wird nur dieses versucht; bei AUTO eine feste Reihenfolge.
     */
    private fun tokenFieldFallback(): List<MaxTokensField> {
        return if (config.maxTokensField == MaxTokensField.AUTO) {
            listOf(
                MaxTokensField.MAX_TOKENS,
                MaxTokensField.MAX_COMPLETION_TOKENS,
                MaxTokensField.NUM_PREDICT,
                MaxTokensField.MAX_OUTPUT_TOKENS,
            )
        } else {
            listOf(config.maxTokensField)
        }
    }

    /** Bevorzugt das für das Modell gemerkte, sonst das erste Feld der Fallback-Liste. */
    private fun resolveTokenField(model: String, fallback: List<MaxTokensField>): MaxTokensField =
        if (fallback.size == 1) fallback.first() else tokenFieldCache[model] ?: fallback.first()

    /** Setzt das für diesen Versuch passende Token-Limit-Feld in den Request-Body. */
    private fun putTokenField(obj: JsonObjectBuilder, field: MaxTokensField, maxTokens: Int) {
        when (field) {
            // AUTO falls back to the plain max_tokens name.
            MaxTokensField.AUTO -> obj.put("max_tokens", maxTokens)
            MaxTokensField.MAX_TOKENS -> obj.put("max_tokens", maxTokens)
            MaxTokensField.MAX_COMPLETION_TOKENS -> obj.put("max_completion_tokens", maxTokens)
            MaxTokensField.NUM_PREDICT -> obj.put("num_predict", maxTokens)
            MaxTokensField.MAX_OUTPUT_TOKENS -> obj.put("max_output_tokens", maxTokens)
        }
    }

    /**
     * Liefert das Token-Limit-Feld, das die Fehlermeldung nennt
     * (z. B. „try max_completion_tokens instead"), sonst null.
     */
    private fun tokenFieldHint(body: String): MaxTokensField? {
        // First match wins, so the order matters: a message naming both a rejected and a suggested
        // field (e.g. "use max_completion_tokens instead of max_tokens") must yield the more
        // specific field, which is why MAX_TOKENS is checked last.
        val lower = body.lowercase()
        return when {
            lower.contains("max_completion_tokens") -> MaxTokensField.MAX_COMPLETION_TOKENS
            lower.contains("num_predict") -> MaxTokensField.NUM_PREDICT
            lower.contains("max_output_tokens") || lower.contains("maxoutputtokens") ->
                MaxTokensField.MAX_OUTPUT_TOKENS
            lower.contains("max_tokens") || lower.contains("maxtokens") -> MaxTokensField.MAX_TOKENS
            else -> null
        }
    }

    /**
     * Erkennt Fehler, mit denen der Server den Token-Limit-Parameter ablehnt:
     * entweder wird ein Feld genannt, oder die Meldung erwähnt „token“ zusammen
     * mit einer typischen Ablehnungsformulierung.
     */
    private fun isTokenParamError(body: String): Boolean {
        // Any body that names a token field counts as a token-parameter error, even without a
        // rejection phrase.
        if (tokenFieldHint(body) != null) return true
        val lower = body.lowercase()
        // A rejection phrase alone is not enough; without "token" the error is about some other
        // parameter.
        if (!lower.contains("token")) return false
        val ablehnung = listOf(
            "unsupported parameter",
            "unrecognized request argument",
            "unknown parameter",
            "invalid parameter",
            "not supported",
            "additional properties are not allowed",
            "did not understand",
        )
        return ablehnung.any { lower.contains(it) }
    }

}
