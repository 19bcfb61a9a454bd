/*
 * Turns provider-neutral chat messages and tool definitions into Gemini generateContent requests,
 * streams the reply over server-sent events, and looks up the model list and context size.
 * streamChat first cleans up the tool sequence and splits off the leading system messages, which
 * become systemInstruction. It converts the rest with buildGeminiContents and adds tool
 * declarations and a generation config. Each SSE data payload is parsed into ChatEvents and handed
 * to onEvent in arrival order. Every request sends the API key in the x-goog-api-key header. All
 * instances share one lazily built CIO client.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ProviderConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.LoggerFactory

/**
 * Adapter für die Google Gemini API (generateContent).
 *  - `systemInstruction`, Rollen `user`/`model`
 *  - Tools als `functionDeclarations`, Aufrufe als `functionCall`-Parts,
 *    Ergebnisse als `functionResponse`-Parts (eine eigene Rolle gibt es nicht)
 *  - Die dem Aufruf beiliegende `thoughtSignature` (Thinking-Modelle) wird
 *    verlustfrei mitgeführt und an genau diesem Part zurückgereicht.
 */
class GeminiProvider(override val config: ProviderConfig) : LLMProvider {

    internal val log = LoggerFactory.getLogger("Apis.GeminiProvider")

    /**
     * Each access returns the companion's single shared client, so no instance creates or closes
     * its own. The client is built on the first access from any instance.
     */
    private val client: HttpClient get() = sharedClient

    /** Modell-ID ohne optionales `models/`-Präfix */
    private fun normalizeModel(model: String): String =
        model.removePrefix("models/")

    private fun apiUrl(path: String): String {
        val base = config.baseUrl.trimEnd('/').removeSuffix("/v1beta")
        return base + "/v1beta" + path
    }

    /**
     * Network, HTTP and parse failures are all caught and only logged at debug level. The result
     * is then an empty list, so callers cannot tell an error apart from a missing model list.
     */
    override suspend fun listModels(): List<String> = try {
        val resp = client.get(apiUrl("/models")) {
            header("x-goog-api-key", config.apiKey)
        }
        parseGeminiModels(resp.bodyAsText())
    } catch (e: Exception) {
        log.debug("Gemini-Modellliste nicht abrufbar: {}", e.message)
        emptyList()
    }

    /**
     * Thinking support is read from the config flag alone and does not depend on which model is
     * set.
     */
    override fun supportsThinking(): Boolean = config.thinkingEnabled

    /**
     * Die geholten Modelle, die laut `modelSupportsVision` Bilder verarbeiten.
     */
    override suspend fun modelsWithVision(): Set<String> =
        listModels().filter { modelSupportsVision(config.copy(model = it)) }.toSet()

    /**
     * A blank model returns null without sending a request. Otherwise the model ID loses any
     * models/ prefix, because the path adds /models/ itself. Any failure also yields null.
     */
    override suspend fun detectContextWindow(): Int? {
        if (config.model.isBlank()) return null
        return try {
            val resp = client.get(
                apiUrl("/models/" + normalizeModel(config.model))
            ) { header("x-goog-api-key", config.apiKey) }
            parseGeminiModelContext(resp.bodyAsText())
        } catch (e: Exception) {
            log.debug("Gemini-Kontextgröße nicht ermittelbar: {}", e.message)
            null
        }
    }

    /**
     * onEvent runs inside the SSE block while the stream is still being read, so a slow handler
     * delays reading the connection. An exception from the handler ends the stream.
     */
    override suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit
    ) {
        // Vor der Übersetzung aufräumen: verwaiste oder hängende Tool-Nachrichten entfernen.
        val (safeMessages, dropped) = sanitizeToolSequence(messages)
        // Only the count of removed messages is logged; the request goes ahead with the cleaned
        // list.
        if (dropped > 0) log.warn("Gemini-Provider: {} verwaiste/hängende Tool-Nachricht(en) entfernt", dropped)

        // Only the system messages that come before the conversation go into systemInstruction.
        // System messages later in the list stay in conversation and become user text in
        // buildGeminiContents.
        val (leadingSystem, conversation) = splitLeadingSystem(safeMessages)
        val modelId = normalizeModel(config.model)

        val body = buildJsonObject {
            put("contents", buildGeminiContents(conversation))
            // The leading system texts are joined with newlines and trimmed. If the result is
            // blank, the systemInstruction key is left out entirely.
            if (leadingSystem.isNotEmpty()) {
                val s = leadingSystem
                    .joinToString("\n") { it.content }
                    .trim()
                if (s.isNotBlank()) {
                    put("systemInstruction", buildJsonObject {
                        putJsonArray("parts") { add(buildJsonObject { put("text", s) }) }
                    })
                }
            }
            // All tools go into one tools entry as a single functionDeclarations list. With no
            // tools, the tools key is not sent at all.
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    add(buildJsonObject {
                        putJsonArray("functionDeclarations") {
                            tools.forEach { add(it.toGeminiTool()) }
                        }
                    })
                }
            }
            put("generationConfig", buildJsonObject {
                // With thinking on, temperature is omitted, and the thinking budget falls back to
                // maxTokens when no budget is given. For example, a null budget with maxTokens
                // 8192 sends thinkingBudget 8192. maxOutputTokens is sent in both branches.
                if (params.thinking) {
                    put("thinkingConfig", buildJsonObject {
                        put("thinkingBudget", params.thinkingBudget ?: params.maxTokens)
                    })
                } else {
                    put("temperature", params.temperature)
                }
                put("maxOutputTokens", params.maxTokens)
            })
        }

        log.info("Gemini Stream-Start: model={} maxTokens={} tools={} contents={} thinking={}",
            modelId, params.maxTokens, tools.size, conversation.size, params.thinking)

        try {
            // The alt=sse query makes the stream endpoint answer in SSE frames. Frames without
            // data are skipped, and one data payload may produce several events, which are passed
            // on in order.
            client.sse(
                request = {
                    url(apiUrl(
                        "/models/" + modelId + ":streamGenerateContent"
                    ) + "?alt=sse")
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("x-goog-api-key", config.apiKey)
                    header("Accept", "text/event-stream")
                    setBody(body.toString())
                },
                block = {
                    incoming.collect { event ->
                        val data = event.data ?: return@collect
                        parseGeminiStreamEvents(data).forEach { onEvent(it) }
                    }
                    log.debug("Gemini Stream-Ende: model={}", modelId)
                }
            )
        } catch (e: SSEClientException) {
            // With an HTTP response at hand, it is checked through `throwIfHttpError`. If that
            // does not throw, the failure surfaces as `ApiHttpException` with status 0.
            e.response?.throwIfHttpError()
            throw ApiHttpException(0, "Verbindungsfehler beim Provider: ${e.message ?: "keine Antwort"}")
        }
    }

    /**
     * Wandelt fachliche Nachrichten in Gemini-`contents`: Rollen `model`/`user`,
     * ein `functionCall`-/`functionResponse`-Part pro Tool-Nachricht.
     *
     * Aufeinanderfolgende Parts derselben Rolle (etwa parallele Aufrufe in
     * einem Turn) werden in einem Content gebündelt.
     */
    internal fun buildGeminiContents(messages: List<ProtocolMessage>): JsonArray {
        // The IDs of all tool calls across every assistant message. They are checked against the
        // Tool messages to decide which calls and results get sent.
        val allCallIds = messages
            .filterIsInstance<ProtocolMessage.Assistant>()
            .flatMap { it.toolCalls.map { tc -> tc.id } }
            .toSet()
        // Nur Aufrufe mit zugehöriger Tool-Antwort werden übertragen; verwaiste
        // functionCall- bzw. functionResponse-Parts fallen weg.
        val answeredIds = allCallIds.filter { id ->
            messages.any { it is ProtocolMessage.Tool && it.toolCallId == id }
        }.toSet()
        val toolResultsById = messages
            .filterIsInstance<ProtocolMessage.Tool>()
            .associateBy { it.toolCallId }

        // Nachrichten nach Rolle zu contents gruppieren.
        val merged = mutableListOf<Pair<String, MutableList<JsonObject>>>()
        // A part joins the last content when that content has the same role; otherwise it starts a
        // new content. For example, assistant text followed by two calls gives one model content
        // with three parts. Likewise, a tool result followed by user text ends up in one user
        // content.
        fun appendPart(role: String, part: JsonObject) {
            val last = merged.lastOrNull()
            if (last != null && last.first == role) {
                last.second += part
            } else {
                merged += role to mutableListOf(part)
            }
        }

        // Message order is kept exactly, so the order of the parts follows the order of the
        // messages.
        messages.forEach { m ->
            when (m) {
                // System-Nachrichten mitten im Verlauf als user-Text.
                is ProtocolMessage.System ->
                    appendPart("user", buildJsonObject { put("text", wrapSystemReminder(m.content)) })
                is ProtocolMessage.User -> {
                    // A text part is added when there is text, or when there are no attachments. A
                    // user message with blank text and no attachments therefore still yields a
                    // text part and keeps its turn. Image parts come before document parts.
                    if (m.content.isNotBlank() || (m.images.isEmpty() && m.documents.isEmpty())) {
                        appendPart("user", buildJsonObject { put("text", m.content) })
                    }
                    m.images.forEach { img ->
                        appendPart("user", buildJsonObject {
                            put("inlineData", buildJsonObject {
                                put("mimeType", img.mimeType)
                                put("data", img.base64)
                            })
                        })
                    }
                    // Dokumente wie Bilder als inlineData.
                    m.documents.forEach { doc ->
                        appendPart("user", buildJsonObject {
                            put("inlineData", buildJsonObject {
                                put("mimeType", doc.mimeType)
                                put("data", doc.base64)
                            })
                        })
                    }
                }
                is ProtocolMessage.Assistant -> {
                    // Blank assistant text adds no part, so a turn with only calls contains
                    // nothing but functionCall parts.
                    if (m.content.isNotBlank()) {
                        appendPart("model", buildJsonObject { put("text", m.content) })
                    }
                    m.toolCalls.forEach { tc ->
                        if (tc.id !in answeredIds) return@forEach
                        // Only the tool name and the parsed arguments are sent; the call ID is
                        // not.
                        appendPart("model", buildJsonObject {
                            put("functionCall", buildJsonObject {
                                put("name", tc.name)
                                // Arguments that are not valid JSON are sent as JSON null instead
                                // of failing the request.
                                put("args", parseJson(tc.argumentsJson))
                            })
                            // Signatur von Thinking-Modellen unverändert am Part zurückgeben.
                            tc.thoughtSignature?.let {
                                if (it.isNotBlank()) put("thoughtSignature", it)
                            }
                        })
                    }
                }
                is ProtocolMessage.Tool -> if (m.toolCallId in answeredIds) appendPart("user", buildJsonObject {
                    // The response carries only the tool name. The toolCallId is used only to
                    // decide whether the result is sent at all.
                    put("functionResponse", buildJsonObject {
                        put("name", m.name)
                        val content = formatToolResultForModel(m.name, m.content, m.isError)
                        // Das Fehler-Flag reist als eigener `error`-Schlüssel mit,
                        // der Text steht unter `result`.
                        put("response", if (m.isError) buildJsonObject {
                            put("error", true)
                            put("result", content)
                        } else buildJsonObject { put("result", content) })
                    })
                })
            }
        }

        // Each merged group becomes one content object with its role and its parts in insertion
        // order.
        return buildJsonArray {
            merged.forEach { (role, parts) ->
                add(buildJsonObject {
                    put("role", role)
                    putJsonArray("parts") { parts.forEach { add(it) } }
                })
            }
        }
    }

    /** Tool-Definition als Gemini-`FunctionDeclaration`; das Schema wird bereinigt. */
    private fun ToolDefinition.toGeminiTool(): JsonObject = buildJsonObject {
        put("name", name)
        put("description", description)
        put("parameters", sanitizeGeminiSchema(inputSchema))
    }

    /**
     * Any parse failure returns JsonNull instead of throwing.
     */
    private fun parseJson(s: String): JsonElement = try {
        Json.parseToJsonElement(s)
    } catch (e: Exception) {
        JsonNull
    }

    companion object {
        /**
         * The request and socket timeouts are set to Long.MAX_VALUE so that long streams are never
         * cut off by the client. Only connecting is limited, to 30 seconds.
         */
        private val sharedClient: HttpClient by lazy {
            HttpClient(CIO) {
                install(SSE)
                install(HttpTimeout) {
                    requestTimeoutMillis = Long.MAX_VALUE
                    connectTimeoutMillis = 30000L
                    socketTimeoutMillis = Long.MAX_VALUE
                }
            }
        }
    }
}
