package io.apis.ai.llm

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Context-window detection for Ollama, llama.cpp and generic OpenAI-compatible servers.
class OpenAICompatibleProvider(val config: ProviderConfig) : LLMProvider {

    private val log: Logger = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    /**
     * Any failure, including network or parse errors, yields null so that a missing context size
     * never aborts the caller.
     */
    override suspend fun detectContextWindow(): Int? = try {
        // Trimming first lets "/v1" suffix removal and "$base/models" work when the URL ends in a
        // slash.
        val base = config.baseUrl.trimEnd('/')
        // Ollama is matched first, by name or its port 11434, before the llama check.
        when {
            "ollama" in base || "11434" in base -> detectOllamaContext(base)
            isLlamaProvider() -> detectLlamaCppContext(base)
            else -> detectOpenAiContext("$base/models", CONTEXT_WINDOW_FIELDS)
        }
    } catch (e: Exception) {
        log.debug("Kontextgröße für '{}' nicht ermittelbar: {}", config.name, e.message)
        null
    }

    /** Ollama: Kontextgröße über `/api/show` des nativen Endpunkts. */
    private suspend fun detectOllamaContext(base: String): Int? {
        // Ollama's show endpoint is queried per model, so without a model there is nothing to ask.
        if (config.model.isBlank()) return null
        val root = base.removeSuffix("/v1")
        val body = client.post("$root/api/show") {
            bearerHeader?.let { header(HttpHeaders.Authorization, it) }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("model", config.model) })
        }.bodyAsText()
        return parseOllamaShowContext(body)
    }

    /** llama.cpp: Kontextgröße über `/props` des nativen Endpunkts. */
    private suspend fun detectLlamaCppContext(base: String): Int? {
        val root = base.removeSuffix("/v1")
        val body = client.get("$root/props") {
            bearerHeader?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        return parseLlamaCppPropsContext(body)
    }

}
