package io.apis.ai.llm

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OpenAICompatibleProvider(
    override val config: ProviderConfig,
    private val client: HttpClient,
) : LLMProvider {

    private val log: Logger = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    private suspend fun detectOpenAiContext(url: String, fields: List<String>): Int? {
        // A blank model makes no request.
        if (config.model.isBlank()) return null
        val text = client.get(url) {
            bearerHeader?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        return parseOpenAiModelsContext(text, config.model, fields)
    }

    override suspend fun modelsWithoutTools(): Set<String> {
        val base = config.baseUrl.trimEnd('/')
        // Ollama is recognised only by substring, so any URL containing "ollama" or "11434"
        // matches.
        val isOllama = base.contains("ollama") || base.contains("11434")
        return when {
            isOllama -> ollamaModelsWithoutTools(base)
            base.contains("openrouter") -> openRouterModelsWithoutTools(base)
            else -> emptySet()
        }
    }

    override suspend fun modelsWithVision(): Set<String> {
        val base = config.baseUrl.trimEnd('/')
        val isOllama = base.contains("ollama") || base.contains("11434")
        return when {
            isOllama -> ollamaModelsWithVision(base)
            base.contains("openrouter") -> openRouterModelsWithVision(base)
            isLlamaProvider() -> emptySet()
            else -> openAiModelsWithVision(base)
        }
    }

    // Reads the native Ollama model list and collects the models whose capabilities include "vision".
    private suspend fun ollamaModelsWithVision(base: String): Set<String> {
        val vision = mutableSetOf<String>()
        try {
            val nativeBase = if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
            val text = client.get("$nativeBase/api/tags") {
                bearerHeader?.let { header(HttpHeaders.Authorization, it) }
            }.bodyAsText()
            val models = Json.parseToJsonElement(text).jsonObject["models"]?.jsonArray ?: return vision
            for (m in models) {
                val obj = m.jsonObject
                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
                // A model without a capabilities array is skipped, so it never counts as
                // vision-capable.
                val caps = obj["capabilities"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: continue
                if ("vision" in caps) vision += name
            }
        } catch (ex: Exception) {
            // Any failure, whether network, non-JSON or an unexpected shape, is only logged, and
            // the models collected so far are returned, possibly none.
            log.debug("Ollama-Vision-Capabilities nicht lesbar: {}", ex.message)
        }
        return vision
    }

}
