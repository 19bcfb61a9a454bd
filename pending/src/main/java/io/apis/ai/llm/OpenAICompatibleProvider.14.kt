package io.apis.ai.llm

import io.apis.ai.model.MaxTokensField
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class OpenAICompatibleProvider : LLMProvider {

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
