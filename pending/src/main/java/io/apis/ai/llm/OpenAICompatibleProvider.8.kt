package io.apis.ai.llm

import io.ktor.client.request.header
import io.ktor.client.request.request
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
    override val config: ProviderConfig,
) : LLMProvider {

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Liest die OpenRouter-Modell-Liste und sammelt die IDs der Modelle, die "image" als Eingabe akzeptieren.
     * @return bis zum ersten Fehler gesammelte Modell-IDs
     */
    private suspend fun openRouterModelsWithVision(base: String): Set<String> {
        val vision = mutableSetOf<String>()
        try {
            val response = client.request { url("$base/models"); bearerHeader?.let { header("Authorization", it) }; method = HttpMethod.Get }
            val body = response.bodyAsText()
            val root = Json.parseToJsonElement(body).jsonObject
            // A missing "data" array yields an empty set.
            root["data"]?.jsonArray?.forEach { elem ->
                val obj = elem.jsonObject
                // Entries without an id, an architecture object or an input_modalities array are
                // skipped, so one incomplete model does not end the scan.
                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                val architecture = obj["architecture"]?.jsonObject ?: return@forEach
                val inputModalities = architecture["input_modalities"]?.jsonArray ?: return@forEach
                // JSON null modalities are dropped; a non-primitive entry throws and stops the
                // scan with the IDs gathered so far.
                val modalities = inputModalities.mapNotNull { it.jsonPrimitive.contentOrNull }
                if ("image" in modalities) vision.add(id)
            }
        } catch (e: Exception) { log.debug("OpenRouter-Vision-Capabilities nicht lesbar: {}", e.message) }
        return vision
    }

    /**
     * Any failure yields an empty set, not partial results, and is logged only at debug level.
     */
    private suspend fun openAiModelsWithVision(base: String): Set<String> = try {
        val response = client.request { url("$base/models"); bearerHeader?.let { header("Authorization", it) }; method = HttpMethod.Get }
        parseOpenAiModelsVision(response.bodyAsText())
    } catch (e: Exception) { log.debug("Vision-Capabilities für '{}' nicht lesbar: {}", config.name, e.message); emptySet() }
}
