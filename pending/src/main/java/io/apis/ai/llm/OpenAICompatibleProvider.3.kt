package io.apis.ai.llm

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger

class OpenAICompatibleProvider(
    private val log: Logger
) : LLMProvider {

    /**
     * Fragt "/models" am Llama-Server ab (Timeout 2 s).
     * Liefert (erreichbar, bereitgestellte Modell-IDs); bei einem Timeout gilt der Server als erreichbar.
     */
    private suspend fun llamaServerModels(base: String): Pair<Boolean, List<String>> {
        val url = base.trimEnd('/') + "/models"
        return try {
            withTimeoutOrNull(2000) {
                val body = getClient().get(url) {
                    getBearerHeader()?.let { header("Authorization", it) }
                }.bodyAsText()
                // A body that is not JSON, or has no "data" array, yields an empty list but still
                // counts as reachable.
                val ids = runCatching {
                    Json.parseToJsonElement(body).jsonObject["data"]
                        ?.let { it as? JsonArray }
                        ?.mapNotNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } }
                        .orEmpty()
                }.getOrDefault(emptyList())
                // Duplicate IDs are dropped so that a server listing ["a", "a"] counts as serving
                // one model in servedModelFor.
                Pair(true, ids.distinct())
            } ?: Pair(true, emptyList())
        } catch (e: Exception) {
            log.info("Llama-Server auf {} nicht erreichbar: {}", base, e.message)
            Pair(false, emptyList())
        }
    }

    /**
     * Entscheidet bei ausgeschaltetem Autostart, welche Modell-ID an den laufenden Llama-Server gesendet wird.
     *  - null  = die Liste ist leer, das ausgewählte Modell wird bereitgestellt, oder der Server stellt mehrere
     *    andere Modelle bereit → die Auswahl bleibt unverändert.
     *  - Eintrag = kein Modell ausgewählt, oder der Server stellt nur ein einziges anderes Modell bereit;
     *    statt am Server zu scheitern, wird dessen ID übernommen.
     */
    internal fun servedModelFor(served: List<String>): String? {
        if (served.isEmpty()) return null
        val selected = getConfig().model.trim()
        // Matching ignores case, so a selected "Llama" keeps the selection when the server lists
        // "llama".
        if (selected.isNotEmpty() && served.any { it.equals(selected, ignoreCase = true) }) return null
        // selected is already trimmed, so this catches only an empty selection.
        if (selected.isBlank()) {
            log.info("Autostart aus: Modell '{}' vom laufenden Llama-Server übernommen.", served.first())
            return served.first()
        }
        if (served.size == 1) {
            val notice = "Der laufende Llama-Server stellt nur das Modell „${served.first()}“ bereit, " +
                "ausgewählt war „$selected“. Die Anfrage wird mit „${served.first()}“ gesendet, damit sie nicht am Server scheitert."
            log.warn("Autostart aus: {}", notice)
            LlamaServerNotices.report(notice)
            return served.first()
        }
        log.info("Autostart aus: Modell '{}' ist nicht in der Serverliste {}; Auswahl bleibt.", selected, served)
        return null
    }

    /** Llama-Server-Basis ohne ein trailing "/v1" für die nativen Endpunkte. */
    private fun nativeBase(): String {
        val base = loopbackBase(getConfig().baseUrl)
        // Only an exact "/v1" ending is cut: ".../v1" becomes "...", while ".../v1/" stays as it
        // is.
        return if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
    }

}
