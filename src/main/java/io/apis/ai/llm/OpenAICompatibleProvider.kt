package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.MaxTokensField
import io.apis.ai.model.ProviderConfig
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private const val PREFILL_POLL_MS = 500L
private const val LLAMA_PROBE_TIMEOUT_MS = 2000L
/**
 * Counted in poll ticks, so at a PREFILL_POLL_MS of 500 this means 10 × 500 = 5000 ms; changing
 * the poll interval changes this spacing too.
 */
private const val LIVENESS_EVERY_TICKS = 10        // ~5s between liveness probes
private const val PREFILL_STALL_TIMEOUT_MS = 6 * 60_000L               // prefill stall limit: 6 minutes

// Fields servers use to advertise a model's max context window.
val CONTEXT_WINDOW_FIELDS = listOf("context_length", "context_window", "max_context_length", "max_model_len")

// llama.cpp `/slots` returns an array; we pick the first slot whose `is_processing` is true and pull its
// `n_prompt_tokens` (total prompt size) + `n_prompt_tokens_processed` (tokens fed so far).
fun parseSlotPromptCounters(body: String): Pair<Int, Int>? {
    // Input that is not JSON, or not an array, yields null instead of throwing.
    val arr = runCatching { Json.parseToJsonElement(body) as? JsonArray }.getOrNull() ?: return null
    for (e in arr) {
        val o = e as? JsonObject ?: continue
        // Accepts a boolean true or the string "true". A missing flag counts as not processing.
        val proc = o["is_processing"]?.jsonPrimitive?.let { it.booleanOrNull == true || it.contentOrNull == "true" } ?: false
        if (!proc) continue
        // The first processing slot that lacks a counter ends the search with null, and later
        // slots are not checked.
        val total = o["n_prompt_tokens"]?.jsonPrimitive?.intOrNull ?: return null
        val done  = o["n_prompt_tokens_processed"]?.jsonPrimitive?.intOrNull ?: return null
        if (total < 0 || done < 0) return null
        // Done comes first. For example, 1200 of 4800 prompt tokens yields (1200, 4800).
        return done to total
    }
    return null
}

// Ollama's `/api/show` carries the model's effective `num_ctx` when it was overridden via `PARAMETER num_ctx N`
// (appears in the `parameters` string), or the model's `context_length` in `model_info`. The `parameters` string
// wins when present; otherwise we walk `model_info` for the architecture-prefixed `*.context_length` key
// (e.g. `llama.context_length`, `qwen2.context_length`).
fun parseOllamaShowContext(body: String): Int? {
    // Malformed JSON or a non-object root throws here.
    val root = Json.parseToJsonElement(body).jsonObject
    val params = root["parameters"]?.jsonPrimitive?.contentOrNull
    if (params != null) {
        // For example, "num_ctx 8192" yields 8192. If there is no match, model_info is used.
        Regex("num_ctx\\s+(\\d+)").find(params)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
    }
    val info = root["model_info"]?.jsonObject ?: return null
    // Takes the first matching key only. A non-numeric value yields null even if another matching
    // key holds a number.
    return info.entries.firstOrNull { it.key.endsWith(".context_length") }?.value?.let {
        it.jsonPrimitive.contentOrNull?.toIntOrNull()
    }
}

// llama.cpp's `/props` reports `default_generation_settings.n_ctx`, the context window the running server was
// started with.
fun parseLlamaCppPropsContext(body: String): Int? {
    val root = Json.parseToJsonElement(body).jsonObject
    val n = root["default_generation_settings"]?.jsonObject?.get("n_ctx")?.jsonPrimitive ?: return null
    return n.contentOrNull?.toIntOrNull()
}

// Finds [model] in an OpenAI-style `/models` `data` array and returns the first positive integer value among
// [fields], in order.
fun parseOpenAiModelsContext(body: String, model: String, fields: List<String>): Int? {
    val root = Json.parseToJsonElement(body).jsonObject
    val data = root["data"]?.jsonArray ?: return null
    for (e in data) {
        val o = e.jsonObject
        if (o["id"]?.jsonPrimitive?.contentOrNull != model) continue
        for (f in fields) {
            // Zero, negative and non-numeric values fall through to the next field.
            o[f]?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
    }
    return null
}
fun parseOpenAiModelsContext(body: String, model: String, field: String): Int? =
    parseOpenAiModelsContext(body, model, listOf(field))

// Returns the ids of models in an OpenAI-style `/models` `data` array whose `input_modalities` contain "image".
fun parseOpenAiModelsVision(body: String): Set<String> {
    val root = Json.parseToJsonElement(body).jsonObject
    val out = mutableSetOf<String>()
    val data = root["data"]?.jsonArray ?: return out
    for (e in data) {
        val o = e.jsonObject
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: continue
        // A model without input_modalities is left out of the result.
        val modalities = o["input_modalities"]?.jsonArray ?: continue
        if (modalities.mapNotNull { it.jsonPrimitive.contentOrNull }.contains("image")) out += id
    }
    return out
}

/**
 * Installs SSE and the timeouts on the shared client: connecting is limited to 30 s, while request
 * and socket time are unbounded so that long SSE streams are not cut off.
 */
private fun sharedClientConfig(config: HttpClientConfig<CIOEngineConfig>) {
    config.install(SSE)
    config.install(HttpTimeout) {
        requestTimeoutMillis = Long.MAX_VALUE
        connectTimeoutMillis = 30_000
        socketTimeoutMillis = Long.MAX_VALUE
    }
}

/**
 * Reports a change of the Llama server phase (only for Llama providers). Emits only on an actual
 * change, so [llamaPhaseSince] marks when the current phase began rather than when it was last
 * repeated.
 */
internal suspend fun emitLlamaPhase(
    isLlama: Boolean,
    llamaPhase: Ref.ObjectRef<LlamaPhase?>,
    llamaPhaseSince: Ref.LongRef,
    provider: OpenAICompatibleProvider,
    onEvent: suspend (ChatEvent) -> Unit,
    phase: LlamaPhase?,
) {
    if (!isLlama || phase == llamaPhase.element) return
    llamaPhase.element = phase
    llamaPhaseSince.element = System.currentTimeMillis()
    onEvent(ChatEvent.LlamaPhaseChanged(phase))
}

/**
 * Provider for OpenAI-compatible chat endpoints, including a local or an already running
 * Llama server.
 *
 * Modelle: wenn `manualModels` gesetzt ist, gelten NUR diese (Reihenfolge bleibt) — es werden
 * keine weiteren von einer API nachgeladen. Sonst werden Modelle live ueber GET {baseUrl}/models
 * abgefragt.
 */
class OpenAICompatibleProvider(
    override val config: ProviderConfig,
) : LLMProvider {

    companion object {
        /**
         * Lives in the companion, so every provider instance shares this thread-safe set.
         */
        private val systemFirstOnlyModels = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        // Abstand zwischen zwei Abfragen von /slots und dem Server-Log.
        private const val POLL_INTERVAL_MS = 500L
        // Ohne jede Bewegung innerhalb dieser Frist (und ohne Ausgabe) wird die Anfrage abgebrochen.
        private const val TTFT_TIMEOUT_MS = 360_000L

        /**
         * Shared HTTP client (CIO engine), created on first use and reused by
         * every provider instance.
         */
        private val sharedClient: HttpClient by lazy {
            HttpClient(CIO) {
                sharedClientConfig(this)
            }
        }
    }

    private val log: Logger = LoggerFactory.getLogger("Apis.OpenAIProvider")

    /**
     * Cache of the resolved max-tokens field to send in requests.
     */
    private val tokenFieldCache = ConcurrentHashMap<String, MaxTokensField>()

    private val client: HttpClient get() = sharedClient
    private var resolvedModel: String? = null

    /**
     * Bearer header, or null when no api key is configured. When null,
     * no Authorization header is sent.
     */
    private fun getBearerHeader(): String? = config.apiKey.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    private suspend fun resolveModel(): String {
        // A configured model always wins and skips both the cache and the listing.
        if (config.model.isNotBlank()) return config.model
        resolvedModel?.let { return it }
        // Listing errors are swallowed so that model resolution never fails. They fall through to
        // the blank fallback below.
        val models = try {
            listModels()
        } catch (e: Exception) {
            emptyList()
        }
        val picked = models.firstOrNull()
        if (picked != null) {
            resolvedModel = picked
            return picked
        }
        // Reached only when the listing failed or was empty, so this returns the blank configured
        // model. Nothing is cached, and the next call lists models again.
        return config.model
    }

    private val isLlamaProvider: Boolean get() = config.isLlamaProvider

    /**
     * Starts the local llama server when this provider uses one; does nothing otherwise.
     * The server's `/models` endpoint on the loopback address serves as health check.
     */
    private suspend fun ensureLocalLlamaServer(
        awaitReady: Boolean = true,
        onPhase: suspend (LlamaPhase?) -> Unit = {},
        allowRestartAfterIdleStop: Boolean = true,
    ) {
        // Non-llama providers never start a server.
        if (!isLlamaProvider) return
        val modelsUrl = loopbackBase(config.baseUrl) + "/models"
        LocalLlamaServer.ensureStarted(
            config = config,
            awaitReady = awaitReady,
            healthCheck = { llamaServerReachable(modelsUrl) },
            onNotice = { notice -> LlamaServerNotices.report(notice) },
            onPhase = onPhase,
            allowRestartAfterIdleStop = allowRestartAfterIdleStop,
        )
    }

    /**
     * Reachable means the GET finished without throwing. Any exception, including connection
     * refused, counts as not reachable.
     */
    private suspend fun llamaServerReachable(modelsUrl: String): Boolean = try {
        client.get(modelsUrl) {
            getBearerHeader()?.let { header("Authorization", it) }
        }
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Fragt "/models" am Llama-Server ab (Timeout 2 s).
     * Liefert (erreichbar, bereitgestellte Modell-IDs); bei einem Timeout gilt der Server als erreichbar.
     */
    private suspend fun llamaServerModels(base: String): Pair<Boolean, List<String>> {
        val url = base.trimEnd('/') + "/models"
        return try {
            withTimeoutOrNull(2000) {
                val body = client.get(url) {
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
        val selected = config.model.trim()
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
        val base = loopbackBase(config.baseUrl)
        // Only an exact "/v1" ending is cut: ".../v1" becomes "...", while ".../v1/" stays as it
        // is.
        return if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
    }

    /**
     * Liest die Prompt-Zähler des aktuellen Slots über den nativen /slots-Endpunkt.
     * Liefert null bei einem Fehler oder wenn der Server nicht innerhalb von 2 s antwortet.
     */
    private suspend fun slotPromptCounters(): Pair<Int, Int>? = try {
        // Each poll can add up to 2 s to the 500 ms delay, so poll timing is approximate.
        withTimeoutOrNull(2_000) {
            val response: HttpResponse = client.get("${nativeBase()}/slots") {
                getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
            }
            parseSlotPromptCounters(response.bodyAsText())
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Überwacht den Prefill: pollt die Slot-Zähler und liest den Fortschritt aus dem
     * Server-Log, der als ChatEvent.LlamaPromptProgress gemeldet wird.
     * Bricht ab, wenn der Server dreimal in Folge nicht erreichbar ist oder, solange
     * noch keine Ausgabe begonnen hat, 6 Minuten lang kein Fortschritt sichtbar wird.
     */
    suspend fun pollPrefillProgress(
        outputStarted: AtomicBoolean,
        onEvent: suspend (ChatEvent) -> Unit
    ) {
        val logFile = LocalLlamaServer.serverLogFile()
        // Nur Log-Zeilen auswerten, die ab jetzt hinzukommen.
        var fileOffset = logFile?.length() ?: 0L
        var lastCounters: Pair<Int, Int>? = null
        // The idle clock starts here, so the watchdog also fires when no progress is ever seen.
        var lastProgress = System.currentTimeMillis()
        var pollCount = 0
        var unreachablePolls = 0
        var progressSeen = false
        // Never returns normally: the loop ends only by one of the exceptions below or by
        // cancellation at delay(), so the caller has to cancel it once polling is no longer
        // wanted.
        while (true) {
            delay(POLL_INTERVAL_MS)
            pollCount++

            val counters = slotPromptCounters()
            // A failed or timed-out read (null) neither counts as progress nor replaces the last
            // known counters.
            if (counters != null && counters != lastCounters) {
                // Slot-Zähler haben sich geändert → Prefill kommt voran
                lastProgress = System.currentTimeMillis()
                lastCounters = counters
                if (!progressSeen) {
                    progressSeen = true
                    log.info("Prefill läuft auf {}: {}/{} Tokens im aktuellen Batch.", nativeBase(), counters.first, counters.second)
                } else if (pollCount % 30 == 0) { // ~alle 15 s als Lebenszeichen
                    log.info("Prefill läuft: {}/{} Tokens im aktuellen Batch.", counters.first, counters.second)
                }
            }

            // Fortschritt aus dem Server-Log über LocalLlamaServer
            if (logFile != null) {
                val (newOffset, pct) = LocalLlamaServer.readPrefillProgress(logFile, fileOffset)
                fileOffset = newOffset
                // A percentage of 0 is not treated as progress.
                if (pct != null && pct > 0) {
                    lastProgress = System.currentTimeMillis()
                    onEvent(ChatEvent.LlamaPromptProgress(pct))
                }
            }

            // Prüfe alle 10 Polls (~5 s) die Erreichbarkeit des Servers
            if (pollCount % 10 == 0) {
                // Every tenth poll; a success resets the count, so only three failed checks in a
                // row (about 15 s) abort.
                val reachable = LocalLlamaServer.isReachable(nativeBase())
                if (reachable) {
                    unreachablePolls = 0
                } else {
                    unreachablePolls++
                    if (unreachablePolls >= 3) {
                        log.error("Llama-Server auf {} ist nicht mehr erreichbar ({} Fehlversuche) – breche Anfrage ab.", nativeBase(), unreachablePolls)
                        // Status 0 because no HTTP response exists.
                        throw ApiHttpException(0, "Der Llama-Server auf ${nativeBase()} ist nicht mehr erreichbar – er wurde beendet oder ist abgestürzt. Starte ihn neu und sende die Nachricht erneut.")
                    }
                }
            }

            val idleMs = System.currentTimeMillis() - lastProgress
            // TTFT-Watchdog: solange kein Token erschienen ist, bricht die Anfrage ohne
            // jeden erkennbaren Server-Fortschritt ab.
            if (!outputStarted.get() && idleMs > TTFT_TIMEOUT_MS) {
                log.error("Llama-Prefill seit {} s ohne Fortschritt ({}): breche Anfrage ab.", TTFT_TIMEOUT_MS / 1000, nativeBase())
                throw ApiHttpException(0, "Der Llama-Server rechnet seit ${TTFT_TIMEOUT_MS / 60_000} Minuten ohne jeden Fortschritt. " +
                    "Meist hängt noch eine ältere Anfrage im einzigen Slot (-np 1): starte den Server neu oder starte ihn mit -np 2. " +
                    "Adresse: ${nativeBase()}")
            }
        }
    }

    /** Sucht alle GGUF-Modelle im Ordner inkl. Unterordner. Rückgabewerte sind Dateinamen ohne .gguf als Modell-Id. */
    private fun findGgufModelsInFolder(folder: String): List<String> {
        val root = File(folder)
        if (!root.exists() || !root.isDirectory) {
            log.debug("Llama GGUF-Ordner ignoriert: {} (exists={}, isDirectory={})", folder, root.exists(), root.isDirectory)
            return emptyList()
        }

        val models = mutableListOf<String>()
        val pending = ArrayDeque<File>()
        pending.add(root)
        log.debug("Llama GGUF-Suche gestartet für Ordner: {}", folder)

        while (pending.isNotEmpty()) {
            val dir = pending.removeFirst()
            // listFiles() returns null for unreadable directories; those are skipped.
            val children = dir.listFiles() ?: continue
            children
                .sortedBy { it.name }
                .forEach { child ->
                    when {
                        child.isDirectory -> pending.addLast(child)
                        child.isFile && child.name.lowercase(Locale.ROOT).endsWith(".gguf") -> {
                            // The match ignores case, but removeSuffix does not: "A.GGUF" keeps
                            // its extension as id.
                            val modelId = child.name.removeSuffix(".gguf")
                            models.add(modelId)
                            log.debug("Llama GGUF gefunden: {} -> {}", child.absolutePath, modelId)
                        }
                    }
                }
        }

        // Equal file names in different subfolders give the same id, so duplicates are merged and
        // the result is sorted.
        val result = models.distinct().sorted()
        log.debug("Llama GGUF-Ergebnis für {}: {}", folder, result)
        return result
    }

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
        if (isLlamaProvider && config.autoStartLlama) ensureLocalLlamaServer(awaitReady = false, allowRestartAfterIdleStop = false)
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
            getBearerHeader()?.let { header("Authorization", it) }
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

    // Sammle rekursiv Modellnamen: `id` überall, `name` nur unterhalb eines `models`-Schlüssels,
    // dazu nicht-leere Strings. Deckt z.B. OpenAI (`{data: [{id}]}`) und Ollama-Native
    // (`{models: [{name}]}`) ab.
    private fun collect(out: MutableList<String>, el: JsonElement, insideModels: Boolean = false) {
        when (el) {
            is JsonObject -> {
                // An `id` is taken from every object at any depth, but a blank `id` is
                // skipped.
                el["id"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotBlank()) out.add(it) }
                if (insideModels) {
                    el["name"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotBlank()) out.add(it) }
                }
                // Everything below a `models` key counts as a model entry, so `name` is
                // accepted there, e.g. {"models":[{"name":"m"}]} yields ["m"].
                el["models"]?.let { collect(out, it, insideModels = true) }
                // `data` passes on the current flag rather than resetting it, so
                // {"data":[{"id":"a"}]} yields ["a"].
                el["data"]?.let { collect(out, it, insideModels) }
            }
            is JsonArray -> el.forEach { collect(out, it, insideModels) }
            is JsonPrimitive -> { if (el.contentOrNull?.isNotBlank() == true) out.add(el.contentOrNull!!) }
        }
    }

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
            isLlamaProvider -> detectLlamaCppContext(base)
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
            getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("model", config.model) })
        }.bodyAsText()
        return parseOllamaShowContext(body)
    }

    /** llama.cpp: Kontextgröße über `/props` des nativen Endpunkts. */
    private suspend fun detectLlamaCppContext(base: String): Int? {
        val root = base.removeSuffix("/v1")
        val body = client.get("$root/props") {
            getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        return parseLlamaCppPropsContext(body)
    }

    private suspend fun detectOpenAiContext(url: String, fields: List<String>): Int? {
        // A blank model makes no request.
        if (config.model.isBlank()) return null
        val text = client.get(url) {
            getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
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
            isLlamaProvider -> emptySet()
            else -> openAiModelsWithVision(base)
        }
    }

    // Reads the native Ollama model list and collects the models whose capabilities include "vision".
    private suspend fun ollamaModelsWithVision(base: String): Set<String> {
        val vision = mutableSetOf<String>()
        try {
            val nativeBase = if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
            val text = client.get("$nativeBase/api/tags") {
                getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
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

    /**
     * Liest die OpenRouter-Modell-Liste und sammelt die IDs der Modelle, die "image" als Eingabe akzeptieren.
     * @return bis zum ersten Fehler gesammelte Modell-IDs
     */
    private suspend fun openRouterModelsWithVision(base: String): Set<String> {
        val vision = mutableSetOf<String>()
        try {
            val response = client.request { url("$base/models"); getBearerHeader()?.let { header("Authorization", it) }; method = HttpMethod.Get }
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
        val response = client.request { url("$base/models"); getBearerHeader()?.let { header("Authorization", it) }; method = HttpMethod.Get }
        parseOpenAiModelsVision(response.bodyAsText())
    } catch (e: Exception) { log.debug("Vision-Capabilities für '{}' nicht lesbar: {}", config.name, e.message); emptySet() }

    // Fragt Ollamas natives /api/tags ab und liefert die Namen der Modelle, deren
    // capabilities kein "tools" enthalten. Wirft nichts - bei Fehlern wird das bis dahin
    // gesammelte Set zurueckgegeben.
    private suspend fun ollamaModelsWithoutTools(base: String): Set<String> {
        val noTools = mutableSetOf<String>()
        // Ollama serves its native API at the root, so a trailing /v1 is trimmed before /api/tags
        // is appended.
        val nativeBase = if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
        return try {
            val response = client.prepareRequest {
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

    // Liest die OpenRouter-Modellliste und liefert die IDs der Modelle, deren
    // "supported_parameters" kein "tools" enthalten. Bei Fehlern bleibt die Menge leer bzw. unvollständig.
    private suspend fun openRouterModelsWithoutTools(base: String): Set<String> {
        val result = mutableSetOf<String>()
        try {
            val response = client.get("$base/models") {
                getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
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

    /**
     * SSE streaming with request-shape fallbacks: token parameter field (resolved per model
     * via the cache), system-message-first fix-up, reasoning echo, stream-usage retry,
     * provider hints and a readable "exceed context" error.
     */
    private suspend fun streamChatInternal(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ) {
        val isLlama = isLlamaProvider
        // Llama requests go to the loopback form of the configured URL; other providers only lose
        // trailing slashes, so appending "/chat/completions" never yields a double slash.
        val requestBase = if (isLlama) loopbackBase(config.baseUrl) else config.baseUrl.trimEnd('/')
        val llamaPhase = Ref.ObjectRef<LlamaPhase?>()
        val llamaPhaseSince = Ref.LongRef().apply { element = System.currentTimeMillis() }
        var externalModel: String? = null

        // Reports a change of the Llama server phase (only for Llama providers).
        val emitLlamaPhase = StreamChatLlamaPhaseEmitter(isLlama, llamaPhase, llamaPhaseSince, this, onEvent)

        if (isLlama && config.autoStartLlama) {
            ensureLocalLlamaServer(onPhase = { phase -> emitLlamaPhase(phase) })
            // A recorded start failure aborts before waiting for the model; status 0 means "no
            // HTTP status" here and in the final connection error.
            LocalLlamaServer.lastStartFailure()?.let { failure -> throw ApiHttpException(0, failure) }
            LocalLlamaServer.awaitModelReadyAndRestore(config) { phase -> emitLlamaPhase(phase) }
        } else if (isLlama) {
            // Autostart off: start nothing, only use a server that already answers on the
            // configured URL, with the model it serves.
            val base = requestBase
            val (reachable, served) = llamaServerModels(base)
            if (!reachable) {
                log.error("Autostart aus und kein Llama-Server auf {} erreichbar (baseUrl={}).", base, config.baseUrl)
                throw ApiHttpException(0, "Autostart ist ausgeschaltet – Apis AI startet den Llama-Server nicht selbst. Auf $base antwortet aber kein Server. Starte llama-server selbst (z. B. llama-server -m <modell.gguf>) oder schalte den Autostart in den Einstellungen unter Provider & Modelle → Llama (lokal) ein.")
            }
            log.info("Autostart aus: nutze laufenden Llama-Server auf {} (served models={}).", base, served)
            // The model the running server reports takes precedence over resolveModel(), so the
            // request names a model that server serves.
            externalModel = servedModelFor(served)
        }
        // Still null for non-Llama providers (emitLlamaPhase ignores them) and for an external
        // Llama server; with autostart a phase may already have been reported, so PREPARING is not
        // sent after it.
        if (llamaPhase.element == null) {
            emitLlamaPhase(LlamaPhase.PREPARING)
        }
        // Use the model served by an external Llama server, otherwise resolve it.
        val resolvedModel: String = externalModel ?: resolveModel()
        val fallback = tokenFieldFallback()
        var tokenField = resolveTokenField(resolvedModel, fallback)
        var attempt = fallback.indexOf(tokenField).coerceAtLeast(0)
        var retriedForContextLoading = 0
        // Once cleared it stays cleared for all further retries of this call.
        var useStreamOptions = true

        var requiresSystemFirst = false
        // Keyed by provider id and model because systemFirstOnlyModels lives in the companion and
        // is shared by all instances, while tokenFieldCache is per instance and keyed by model
        // only.
        val cacheKey = "${config.id}|$resolvedModel"
        if (cacheKey in systemFirstOnlyModels) requiresSystemFirst = true

        // Drop orphan or dangling tool messages before sending.
        val (sanitized, dropped) = sanitizeToolSequence(messages)
        if (dropped > 0) log.warn("OpenAI-Provider: {} verwaiste/hängende Tool-Nachricht(en) entfernt", dropped)
        log.info("Stream-Start: model={} tokenField={} maxTokens={} tools={} messages={}", resolvedModel, tokenField, params.maxTokens, tools.size, sanitized.size)

        // Set once the provider demands reasoning_content echoed back.
        var echoEmptyReasoning = false

        var connectionError: SSEClientException? = null
        // Every pass rebuilds the body from the current flags. Each flag only ever flips one way,
        // so each fix-up is tried at most once per call; model-loading retries are capped at 20
        // and the token-field fallback at the chain length.
        connect@ while (true) {
            val requestBody = buildChatRequestBody(
                resolvedModel,
                params,
                tokenField,
                sanitized,
                tools,
                echoEmptyReasoning,
                requiresSystemFirst,
                useStreamOptions,
            )
            // A failure while rendering the body for the log must not abort the request.
            try { log.debug("Provider request body: {}", requestBody.toString()) } catch (_: Exception) {}
            try {
                client.sse({
                    url {
                        takeFrom(requestBase.trimEnd('/') + "/chat/completions")
                    }
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
                    setBody(requestBody.toString())
                }) {
                    val txCallIdByIndex = LinkedHashMap<Int, String>()
                    val txContentChars = Ref.IntRef(); val txReasoningChars = Ref.IntRef()
                    val txToolCalls = Ref.ObjectRef<MutableList<String>>().apply { element = ArrayList() }
                    val txFinishReason = Ref.ObjectRef<String?>()
                    val outputStarted = AtomicBoolean(false)
                    val emitOutputPhase = StreamChatOutputPhaseEmitter(isLlama, llamaPhase, llamaPhaseSince, this@OpenAICompatibleProvider, onEvent)
                    emitOutputPhase(LlamaPhase.PROCESSING_PROMPT)
                    coroutineScope {
                    // In llama mode the prefill progress is polled until the stream ends.
                    val prefillJob = if (isLlama) launch { PrefillProgressJob(this@OpenAICompatibleProvider, outputStarted, onEvent)(this) } else null
                    try {
                        incoming.collect(
                            StreamChatEventCollector(
                                txContentChars, txReasoningChars, txToolCalls, this@OpenAICompatibleProvider, txCallIdByIndex,
                                onEvent, outputStarted, txFinishReason, isLlama, llamaPhase, llamaPhaseSince,
                            )
                        )
                    } finally {
                        prefillJob?.cancel()
                    }
                    } // coroutineScope — waits for its children before the final summary
                    log.info("Stream-Ende: model={} contentChars={} reasoningChars={} toolCalls={} finishReason={}", resolvedModel, txContentChars.element, txReasoningChars.element, txToolCalls.element, txFinishReason.element)
                    emitOutputPhase(null)
                }
                // Success: remember the working token field for this model, unless maxTokens
                // is unset or there is no alternative field.
                if (params.maxTokens > 0 && fallback.size > 1) {
                    tokenFieldCache[resolvedModel] = tokenField
                }
                return
            } catch (e: ApiHttpException) {
                throw e
            } catch (e: SSEClientException) {
                connectionError = e
                // No response means a transport failure without an HTTP status; leave the loop and
                // report connectionError.
                val response = e.response ?: break@connect
                response.throwIfRateLimited()
                val status = response.status.value
                // If the body cannot be read, "" matches none of the error checks below, so the
                // status-based error applies.
                val body = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // Chat-Template verlangt die System-Nachricht nur am Anfang: einmal umstellen,
                // für das Modell merken (cacheKey-Set) und wiederholen.
                if (!requiresSystemFirst && isSystemMessageOrderError(body)) {
                    requiresSystemFirst = true
                    systemFirstOnlyModels += cacheKey
                    log.warn("Chat-Template verlangt System-Nachricht nur am Anfang (status={}) – aktiviere Fallback für {}", status, cacheKey)
                    continue@connect
                }
                // Modell lädt noch: bis zu 20 Wiederholungen mit wachsender Wartezeit.
                if (status == 503 && isModelStillLoadingError(body) && retriedForContextLoading < 20) {
                    retriedForContextLoading++
                    emitLlamaPhase(LlamaPhase.LOADING_MODEL)
                    // Linear back-off: 1 s, 2 s, … 20 s, at most 210 s in total over the 20
                    // retries.
                    val delayMs = 1_000L * retriedForContextLoading
                    log.warn("Llama-Modell lädt noch; retry {} von 20 in {}ms (status=503 body={})", retriedForContextLoading, delayMs, body.take(200))
                    delay(delayMs)
                    continue@connect
                }
                when (status) {
                    400, 422 -> {
                        if (isExceedContextError(body)) {
                            // Context limit exceeded → no retry, throw a readable error.
                            throw ApiHttpException(status, exceedContextMessage(body))
                        }
                        // Provider lehnt das Anfordern von Usage im Stream ab → einmal ohne
                        // `stream_options` erneut und Modus für alle weiteren Wiederholungen merken.
                        if (useStreamOptions && isStreamOptionsError(body)) {
                            log.warn("Provider akzeptiert 'stream_options.include_usage' nicht – sende ohne Usage-Anfrage erneut")
                            useStreamOptions = false
                            continue@connect
                        }
                        // Provider verlangt eine `reasoning_content`-Rückgabe → mit aktiviertem
                        // Echo erneut (gilt für alle weiteren Wiederholungen).
                        if (!echoEmptyReasoning && isReasoningContentError(body)) {
                            log.warn("Provider verlangt reasoning_content zurück – aktiviere vollständiges Echo")
                            echoEmptyReasoning = true
                            continue@connect
                        }
                        // Provider nennt explizit das akzeptierte Token-Feld → diesem Feld folgen,
                        // unabhängig von der Position in der Fallback-Chain.
                        val hinted = tokenFieldHint(body)
                        // Only a hint that differs from the field just sent triggers a retry, so
                        // repeating the same hint ends in the thrown error below.
                        if (hinted != null && hinted != tokenField) {
                            tokenField = hinted
                            // Wenn der Hint in der Fallback-Chain vorkommt, setzen wir den
                            // Index, damit nachfolgende Wiederholungen in derselben Session
                            // (bei anderen Fehlern) korrekt weiterlaufen.
                            fallback.indexOf(hinted).takeIf { it >= 0 }?.let { attempt = it }
                            if (fallback.size > 1) tokenFieldCache[resolvedModel] = hinted
                            continue@connect
                        }
                        // Unspezifischer Token-/Parameter-Fehler → nächsten Kandidaten der
                        // Fallback-Chain ausprobieren.
                        if (isTokenParamError(body) && attempt + 1 < fallback.size) {
                            attempt += 1
                            tokenField = fallback[attempt]
                            if (fallback.size > 1) tokenFieldCache[resolvedModel] = tokenField
                            continue@connect
                        }
                        throw httpErrorException(status, body)
                    }
                    else -> {
                        // All other statuses: throw the HTTP error.
                        response.throwIfHttpError()
                        // Reached only if throwIfHttpError returns without throwing; the call then
                        // ends with the generic connection error.
                        break@connect
                    }
                }
            }
        }
        log.error("SSE-Stream fehlgeschlagen (provider={}, model={})", config.name, resolvedModel, connectionError)
        throw ApiHttpException(0, "Verbindungsfehler beim Provider: ${connectionError?.message ?: "keine Antwort"}")
    }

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

    // Handles one server-sent-events chunk of a streamed chat response: it reads usage, reasoning,
    // content, finish and tool-call fields and reports each as a ChatEvent or a callback.
    internal suspend fun handleSseChunk(
        data: String,
        callIdByIndex: MutableMap<Int, String>,
        onEvent: suspend (ChatEvent) -> Unit,
        onContent: (String) -> Unit,
        onReasoning: (String) -> Unit,
        onToolCallName: (String) -> Unit,
        onFinishReason: (String) -> Unit,
    ) {
        // Data that does not parse as a JSON object ends the call without emitting any event.
        val root: JsonObject = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (_: Exception) {
            return
        }

        (root["usage"] as? JsonObject)?.let { usage ->
            val input = (usage["prompt_tokens"] as? JsonPrimitive)?.longOrNull ?: 0L
            val output = (usage["completion_tokens"] as? JsonPrimitive)?.longOrNull ?: 0L
            // When both counts are missing or zero, no Usage event is sent.
            if (input > 0 || output > 0) onEvent(ChatEvent.Usage(input, output))
        }

        // A chunk with usage but no choices array stops here.
        val choices = root["choices"] as? JsonArray ?: return
        for (choiceEl in choices) {
            val choice = choiceEl as? JsonObject ?: continue
            // A choice without a delta object is skipped as a whole, including its finish_reason.
            val delta = choice["delta"] as? JsonObject ?: continue

            // `reasoning_content` takes precedence over `reasoning` when both keys are present.
            val reasoningEl = delta["reasoning_content"] ?: delta["reasoning"]

            // Signals that the provider sends a string reasoning field, regardless of payload.
            if (reasoningEl is JsonPrimitive && reasoningEl.isString) {
                onEvent(ChatEvent.ThinkingFieldPresent)
            }

            (reasoningEl as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { segment ->
                onReasoning(segment)
                onEvent(ChatEvent.ThinkingChunk(segment))
            }

            (delta["content"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { segment ->
                onContent(segment)
                onEvent(ChatEvent.TextDelta(segment))
            }

            (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { reason ->
                onFinishReason(reason)
                onEvent(ChatEvent.StreamFinished(reason))
            }

            val calls = delta["tool_calls"] as? JsonArray ?: continue
            for (call in calls) {
                val o = call as? JsonObject ?: continue
                // A call with no index counts as index 0.
                val index = (o["index"] as? JsonPrimitive)?.int ?: 0
                val id = (o["id"] as? JsonPrimitive)?.contentOrNull
                val callId = if (id != null) {
                    callIdByIndex[index] = id
                    id
                } else {
                    // A later fragment of the same call usually omits the id, so it reuses the id
                    // stored for its index. If no id was ever seen, "tc-<index>" is stored so that
                    // every fragment of that call shares one id.
                    callIdByIndex[index] ?: "tc-$index".also { callIdByIndex[index] = it }
                }
                val fn = o["function"] as? JsonObject
                val name = (fn?.get("name") as? JsonPrimitive)?.contentOrNull
                val argsDelta = (fn?.get("arguments") as? JsonPrimitive)?.contentOrNull ?: ""

                // Within one fragment, the name event goes before the argument fragment. An empty
                // argument string emits nothing.
                if (name != null) {
                    onToolCallName(name)
                    onEvent(ChatEvent.ToolCallStarted(callId, name))
                }
                if (argsDelta.isNotEmpty()) onEvent(ChatEvent.ToolCallArgsDelta(callId, argsDelta))
            }
        }
    }

    override fun supportsVision() = super.supportsVision()
    override fun supportsThinking() = super.supportsThinking()

    internal fun buildChatRequestBody(
        model: String,
        params: GenerationParams,
        field: MaxTokensField,
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        echoReasoning: Boolean,
        collapseMidSystem: Boolean,
        includeUsage: Boolean,
    ) = buildJsonObject {
            put("model", model)
            put("stream", true)
            // stream is always true, and usage is requested only on demand through stream_options.
            if (includeUsage) {
                put("stream_options", buildJsonObject { put("include_usage", true) })
            }
            put("temperature", params.temperature)
            // A maxTokens of zero or below leaves out any token-limit field. Which key is written
            // depends on field.
            if (params.maxTokens > 0) {
                putTokenField(this, field, params.maxTokens)
            }
            put("messages", buildOpenAiMessages(messages, echoReasoning, collapseMidSystem))
            if (tools.isNotEmpty()) {
                putJsonArray("tools") { tools.forEach { add(it.toOpenAiJson()) } }
            }
        }

    /**
     * Translate provider-neutral protocol messages into OpenAI's flat
     * `[system, user, assistant, tool]` array shape.
     *
     * When [collapseMidSystem] is true, only the first leading System message keeps
     * `role: "system"`; every other System message is sent as `role: "user"`,
     * wrapped as a system reminder.
     */
    internal fun buildOpenAiMessages(
        messages: List<ProtocolMessage>,
        echoReasoning: Boolean = false,
        collapseMidSystem: Boolean = false,
    ): JsonArray {
        val (leadingSystem, rest) = splitLeadingSystem(messages)
        val keptLeading: List<ProtocolMessage.System>
        val collapsedTail: List<ProtocolMessage.System>
        if (collapseMidSystem) {
            // With collapseMidSystem, only the first leading System message stays a system turn.
            // For example, three leading System messages give one "system" entry followed by two
            // "user" reminders, still in their original order.
            keptLeading = leadingSystem.take(1)
            collapsedTail = leadingSystem.drop(1)
        } else {
            keptLeading = leadingSystem
            collapsedTail = emptyList()
        }
        // The output order is the kept leading System message, then the collapsed leading ones,
        // then the rest. This matches the input order, so no message is moved.
        return buildJsonArray {
            keptLeading.forEach { add(it.toOpenAiJson(echoReasoning)) }
            collapsedTail.forEach { add(it.asCollapsedReminder()) }
            for (msg in rest) {
                when {
                    // Tool is matched first so that tool results never reach the generic path.
                    // That path would produce the same shape anyway.
                    msg is ProtocolMessage.Tool -> add(msg.toOpenAiToolJson())
                    // A System message placed after a non-System message becomes a user reminder
                    // only when collapsing. Otherwise it goes out with role "system" at that
                    // position.
                    msg is ProtocolMessage.System && collapseMidSystem -> add(msg.asCollapsedReminder())
                    else -> add(msg.toOpenAiJson(echoReasoning))
                }
            }
        }
    }

    private fun ProtocolMessage.System.asCollapsedReminder() = buildJsonObject {
        put("role", "user")
        put("content", wrapSystemReminder(content))
    }

    internal fun ProtocolMessage.toOpenAiJson(echoReasoning: Boolean = false): JsonElement =
        when (val msg = this) {
            is ProtocolMessage.System -> buildJsonObject {
                put("role", "system")
                put("content", msg.content)
            }
            is ProtocolMessage.User -> buildJsonObject {
                put("role", "user")
                // With no images, content is a plain string. With images, it becomes a parts
                // array, and a blank text part is left out, so an image-only message carries only
                // image parts.
                if (msg.images.isEmpty()) {
                    put("content", msg.content)
                } else {
                    put("content", buildJsonArray {
                        if (msg.content.isNotBlank()) {
                            add(buildJsonObject {
                                put("type", "text")
                                put("text", msg.content)
                            })
                        }
                        msg.images.forEach { img ->
                            add(buildJsonObject {
                                put("type", "image_url")
                                put("image_url", buildJsonObject {
                                    // For example, mimeType "image/png" with base64 "AAAA" gives
                                    // "data:image/png;base64,AAAA".
                                    put("url", "data:${img.mimeType};base64,${img.base64}")
                                })
                            })
                        }
                    })
                }
            }
            is ProtocolMessage.Assistant -> buildJsonObject {
                put("role", "assistant")
                put("content", msg.content)
                // Echo reasoning always on tool-call turns, opt-in otherwise via [echoReasoning].
                val needsReasoningField = msg.toolCalls.isNotEmpty() || echoReasoning
                if (needsReasoningField) {
                    when {
                        // Original response shipped an explicit key — echo verbatim, even empty.
                        msg.reasoningFieldPresent -> put(
                            "reasoning_content",
                            msg.thinking.orEmpty(),
                        )
                        // Fabricate path: only emit when we actually have text to echo.
                        !msg.thinking.isNullOrBlank() ->
                            put("reasoning_content", msg.thinking)
                    }
                }
                // tool_calls is left out entirely when there are none, rather than sent as an
                // empty array.
                if (msg.toolCalls.isNotEmpty()) {
                    put("tool_calls", buildJsonArray {
                        for (tc in msg.toolCalls) {
                            add(buildJsonObject {
                                put("id", tc.id)
                                put("type", "function")
                                put("function", buildJsonObject {
                                    put("name", tc.name)
                                    put("arguments", tc.argumentsJson)
                                })
                            })
                        }
                    })
                }
            }
            is ProtocolMessage.Tool -> msg.toOpenAiToolJson()
        }

    /** OpenAI Chat Completions tool result shape. [ProtocolMessage.Tool.name] MAY be blank; include `name` only when non-blank. */
    private fun ProtocolMessage.Tool.toOpenAiToolJson() = buildJsonObject {
        put("role", "tool")
        put("tool_call_id", toolCallId)
        if (name.isNotBlank()) put("name", name)
        put("content", formatToolResultForModel(name, content, isError))
    }

    /** Map a [ToolDefinition] to OpenAI's function-tool JSON shape. */
    private fun ToolDefinition.toOpenAiJson(): JsonObject = buildJsonObject {
        put("type", "function")
        put("function", buildJsonObject {
            put("name", name)
            put("description", description)
            put("parameters", inputSchema)
        })
    }
}
