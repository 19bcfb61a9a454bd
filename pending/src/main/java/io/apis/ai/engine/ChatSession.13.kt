package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MediaReferences
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.ToolResultStore
import io.apis.ai.util.ImageUtil
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runs one conversation against the LLM and builds the protocol messages sent to it.
 * Saves are launched on [scope] and serialised by [saveMutex].
 */
class ChatSession(
    private val engine: ChatEngine,
    private val onConversationChanged: () -> Unit,   // invoked after each save
    private val scope: CoroutineScope,
    private val saveMutex: Mutex,
) {
    /**
     * Reads a chunk of a stored tool output by its handle. Returns the text and whether it is an
     * error; when more remains, the text ends with a hint on the offset to continue from.
     */
    internal fun handleToolResultRead(argsJson: String): Pair<String, Boolean> {
        val args = parseJsonObject(argsJson) ?: return "Error: invalid arguments" to true
        val handle = args["handle"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return "Error: handle is required" to true
        // Negative or unparsable offsets read from the start.
        val offset = (args["offset"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0).coerceAtLeast(0)
        // Missing or non-numeric limits default to 4000; the rest are clamped, so 50 becomes 200
        // and 10000 becomes 8000.
        val limit = (args["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 4000).coerceIn(200, 8000)
        val total = ToolResultStore.totalLength(id, handle)
            ?: return "Error: no stored tool output for handle '$handle'." to true
        val chunk = ToolResultStore.read(id, handle, offset, limit)
            ?: return "Error: could not read stored tool output for handle '$handle'." to true
        // End follows the chunk actually returned, which may be shorter than limit near the end of
        // the output.
        val end = offset + chunk.length
        // The continuation hint appears only while text remains. With offset 0, a 4000-char chunk
        // and total 10000, it reads "showing 0–4000 of 10000 chars" and points to offset=4000.
        val suffix = if (end < total) {
            "\n\n[showing $offset\u2013$end of $total chars \u2013 call again with offset=$end to continue]"
        } else {
            ""
        }
        return (chunk + suffix) to false
    }

    private fun parseJsonObject(argsJson: String): JsonObject? =
        try {
            Json.parseToJsonElement(argsJson).jsonObject
        } catch (_: Exception) {
            null
        }

    private fun saveConversation() {
        // Empty conversations are never saved.
        if (conversation.messages.isEmpty()) return
        // The mutex keeps saves in order; `onConversationChanged()` runs under it after each save.
        val snapshot = conversation
        scope.launch(Dispatchers.IO) {
            saveMutex.withLock {
                ConversationStore.save(snapshot)
                onConversationChanged()
            }
        }
    }

    /**
     * Parses a `SCREENSHOT_IMAGE:<a>:<b>:<c>` result into its three parts; returns null if the
     * content is not in that form.
     */
    private fun parseScreenshotResult(content: String): ScreenshotResult? {
        if (!content.startsWith("SCREENSHOT_IMAGE:")) return null
        // The limit of 4 keeps any further colons in the last part, so "SCREENSHOT_IMAGE:a:b:c:d"
        // gives "a", "b" and "c:d".
        val parts = content.split(":", limit = 4)
        if (parts.size != 4) return null
        return ScreenshotResult(parts[1], parts[2], parts[3])
    }

    /**
     * Text for the synthetic user turn that carries tool images: the tool name, followed by the
     * tool's summary with whitespace collapsed and cut to 200 characters, if it isn't blank.
     */
    private fun toolImageTurnLabel(toolName: String, summary: String?): String {
        val base = if (toolName.isBlank()) "[Image from tool]" else "[Image from tool '$toolName']"
        val sanitized = summary
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(200)
            ?.ifBlank { null }
        return if (sanitized == null) base else "$base $sanitized"
    }

    /**
     * Returns the [images] from a tool call normalized via [ImageUtil.encodeForVision] if the active
     * model supports image input; otherwise they are dropped.
     */
    private suspend fun prepareToolImages(
        toolName: String,
        images: List<ImageAttachment>,
    ): List<ImageAttachment> {
        if (images.isEmpty()) return emptyList()
        if (!engine.currentModelSupportsVision()) {
            log.info(
                "Tool '{}' lieferte {} Bild(er), aber Modell '{}' unterstützt keine Bild-Eingabe - nicht übergeben",
                toolName,
                images.size,
                chatProvider().model,
            )
            return emptyList()
        }
        // Decoding and re-encoding are blocking, so they run on the IO dispatcher.
        val prepared = kotlinx.coroutines.withContext(Dispatchers.IO) {
            images.map { normalizeToolImage(it) }
        }
        // Every 4 Base64 chars carry 3 bytes, so 4096 chars count as 3 KB. Padding is ignored,
        // which makes the figure a slight overestimate.
        val totalKb = prepared.sumOf { it.base64.length.toLong() * 3 / 4 } / 1024
        log.info(
            "Tool '{}': {} von {} Bild(ern) übernommen ({} KB gesamt)",
            toolName, prepared.size, images.size, totalKb,
        )
        return prepared
    }

    /**
     * Re-encodes a tool image for vision input. Images that can't be decoded or re-encoded are
     * returned unchanged.
     */
    private fun normalizeToolImage(image: ImageAttachment): ImageAttachment =
        try {
            val bytes = Base64.getDecoder().decode(image.base64)
            // ImageIO returns null rather than throwing when no reader recognises the bytes.
            val decoded: BufferedImage? = ImageIO.read(ByteArrayInputStream(bytes))
            if (decoded == null) {
                log.warn("Tool-Bild nicht dekodierbar ({}), wird unverändert übergeben", image.mimeType)
                image
            } else {
                val (mime, base64) = ImageUtil.encodeForVision(decoded)
                image.copy(mime, base64)
            }
        } catch (e: Exception) {
            log.warn("Tool-Bild konnte nicht normalisiert werden ({}): {}", image.mimeType, e.message)
            image
        }

    /**
     * Converts a stored user message into a protocol message. Documents are passed on only if
     * the active model supports them; otherwise their text is joined into the message content.
     */
    private fun userProtocolMessage(m: StoredMessage): ProtocolMessage.User =
        when {
            m.documents.isEmpty() -> ProtocolMessage.User(m.content, m.images)
            engine.currentModelSupportsDocuments() -> ProtocolMessage.User(m.content, m.images, m.documents)
            else -> {
                val docText = m.documents.joinToString("\n") { it.textBlock }
                // Blank parts are dropped so no empty paragraph is left at either end.
                val combined = listOf(m.content, docText)
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
                ProtocolMessage.User(combined, m.images)
            }
        }

    /**
     * Builds the protocol request list from an explicit message list. Within that list the most
     * recent uncompressed compression marker is the active one; if there is none, the most recent
     * compression marker is used instead.
     */
    private fun buildProtocolFrom(messages: List<StoredMessage>): List<ProtocolMessage> {
        val protocolMessages = mutableListOf<ProtocolMessage>()

        // A compressed marker becomes active only when every marker in the list is compressed.
        val activeCompressionId = messages.lastOrNull {
            it.kind == MessageKind.COMPRESSION && !it.compressed
        }?.id ?: messages.lastOrNull { it.kind == MessageKind.COMPRESSION }?.id

        for (m in messages) {
            // Skip messages folded into a compression and every compression marker but the active one.
            if (
                m.compressed && m.kind != MessageKind.COMPRESSION ||
                (m.kind == MessageKind.COMPRESSION && m.id != activeCompressionId)
            ) continue
            when (m.role) {
                MessageRole.USER -> protocolMessages += userProtocolMessage(m)
                // Objections reach the model as ordinary user turns.
                MessageRole.OBJECTION -> protocolMessages += userProtocolMessage(m)
                MessageRole.ASSISTANT -> {
                    val content = m.content
                    val calls = m.toolCalls.map {
                        ProtocolToolCall(it.id, it.name, it.argumentsJson, it.thoughtSignature)
                    }
                    val thinking = m.thinking
                    // The reasoning field is sent if the stored message had one or its thinking isn't blank.
                    val sendThinking = m.reasoningFieldPresent || !thinking.isNullOrBlank()
                    protocolMessages += ProtocolMessage.Assistant(
                        content,
                        calls,
                        thinking,
                        sendThinking,
                    )
                    for (call in m.toolCalls) {
                        // Calls that have no result yet get no tool message.
                        val result = call.result ?: continue
                        // Tool results are sent in their model-facing form.
                        protocolMessages += ProtocolMessage.Tool(
                            call.id,
                            call.name,
                            MediaReferences.modelFacingResult(result, call.reference),
                            call.isError,
                        )
                    }
                    // One synthetic user turn per tool call with images; see toolImageTurnLabel().
                    for (call in m.toolCalls) {
                        // These turns follow all tool messages of this assistant message, so the
                        // tool results stay next to their calls.
                        if (call.images.isNotEmpty()) {
                            protocolMessages += ProtocolMessage.User(
                                toolImageTurnLabel(call.name, call.result),
                                call.images,
                            )
                        }
                    }
                }
                MessageRole.TOOL -> {
                    // A missing call id is sent as an empty string, not skipped.
                    val toolCallId = m.toolCallId ?: ""
                    protocolMessages += ProtocolMessage.Tool(toolCallId, "", m.content, m.isError)
                }
                MessageRole.SYSTEM -> {
                    if (m.kind == MessageKind.COMPRESSION) {
                        // The heading is added only when absent, so it is never doubled.
                        val prefix = if (m.content.startsWith("Compressed conversation history so far:")) "" else "Compressed conversation history so far:\n"
                        protocolMessages += ProtocolMessage.System(prefix + m.content)
                    } else if (m.title != null) {
                        protocolMessages += ProtocolMessage.System(m.content)
                    }
                }
            }
        }
        return protocolMessages
    }

}
