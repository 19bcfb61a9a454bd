package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.MaxTokensField
import io.apis.ai.model.ProviderConfig
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import org.slf4j.LoggerFactory

/**
 * Provider for OpenAI-compatible chat endpoints, including a local or an already running
 * Llama server.
 */
class OpenAICompatibleProvider(
    override val config: ProviderConfig,
) : LLMProvider {
    private val log = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    /** Token field that last worked, per model. */
    private val tokenFieldCache = ConcurrentHashMap<String, MaxTokensField>()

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
        val isLlama = isLlamaProvider()
        // Llama requests go to the loopback form of the configured URL; other providers only lose
        // trailing slashes, so appending "/chat/completions" never yields a double slash.
        val requestBase = if (isLlama) loopbackBase(config.baseUrl) else config.baseUrl.trimEnd('/')
        var llamaPhase: LlamaPhase? = null
        var llamaPhaseSince = System.currentTimeMillis()
        var externalModel: String? = null

        // Reports a change of the Llama server phase (only for Llama providers).
        suspend fun emitLlamaPhase(phase: LlamaPhase?) {
            // Emits only on an actual change, so the timestamp marks when the current phase began
            // rather than when it was last repeated.
            if (!isLlama || phase == llamaPhase) return
            llamaPhase = phase
            llamaPhaseSince = System.currentTimeMillis()
            onEvent(ChatEvent.LlamaStatus(phase, llamaPhaseSince))
        }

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
        if (llamaPhase == null) {
            emitLlamaPhase(LlamaPhase.PREPARING)
        }
        // Use the model served by an external Llama server, otherwise resolve it.
        val resolvedModel: String = externalModel ?: resolveModel()
        val fallback = tokenFieldFallback()
        var tokenField = resolveTokenField(resolvedModel, fallback)
        var attempt = 0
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
                    contentType(ContentType.Application.Json)
                    config.apiKey?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    setBody(requestBody)
                }) {
                    val txCallIdByIndex = LinkedHashMap<Int, String>()
                    var txContentChars = 0; var txReasoningChars = 0
                    val txToolCalls = ArrayList<String>(); var txFinishReason: String? = null
                    emitLlamaPhase(LlamaPhase.PROCESSING_PROMPT)
                    coroutineScope {
                    incoming.collect { event ->
                        val data = event.data ?: return@collect
                        if (isStreamDone(data)) return@collect
                        // Chunks that do not parse as StreamChunk are skipped silently instead of
                        // ending the stream.
                        val chunk = try {
                            networkJson.decodeFromString<StreamChunk>(data)
                        } catch (e: Exception) {
                            return@collect
                        }
                        chunk.usage?.let { usage ->
                            onEvent(ChatEvent.Usage(usage.promptTokens ?: 0, usage.completionTokens ?: 0))
                        }
                        chunk.timings?.promptProcessedTokens()?.let {
                        onEvent(ChatEvent.PerfTimings(promptProcessedTokens = it))
                        }
                        chunk.choices.forEach loop@{ choice ->
                            choice.finishReason?.takeIf { it.isNotEmpty() }?.let { txFinishReason = it }
                            val delta = choice.delta ?: return@loop
                            delta.reasoningContent?.takeIf { it.isNotEmpty() }?.let { rc ->
                                txReasoningChars += rc.length
                                onEvent(ChatEvent.ReasoningDelta(rc))
                            }
                            delta.content?.takeIf { it.isNotEmpty() }?.let {
                                txContentChars += it.length
                                onEvent(ChatEvent.Delta(it))
                            }
                            delta.toolCalls?.forEach tc@{ fragment ->
                                val index = fragment.index
                                val id = fragment.id
                                if (id != null && index != null) txCallIdByIndex[index] = id
                                // Later fragments often carry only the index; they reuse the id
                                // first seen for that index. Fragments with neither an id nor a
                                // known index are skipped.
                                val resolvedId = id ?: index?.let { txCallIdByIndex[it] } ?: return@tc
                                fragment.function?.name?.let { txToolCalls.add(it) }
                                onEvent(
                                    ChatEvent.ToolCallDelta(
                                        index = index,
                                        id = resolvedId,
                                        nameDelta = fragment.function?.name,
                                        argumentsDelta = fragment.function?.arguments,
                                    )
                                )
                            }
                        }
                    }
                    } // coroutineScope — waits for its children before the final summary
                    log.info("Stream-Ende: model={} contentChars={} reasoningChars={} toolCalls={} finishReason={}", resolvedModel, txContentChars, txReasoningChars, txToolCalls, txFinishReason)
                    emitLlamaPhase(null)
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
                throwIfRateLimited(response)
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
                        throwIfHttpError(response)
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

    companion object {
        /**
         * Keys (provider id|model) whose chat template only accepts the system message at
         * the start, so the fix-up is applied right away without another round trip.
         */
        private val systemFirstOnlyModels = ConcurrentHashMap.newKeySet<String>()
    }
}
