/*
 * Talks to an OpenAI-style HTTP API. It lists models with GET {base}/models and streams chat
 * completions over server-sent events from {base}/chat/completions. Both calls go through one
 * lazily built HttpClient that the companion object holds and every instance shares. The streaming
 * path first picks a target URL from the config. It then folds each SSE chunk into text,
 * index-keyed tool-call fragments, a finish reason and token usage, and passes text and status to
 * the onEvent callback as they arrive. For local llama-server setups it also runs a small phase
 * state machine and reports each phase change as an event.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.Phase
import io.apis.ai.server.ServerLifecycle
import io.apis.ai.server.ServerRole
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.sse.ServerSentEvent
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * LLM provider for OpenAI-compatible endpoints: model-list parsing, a shared
 * HTTP client and streamed chat requests with llama-server phase reporting.
 */
class OpenAICompatibleProvider(private val config: ProviderConfig) : LLMProvider {

    private val log = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    private val normalizedBaseUrl: String = config.baseUrl.trimEnd('/')

    override val maxContextTokens: Int = config.effectiveMaxContextTokens

    override suspend fun fetchModels(): List<String> {
        // Sammle rekursiv Modellnamen: `id` überall, `name` nur unterhalb eines `models`-Schlüssels,
        // dazu nicht-leere Strings. Deckt z.B. OpenAI (`{data: [{id}]}`) und Ollama-Native
        // (`{models: [{name}]}`) ab.
        fun collect(out: MutableList<String>, el: JsonElement, insideModels: Boolean = false) {
            // Only the "models" and "data" keys are descended into, so model names under any other
            // key are ignored; `{models:[{id:"c",name:"b"}]}` yields "c" and then "b".
            when (el) {
                is JsonObject -> {
                    // An "id" is taken at every depth, and a blank value is skipped.
                    el["id"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotBlank()) out.add(it) }
                    if (insideModels) {
                        el["name"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotBlank()) out.add(it) }
                    }
                    // Everything below "models" switches on name collection, and the flag stays
                    // set for deeper levels through "data" and arrays.
                    el["models"]?.let { collect(out, it, insideModels = true) }
                    el["data"]?.let { collect(out, it, insideModels) }
                }
                is JsonArray -> el.forEach { collect(out, it, insideModels) }
                is JsonPrimitive -> { if (el.contentOrNull?.isNotBlank() == true) out.add(el.contentOrNull!!) }
            }
        }

        // This runs before the request is sent.
        ensureLocalLlamaServer()
        // GET {base}/models mit dem gemeinsamen Client. Misserfolge liefern
        // klare Fehlermeldungen statt einer leeren Liste.
        val response = try {
            // A transport failure is rethrown as a RuntimeException with its message, so callers
            // never get an empty list that stands in for an unreachable server.
            sharedClient.get("$normalizedBaseUrl/models") { getBearerHeader()?.let { header(HttpHeaders.Authorization, it) } }
        } catch (t: Throwable) {
            throw RuntimeException("/models nicht erreichbar: ${t.message}", t)
        }

        if (response.status != HttpStatusCode.OK) {
            // If the error body cannot be read, an empty string is used so that the status code
            // still reaches the message.
            val body = try { response.bodyAsText() } catch (_: Throwable) { "" }
            throw RuntimeException("/models HTTP ${response.status.value}: $body")
        }

        val text = response.bodyAsText()
        val json = try {
            // The top-level default Json instance is used here, not the configured `json` from the
            // companion.
            kotlinx.serialization.json.Json.parseToJsonElement(text)
        } catch (t: Throwable) {
            throw RuntimeException("/models: JSON-Parsing fehlgeschlagen", t)
        }

        // Defensiv: akzeptiere mehrere Payload-Formen
        val modelIds = mutableListOf<String>()
        collect(modelIds, json)
        // distinct keeps the first occurrence of each name, so duplicates from the "id" and "name"
        // fields collapse and the order stays as found.
        val models = modelIds.distinct()
        log.debug("/models: {} Modelle gefunden", models.size)
        return models
    }

    /**
     * Verstreamt einen Chat gegen die OpenAI-kompatible `/chat/completions`-API. Verarbeitet
     * per Index gemergte Tool-Call-Argument-Fragmente. Gibt die Abschluss-[ChatReply]
     * zurück.
     */
    private suspend fun streamChatInternal(
        messages: List<ChatMessage>,
        model: String,
        temperature: Double,
        tools: List<ToolDefinition>,
        onEvent: suspend (ChatEvent) -> Unit
    ): ChatReply {
        // Both checks throw before any event is emitted or any request is made.
        if (messages.isEmpty()) throw IllegalArgumentException("messages darf nicht leer sein")
        val chosenModel = if (model.isBlank()) {
            throw IllegalArgumentException("model ist erforderlich")
        } else model

        // llama-server-Stufenschätzung. Diese lokale Erkennung ist Nebensache —
        // ein Fehler dabei darf den Chat nicht abbrechen.
        val isLlama = try {
            // Only local configs are checked. If the check throws, the phase indicator is off for
            // this whole call.
            if (!config.local) false else io.apis.ai.server.ServerLifecycle.isLlamaServerConfigured(config)
        } catch (t: Throwable) {
            log.warn("llama-server-Erkenn.: {} – Stufenindikator deaktiviert, Chat läuft weiter", t.message)
            false
        }
        var llamaPhase: LlamaPhase? = null
        var llamaPhaseSince = 0L
        // Calling it with the current phase does nothing. Each real change logs how long the
        // previous phase lasted, restarts the timer and emits the new phase, and null hides the
        // indicator.
        suspend fun emitLlamaPhase(next: LlamaPhase?) {
            if (!isLlama || next == llamaPhase) return
            val now = System.currentTimeMillis()
            llamaPhase?.let { log.info("Llama-Server-Status: Stufe {} beendet nach {} ms", it, now - llamaPhaseSince) }
            llamaPhase = next
            llamaPhaseSince = now
            if (next != null) log.info("Llama-Server-Status: Stufe {}", next) else log.info("Llama-Server-Status: Antwort begonnen, Stufe ausgeblendet")
            onEvent(ChatEvent.LlamaPhaseChanged(next))
        }
        // This first event is sent directly, so `llamaPhase` stays null until the first content
        // chunk arrives.
        if (isLlama) {
            llamaPhaseSince = System.currentTimeMillis()
            log.info("Llama-Server-Status: Stufe {} (Anfrage gesendet)", LlamaPhase.RECEIVING_CONTEXT)
            onEvent(ChatEvent.LlamaPhaseChanged(LlamaPhase.RECEIVING_CONTEXT))
        }

        val body = buildChatRequestBody(
            messages = messages,
            model = chosenModel,
            temperature = temperature,
            tools = tools,
            stream = true
        )

        // Endpoint je Tool-Zustand wählen.
        val requestBase: String = when {
            // A remote config always uses the base URL. Local configs use either the tools URL or
            // a loopback port.
            !config.local -> normalizedBaseUrl
            config.uncensored -> config.toolsUrl ?: normalizedBaseUrl
            else -> {
                val tPort = ServerLifecycle.parsePort(config.toolsApiUrl ?: "")
                if (tPort > 0) {
                    ServerLifecycle.ensureUrlRunning(config.toolsApiUrl ?: "", ServerRole.TOOLS)
                    "http://127.0.0.1:$tPort/v1"
                } else {
                    normalizedBaseUrl
                }
            }
        }

        // Diagnose: dem Nutzer das Ziel des Chats anzeigen.
        try {
            // A failure inside onEvent here is swallowed, so the diagnostic label cannot stop the
            // chat.
            onEvent(
                ChatEvent.Status(
                    phase = Phase.REASONING,
                    label = "→ ${requestBase}"
                )
            )
        } catch (_: Throwable) { /* best-effort */ }

        val collectedContent = StringBuilder()
        // Each entry is keyed by the stream's tool-call index and holds three slots: id, name and
        // accumulated argument text.
        val pendingToolCalls = mutableMapOf<Int, MutableList<String>>() // per index gemergt
        var finishReason: FinishReason? = null
        var usageIn: Int? = null
        var usageOut: Int? = null

        // SSE via ktor-client-sse
        try {
            sharedClient.sse(
                urlString = "$requestBase/chat/completions",
                request = {
                    url("$requestBase/chat/completions")
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header(HttpHeaders.Accept, "text/event-stream")
                    getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
                    setBody(body.toString())
                }
            ) {
                // Events with no data, blank data or the "[DONE]" sentinel carry nothing to merge
                // and are skipped.
                incoming.collect { event: ServerSentEvent ->
                    val data = event.data ?: return@collect
                    if (data.isBlank()) return@collect
                    if (data == "[DONE]") return@collect

                    val parsed = try {
                        // A payload that does not parse, or whose top level is not a JSON object,
                        // is logged at debug level and dropped while the stream continues.
                        json.parseToJsonElement(data).jsonObject
                    } catch (t: Throwable) {
                        log.debug("ignoriere ungültigen SSE-Block: {}", data)
                        return@collect
                    }

                    // Only the first entry of "choices" is read.
                    val choice = parsed["choices"]?.jsonArray?.let { arr -> if (arr.size>0) arr[0].jsonObject else null }
                    if (choice != null) {
                        val delta = choice["delta"]?.jsonObject
                        val contentEl = delta?.get("content")?.jsonPrimitive?.contentOrNull
                        if (!contentEl.isNullOrEmpty()) {
                            if (isLlama && llamaPhase != LlamaPhase.GENERATING_RESPONSE) {
                                // While the phase is still null, the first text chunk walks the
                                // state through all three phases in order, which emits
                                // RECEIVING_CONTEXT through onEvent a second time.
                                if (llamaPhase == null) {
                                    emitLlamaPhase(LlamaPhase.RECEIVING_CONTEXT)
                                    emitLlamaPhase(LlamaPhase.GENERATING_THINKING)
                                    emitLlamaPhase(LlamaPhase.GENERATING_RESPONSE)
                                } else {
                                    emitLlamaPhase(LlamaPhase.GENERATING_RESPONSE)
                                }
                            }
                            collectedContent.append(contentEl)
                            onEvent(ChatEvent.TextDelta(contentEl))
                        }
                        delta?.get("tool_calls")?.jsonArray?.forEach { tcEl ->
                            val t = tcEl.jsonObject
                            // A fragment without an index is merged into slot 0.
                            val idx = t["index"]?.jsonPrimitive?.intOrNull ?: 0
                            // id and name are replaced by any later non-empty value, while
                            // argument pieces are appended. For example, `{"ci` followed by
                            // `ty":"X"}` becomes `{"ci` + `ty":"X"}`.
                            val slot = pendingToolCalls.getOrPut(idx) { mutableListOf("", "", "") }
                            t["id"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotEmpty()) slot[0] = it }
                            t["function"]?.jsonObject?.let { fn ->
                                fn["name"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotEmpty()) slot[1] = it }
                                fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotEmpty()) slot[2] += it }
                            }
                        }
                        // Later chunks overwrite earlier reasons, and unknown strings map to
                        // OTHER.
                        choice["finish_reason"]?.jsonPrimitive?.contentOrNull?.let { fr ->
                            finishReason = when (fr) {
                                "stop"           -> FinishReason.FINISH
                                "tool_calls"     -> FinishReason.FINISH_TOOL
                                "length"         -> FinishReason.FINISH_LEN
                                "content_filter" -> FinishReason.FINISH_CONTENT_FILTER
                                else             -> FinishReason.OTHER
                            }
                        }
                    }

                    (parsed["usage"] as? JsonObject)?.let { usage ->
                        usageIn = usage["prompt_tokens"]?.jsonPrimitive?.intOrNull
                        // Each usage object replaces both counters, and a missing or non-integer
                        // field becomes null.
                        usageOut = usage["completion_tokens"]?.jsonPrimitive?.intOrNull
                    }
                }
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation still propagates. Every
            // other error ends the call with a reply instead of an exception.
            if (t is CancellationException) throw t
            log.error("Chat-Stream fehlgeschlagen: {}", t.toString())
            // The phase indicator is hidden on a best-effort basis. `llamaPhase` itself is left
            // unchanged here.
            if (isLlama) try { onEvent(ChatEvent.LlamaPhaseChanged(null)) } catch (_: Throwable) { /* best-effort */ }
            // Text that has already streamed is kept. Otherwise the error message becomes the
            // content, and no tool calls are returned.
            return ChatReply(
                content = collectedContent.toString().ifEmpty { "[fehler] ${t.message}" },
                toolCalls = emptyList(),
                finishReason = FinishReason.OTHER
            )
        }

        // Stream ist zu Ende — Stufenanzeige ausblenden.
        emitLlamaPhase(null)

        // The map keeps insertion order, so tool calls come out in the order their indices first
        // appeared. Empty arguments become "{}".
        val finalToolCalls = pendingToolCalls.values.map {
            ParsedToolCall(id = it[0], name = it[1], argumentsJson = it[2].ifEmpty { "{}" })
        }

        // If the stream gave no finish reason, the reply reports FINISH_TOOL when tool calls were
        // collected and FINISH otherwise.
        return ChatReply(
            content = collectedContent.toString(),
            toolCalls = finalToolCalls,
            finishReason = finishReason ?: (if (finalToolCalls.isNotEmpty()) FinishReason.FINISH_TOOL else FinishReason.FINISH),
            usageIn = usageIn,
            usageOut = usageOut
        )
    }

    companion object {
        // Shared HttpClient.
        private val sharedClient: HttpClient by lazy {
            // The client is built on first use and then shared by all providers.
            HttpClient {
                install(SSE)
                install(HttpTimeout) {
                    // The request and socket limits are effectively disabled so that a long
                    // generation is never cut off, while a connect attempt still fails after 30
                    // seconds.
                    requestTimeoutMillis = Long.MAX_VALUE // lange SSE-Streams
                    connectTimeoutMillis = 30_000
                    socketTimeoutMillis = Long.MAX_VALUE
                }
            }
        }

        private val json = Json {
            // Unknown keys in the JSON are ignored.
            ignoreUnknownKeys = true
            prettyPrint = false
            encodeDefaults = true
        }
    }
}
