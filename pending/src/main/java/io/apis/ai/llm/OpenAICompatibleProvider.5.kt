package io.apis.ai.llm

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Locale

/**
 * OpenAI-kompatibler Provider.
 *
 * Modelle: wenn `manualModels` gesetzt ist, gelten NUR diese (Reihenfolge bleibt) — es werden
 * keine weiteren von einer API nachgeladen. Sonst werden Modelle live ueber GET {baseUrl}/models
 * abgefragt.
 */
class OpenAICompatibleProvider : LLMProvider {

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Loest die manuellen Llama-Eintraege (Ordner und Modelle) zu Modellnamen auf: Ordner werden
     * nach GGUF-Dateien durchsucht, GGUF-Dateien liefern ihren Namen ohne Endung, reine Namen
     * ohne Pfadtrenner werden uebernommen, andere Pfadangaben verworfen.
     */
    internal fun resolveLlamaManualModels(): List<String> {
        val collected = mutableListOf<String>()
        log.debug(
            "Llama manuelle Modellauflösung gestartet: folders={}, manualModels={}",
            config.manualFolders, config.manualModels
        )
        for (entry in config.manualFolders + config.manualModels) {
            val trimmed = entry.trim()
            if (trimmed.isBlank()) continue
            val file = File(trimmed)
            if (file.isDirectory) {
                val resolved = findGgufModelsInFolder(trimmed)
                log.debug("Llama Ordner '{}' erweitert zu: {}", trimmed, resolved)
                collected += resolved
                continue
            }
            if (file.isFile && file.name.lowercase(Locale.ROOT).endsWith(".gguf")) {
                val name = file.name.removeSuffix(".gguf")
                log.debug("Llama GGUF-Datei direkt erkannt: {} -> {}", trimmed, name)
                collected += name
                continue
            }
            // Reached only when the entry is neither an existing folder nor an existing .gguf
            // file. Text without a path separator counts as a model name, and any other path is
            // dropped.
            if (!trimmed.contains('/') && !trimmed.contains('\\')) {
                log.debug("Llama manueller Modellname übernommen: {}", trimmed)
                collected += trimmed
                continue
            }
            log.debug("Llama Pfadangabe verworfen (kein Modellname): {}", trimmed)
        }
        // Duplicates from folders and manual entries collapse to one, and the result is
        // alphabetical, so the order of the input entries is not kept.
        val result = collected.distinct().sorted()
        log.debug("Llama aufgelöste Modelle: {}", result)
        return result
    }

    /**
     * Bei Llama ohne Autostart die vom erreichbaren Server bediente Modell-ID; ist der Server
     * nicht erreichbar oder liefert keine passende ID, gilt config.model. Jeder andere Fall → config.model.
     */
    override suspend fun effectiveModelId(): String? {
        val configured = config.model.trim().takeIf { it.isNotEmpty() }
        // With autostart on, or for non-Llama providers, no server is asked and the configured
        // model applies as is.
        if (!isLlamaProvider || config.autoStartLlama) return configured
        val (reachable, served) = llamaServerModels(loopbackBase(config.baseUrl))
        if (!reachable) return configured
        return servedModelFor(served) ?: configured
    }

    /**
     * Modellausloesung:
     * - Llama ohne Autostart: config.model plus die LIVE vom Server gemeldeten Modelle.
     * - Llama mit Autostart: die Modelle aus Ordnern/manuellen Eintraegen, sofern vorhanden.
     * - sonst: manualModels, oder live ueber GET {baseUrl}/models.
     */
    override suspend fun listModels(): List<String> {
        if (isLlamaProvider && config.autoStartLlama) ensureLocalLlamaServer(false, waitForReady = false)
        if (isLlamaProvider) {
            if (!config.autoStartLlama) {
                val base = loopbackBase(config.baseUrl)
                val (alive, served) = llamaServerModels(base)
                log.info("Autostart aus: Server auf {} erreichbar={}, {} Modell(e): {}", base, alive, served.size, served)
                val selected = config.model.trim().takeIf { it.isNotEmpty() }
                // config.model comes first, and distinct() drops a served ID equal to it. If the
                // server is down or lists nothing, only config.model is returned, or an empty list
                // if it is blank.
                return if (served.isEmpty()) listOfNotNull(selected) else (listOfNotNull(selected) + served).distinct()
            }
            val manual = resolveLlamaManualModels()
            if (manual.isNotEmpty()) {
                log.debug("Llama listModels() liefert {} Modelle aus Ordnern/manuellen Einträgen", manual.size)
                return manual
            }
        }
        if (config.manualModels.isNotEmpty()) {
            // Keeps the configured order, and distinct() keeps the first occurrence. Blank entries
            // and entries containing a path separator are left out.
            return config.manualModels.map { it.trim() }
                .filter { it.isNotBlank() && !it.contains('/') && !it.contains('\\') }.distinct()
        }
        val urls = buildList {
            add(config.baseUrl.trimEnd('/') + "/models")
            if (config.baseUrl.contains("puter.com")) add("https://api.puter.com/puterai/chat/models")
        }
        for (url in urls) {
            // A failing URL counts as empty, so the next URL is tried. If every URL fails,
            // listModels() returns an empty list rather than throwing.
            val models = try {
                fetchModels(url)
            } catch (e: Exception) {
                emptyList()
            }
            if (models.isNotEmpty()) return models
        }
        return emptyList()
    }

    private suspend fun fetchModels(url: String): List<String> {
        val response = client.get(url) {
            bearerHeader?.let { header("Authorization", it) }
        }
        val body = response.bodyAsText()

        // A body that is not JSON yields no models instead of an error.
        val json = try {
            Json.parseToJsonElement(body)
        } catch (e: Exception) {
            return emptyList()
        }
        val found = mutableListOf<String>()
        collect(found, json)
        return found.distinct()
    }

}
