package io.apis.ai.llm

import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OpenAICompatibleProvider(
) : LLMProvider {
    private val log: Logger = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    // Fragt Ollamas natives /api/tags ab und liefert die Namen der Modelle, deren
    // capabilities kein "tools" enthalten. Wirft nichts - bei Fehlern wird das bis dahin
    // gesammelte Set zurueckgegeben.
    private suspend fun ollamaModelsWithoutTools(base: String): Set<String> {
        val noTools = mutableSetOf<String>()
        // Ollama serves its native API at the root, so a trailing /v1 is trimmed before /api/tags
        // is appended.
        val nativeBase = if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
        return try {
            val response = getClient().prepareRequest {
                url("$nativeBase/api/tags")
                getBearerHeader()?.let { header("Authorization", it) }
                method = HttpMethod.Get
            }.execute()
            val body = response.bodyAsText()
            // A body with no models array yields an empty set.
            val models = Json.parseToJsonElement(body).jsonObject["models"]?.jsonArray ?: return noTools
            for (m in models) {
                val obj = m.jsonObject
                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
                // A model without a capabilities list is skipped, so it is treated as tool-capable
                // rather than added to the set.
                val caps = obj["capabilities"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: continue
                if ("tools" !in caps) noTools += name
            }
            noTools
        } catch (e: Exception) {
            log.debug("Ollama-Capabilities nicht lesbar: {}", e.message)
            noTools
        }
    }

}
