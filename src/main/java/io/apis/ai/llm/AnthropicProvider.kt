/*
 * Talks to the Anthropic Messages API. It converts the app's protocol messages and tool
 * definitions into a request body, posts it over one shared SSE-capable HTTP client and turns the
 * named stream events back into ChatEvent callbacks. A top-level helper reads a model's
 * input-token limit from the models listing for detectContextWindow. Inside streamChat, content
 * blocks are tracked per stream index in BlockState objects: text and thinking deltas are
 * forwarded as they arrive, while tool-call arguments are buffered and emitted whole when their
 * block stops. buildAnthropicMessages merges consecutive same-role blocks and drops tool calls and
 * results that lack their counterpart.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

/**
 * Returns max_input_tokens from the first entry in the top-level data array whose id equals model
 * and that carries an integer value. It returns null when there is no data array or no such entry.
 * For example, with model "m" and entries id "x" and then id "m" with 200000, the result is
 * 200000.
 */
fun parseAnthropicModelsContext(body: String, model: String): Int? {
    val data = Json.parseToJsonElement(body).jsonObject["data"]?.jsonArray ?: return null
    for (entry in data) {
        val obj = entry.jsonObject
        val id = obj["id"]?.jsonPrimitive?.contentOrNull
        if (id != model) continue
        obj["max_input_tokens"]?.jsonPrimitive?.intOrNull?.let { return it }
    }
    return null
}

/**
 * Anthropic Messages API (Claude) mit nativem Tool Use.
 * Endpunkt: POST {baseUrl}/messages, SSE-Stream mit benannten Events.
 */
class AnthropicProvider(override val config: ProviderConfig) : LLMProvider {

    private val log = LoggerFactory.getLogger("Apis.AnthropicProvider")

    companion object {
        // Created on first use and shared by every AnthropicProvider instance in the process.
        // Request and socket timeouts are effectively unlimited, so a long stream is not cut off
        // while idle between events; only connecting is limited, to 30 seconds.
        private val sharedClient by lazy {
            HttpClient(CIO) {
                install(SSE)
                install(HttpTimeout) {
                    requestTimeoutMillis = Long.MAX_VALUE
                    connectTimeoutMillis = 30_000
                    socketTimeoutMillis = Long.MAX_VALUE
                }
            }
        }
    }
    private val client get() = sharedClient

    /** Unterstützte Claude-Modelle (nicht alle sind vision-fähig). */
    override suspend fun listModels(): List<String> =
        listOf("claude-sonnet-4-5", "claude-opus-4-5", "claude-3-5-haiku-latest", "claude-sonnet-4-5-20250929")
    /**
     * Checks each listed model on a copy of the config with that model name, leaving this
     * provider's own config unchanged.
     */
    override suspend fun modelsWithVision(): Set<String> =
        listModels().filter { modelSupportsVision(config.copy(model = it)) }.toSet()

    /**
     * Thinking is offered only for these exact model ids; any other name returns false.
     */
    override fun supportsThinking(): Boolean = when (config.model) {
        "claude-opus-4-5", "claude-sonnet-4-5-20250929", "claude-sonnet-4-5" -> true
        else -> false
    }

    /**
     * A blank model yields null without a request. Any failure of the request or of parsing is
     * logged at debug level and also yields null.
     */
    override suspend fun detectContextWindow(): Int? {
        if (config.model.isBlank()) return null
        return try {
            val resp = client.get("${config.baseUrl.trimEnd('/')}/models") {
                header("x-api-key", config.apiKey)
                header("anthropic-version", "2023-06-01")
            }
            parseAnthropicModelsContext(resp.bodyAsText(), config.model)
        } catch (e: Exception) {
            log.debug("Anthropic-Kontextgröße nicht ermittelbar: {}", e.message)
            null
        }
    }

    override suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ) {
        // Only the leading system messages returned by splitLeadingSystem become the top-level
        // system field, joined by newlines and trimmed. Later system messages are handled by
        // buildAnthropicMessages.
        val (leadingSystem, rest) = splitLeadingSystem(messages)
        val system = leadingSystem.joinToString("\n") {
            it.content
        }.trim()

        val body = buildJsonObject {
            put("model", config.model)
            put("max_tokens", params.maxTokens)
            put("stream", true)
            // With thinking on, temperature is omitted and the budget defaults to half of
            // maxTokens clamped to 1024..32000. For example, maxTokens 8000 gives 4000, 1000 gives
            // 1024 and 100000 gives 32000.
            if (params.thinking) {
                put("thinking", buildJsonObject {
                    put("type", "enabled")
                    put("budget_tokens", params.thinkingBudget
                        ?: (params.maxTokens * 0.5).toInt().coerceIn(1024, 32_000))
                })
            } else {
                put("temperature", params.temperature)
            }
            // The system and tools fields are sent only when non-empty.
            if (system.isNotBlank()) put("system", system)
            put("messages", buildAnthropicMessages(rest))
            if (tools.isNotEmpty()) {
                put("tools", buildJsonArray {
                    tools.forEach { t ->
                        add(buildJsonObject {
                            put("name", t.name)
                            put("description", t.description)
                            put("input_schema", t.inputSchema)
                        })
                    }
                })
            }
        }

        try {
            client.sse(
                request = {
                    url("${config.baseUrl.trimEnd('/')}/messages")
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("x-api-key", config.apiKey)
                    header("anthropic-version", "2023-06-01")
                    header("Accept", "application/json, text/event-stream")
                    setBody(body.toString())
                },
            ) {
                // Per-stream state keyed by the content block index from content_block_start;
                // later deltas and stops look up their block here.
                val blocks = mutableMapOf<Int, BlockState>()
                incoming.collect { event ->
                    val data = runCatching {
                        Json.parseToJsonElement(event.data ?: return@collect).jsonObject
                    }.getOrNull() ?: return@collect
                    when (event.event) {
                        "content_block_start" -> {
                            val index = data["index"]?.jsonPrimitive?.int ?: return@collect
                            val block = data["content_block"]?.jsonObject ?: return@collect
                            // A thinking block announces itself with ThinkingFieldPresent right
                            // away. Other non-tool types are stored under their own type name, or
                            // "text" when the type is missing.
                            blocks[index] = when (block["type"]?.jsonPrimitive?.content) {
                                "tool_use" -> BlockState(
                                    type = "tool_use",
                                    id = block["id"]?.jsonPrimitive?.content.orEmpty(),
                                    name = block["name"]?.jsonPrimitive?.content.orEmpty(),
                                )
                                "thinking" -> {
                                    onEvent(ChatEvent.ThinkingFieldPresent)
                                    BlockState(type = "thinking")
                                }
                                else -> BlockState(type = block["type"]?.jsonPrimitive?.content ?: "text")
                            }
                        }
                        "content_block_delta" -> {
                            val index = data["index"]?.jsonPrimitive?.int ?: return@collect
                            val delta = data["delta"]?.jsonObject ?: return@collect
                            // Deltas for an index that never had a start event are ignored. Text
                            // and thinking fragments are appended and forwarded at once, while
                            // tool input fragments are only buffered.
                            blocks[index]?.let { st ->
                                when (delta["type"]?.jsonPrimitive?.content) {
                                    "text_delta" -> delta["text"]?.jsonPrimitive?.content
                                        ?.let { txt -> st.text.append(txt); onEvent(ChatEvent.TextDelta(txt)) }
                                    "thinking_delta" -> delta["thinking"]?.jsonPrimitive?.content
                                        ?.let { txt -> st.text.append(txt); onEvent(ChatEvent.ThinkingChunk(txt)) }
                                    "input_json_delta" -> delta["partial_json"]?.jsonPrimitive?.content
                                        ?.let { txt -> st.args.append(txt) }
                                    // signature_delta ignorieren
                                }
                            }
                        }
                        "content_block_stop" -> {
                            val index = data["index"]?.jsonPrimitive?.int ?: return@collect
                            blocks[index]?.let { st ->
                                if (st.type == "tool_use") {
                                    onEvent(ChatEvent.ToolCallStarted(st.id, st.name))
                                    onEvent(ChatEvent.ToolCallArgsDelta(st.id, st.args.toString().ifBlank { "{}" }))
                                }
                            }
                        }
                        "error" -> {
                            val msg = data["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
                                ?: "Anthropic-Fehler im Stream."
                            // A stream error event aborts collection with status 0 and the
                            // server's message, or a fixed text when no message is given.
                            throw ApiHttpException(0, msg)
                        }
                        // message_start, message_delta, message_stop, ping: ignorieren
                    }
                }
            }
        } catch (e: SSEClientException) {
            // When a response exists, its HTTP status decides the error. With no response at all,
            // or a response whose status is not an error, an error with status 0 is thrown.
            e.response?.throwIfHttpError()
            throw ApiHttpException(0, "Verbindungsfehler beim Provider: ${e.message ?: "keine Antwort"}")
        }
    }

    /**
     * Baut das Messages-Array. Aufeinander folgende Blöcke derselben Rolle werden
     * zu einer Nachricht zusammengefasst, System-Nachrichten und Tool-Ergebnisse
     * werden zu Blöcken in user-Nachrichten, verwaiste tool_use- und
     * tool_result-Blöcke (ohne Gegenstück) entfallen.
     */
    internal fun buildAnthropicMessages(messages: List<ProtocolMessage>): JsonArray {
        // Ids of every tool call made by any assistant message; a tool result is kept only if its
        // id is in this set.
        val toolUseIds = messages.filterIsInstance<ProtocolMessage.Assistant>()
            .flatMap { it.toolCalls }.map { it.id }.toSet()
        val merged = mutableListOf<Pair<String, MutableList<JsonObject>>>()

        // Adds a block to the last entry if that entry has the same role, otherwise starts a new
        // entry, so consecutive entries always differ in role. User text, tool results and system
        // reminders all use the user role, so two tool results in a row become one user message
        // with two tool_result blocks.
        fun append(role: String, block: JsonObject) {
            val last = merged.lastOrNull()
            if (last != null && last.first == role) last.second += block
            else merged += role to mutableListOf(block)
        }
        val toolResultIds = messages.filterIsInstance<ProtocolMessage.Tool>()
            .map { it.toolCallId }.toSet()

        messages.forEach { msg ->
            when (msg) {
                is ProtocolMessage.User -> {
                    // A text block is added when the text is non-blank or when there are no images
                    // or documents. A user message therefore always contributes at least one
                    // block, even if its text is empty.
                    if (msg.content.isNotBlank() || (msg.images.isEmpty() && msg.documents.isEmpty()))
                        append("user", buildJsonObject {
                            put("type", "text")
                            put("text", msg.content)
                        })
                    // Attachments follow the text block, images first and then documents, each as
                    // a base64 source.
                    msg.images.forEach { img ->
                        append("user", buildJsonObject {
                            put("type", "image")
                            put("source", buildJsonObject {
                                put("type", "base64")
                                put("media_type", img.mimeType)
                                put("data", img.base64)
                            })
                        })
                    }
                    msg.documents.forEach { doc ->
                        append("user", buildJsonObject {
                            put("type", "document")
                            put("title", doc.name)
                            put("source", buildJsonObject {
                                put("type", "base64")
                                put("media_type", doc.mimeType)
                                put("data", doc.base64)
                            })
                        })
                    }
                }
                is ProtocolMessage.Assistant -> {
                    val blocks = buildList {
                        if (msg.content.isNotBlank()) add(buildJsonObject {
                            put("type", "text")
                            put("text", msg.content)
                        })
                        msg.toolCalls.forEach { call ->
                            if (call.id in toolResultIds) add(buildJsonObject { // verwaiste tool_use-Blöcke (ohne zugehöriges Ergebnis) entfallen.
                                put("type", "tool_use")
                                put("id", call.id)
                                put("name", call.name)
                                put("input", parseJsonElement(call.argumentsJson))
                            })
                        }
                    }
                    // An assistant message with blank text and no answered tool calls adds
                    // nothing, so the user blocks on either side of it can merge into one message.
                    if (blocks.isNotEmpty())
                        blocks.forEach { append("assistant", it) }
                }
                is ProtocolMessage.Tool -> {
                    if (msg.toolCallId in toolUseIds) // verwaiste tool_result-Blöcke (ohne zugehörigen tool_use) entfallen.
                        append("user", buildJsonObject {
                            put("type", "tool_result")
                            put("tool_use_id", msg.toolCallId)
                            if (msg.isError) put("is_error", true)
                            put("content", formatToolResultForModel(msg.name, msg.content, msg.isError))
                        })
                }
                is ProtocolMessage.System -> append("user", buildJsonObject {
                    put("type", "text")
                    put("text", wrapSystemReminder(msg.content))
                })
            }
        }

        return buildJsonArray {
            merged.forEach { (role, blocks) ->
                add(buildJsonObject {
                    put("role", role)
                    put("content", buildJsonArray { blocks.forEach { add(it) } })
                })
            }
        }
    }

    /**
     * Falls back to an empty JSON object when the string does not parse.
     */
    private fun parseJsonElement(s: String): JsonElement =
        try {
            Json.parseToJsonElement(s)
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }

    /**
     * Accumulator for one content block. id and name are filled only for tool_use, args collects
     * input_json_delta fragments, and text collects text or thinking fragments.
     */
    private class BlockState(
        val type: String,
        val id: String = "",
        val name: String = "",
        val text: StringBuilder = StringBuilder(),
        val args: StringBuilder = StringBuilder(),
    )
}
