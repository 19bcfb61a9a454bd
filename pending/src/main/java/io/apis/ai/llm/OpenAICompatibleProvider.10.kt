package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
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

/**
 * [LLMProvider] für OpenAI-kompatible Endpunkte.
 */
class OpenAICompatibleProvider(override val config: ProviderConfig) : LLMProvider {
    private val log: Logger = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    // Liest die OpenRouter-Modellliste und liefert die IDs der Modelle, deren
    // "supported_parameters" kein "tools" enthalten. Bei Fehlern bleibt die Menge leer bzw. unvollständig.
    private suspend fun openRouterModelsWithoutTools(base: String): Set<String> {
        val result = mutableSetOf<String>()
        try {
            val response = client.get("$base/models") {
                bearerHeader?.let { header(HttpHeaders.Authorization, it) }
            }
            val root = Json.parseToJsonElement(response.bodyAsText()).jsonObject
            // A response without "data" yields an empty set.
            val data = root["data"]?.jsonArray ?: return result
            for (model in data) {
                val obj = model.jsonObject
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: continue
                // Models without "supported_parameters" are skipped, so only models that list
                // parameters but lack "tools" count as tool-less.
                val params = obj["supported_parameters"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: continue
                if ("tools" !in params) result += id
            }
        } catch (ex: Exception) {
            log.debug("OpenRouter-Capabilities nicht lesbar: {}", ex.message)
        }
        return result
    }

    override suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ) {
        // Bei automatisch gestartetem lokalem llama-Server wird die Anfrage dort an- und wieder abgemeldet -
        // den Zyklus verwaltet der Provider, nicht der Aufrufer.
        if (!isLlamaProvider || !config.autoStartLlama) {
            streamChatInternal(messages, tools, params, onEvent); return
        }
        // Started outside the try, so onRequestFinished runs only for a start that actually
        // happened; the finally keeps each start paired with one finish even if streaming throws
        // or is cancelled.
        LocalLlamaServer.onRequestStarted(config)
        try {
            streamChatInternal(messages, tools, params, onEvent)
        } finally {
            LocalLlamaServer.onRequestFinished()
        }
    }

}
