package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.MediaReferences
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.newMessageId
import kotlin.math.max

class ChatSession {

    private var estimatedTokens: Long = 0L
    private var lastKnownUsage: Long = 0L

    private fun withoutTools(messages: List<ProtocolMessage>): List<ProtocolMessage> =
        messages.mapNotNull { m ->
            when (m) {
                is ProtocolMessage.System -> {
                    // A system prompt that mentions set_chat_title is dropped entirely rather than
                    // trimmed.
                    if (m.content.contains("set_chat_title")) null
                    else m.copy(content = stripToolInstructions(m.content))
                }
                is ProtocolMessage.User -> m
                is ProtocolMessage.Assistant -> {
                    // Every tool message is dropped, so assistant turns lose their tool calls too,
                    // and a turn with blank text is removed.
                    if (m.content.isNotBlank()) {
                        m.copy(toolCalls = emptyList())
                    } else null
                }
                is ProtocolMessage.Tool -> null
            }
        }

    private fun stripToolInstructions(prompt: String): String {
        val idx = prompt.indexOf("**TASK MANAGEMENT:**")
        // Only text after the start is cut; a marker at index 0 or an absent marker leaves the
        // prompt unchanged.
        return if (idx > 0) prompt.substring(0, idx).trim() else prompt
    }

    // ----- Send / stream ----------------------------------------------------

    /**
     * The reference number for a new media tool call is the count of references
     * already stored in the conversation plus the tool calls in the live message
     * that already carry a reference, plus one.
     */
    private fun nextReferenceIndex(): Int {
        val savedPlusPending = MediaReferences.count(conversation.messages) +
                (liveMessage?.toolCalls?.count { it.reference != null } ?: 0)
        return savedPlusPending + 1
    }

    internal fun handleStreamEvent(event: ChatEvent) {
        // Events arriving with no live message are ignored.
        val live = liveMessage ?: return
        when (event) {
            is ChatEvent.TextDelta -> live.content += event.text
            is ChatEvent.ThinkingChunk -> {
                live.thinking += event.text
                live.reasoningFieldPresent = true
            }
            ChatEvent.ThinkingFieldPresent -> live.reasoningFieldPresent = true
            is ChatEvent.ToolCallStarted -> {
                // A repeated start event for the same id is ignored.
                if (live.toolCalls.none { it.id == event.id }) {
                    live.toolCalls.add(LiveToolCallState(event.id, event.name))
                }
            }
            is ChatEvent.ToolCallArgsDelta -> {
                // Argument chunks may arrive before their start event, so a placeholder with an
                // empty name collects them until the finish event supplies the name.
                val tc = live.toolCalls.find { it.id == event.id } ?: LiveToolCallState(event.id, "").also {
                    live.toolCalls.add(it)
                }
                tc.argumentsJson += event.argsJson
            }
            is ChatEvent.ToolCallFinished -> {
                live.toolCalls.find { it.id == event.id }?.let { tc ->
                    tc.name = event.name
                    // Finished arguments are used only when no chunks were streamed, so streamed
                    // text is never appended twice.
                    if (tc.argumentsJson.isBlank()) tc.argumentsJson = event.argsJson
                }
            }
            is ChatEvent.ToolCallThoughtSignature -> {
                val tc = live.toolCalls.find { it.id == event.id }
                if (tc != null) {
                    tc.thoughtSignature = event.signature
                } else {
                    // Handle standalone signature event
                    live.toolCalls.add(LiveToolCallState(event.id, "").apply {
                        thoughtSignature = event.signature
                    })
                }
            }
            is ChatEvent.ToolResult -> {
                // A result whose id has no matching call is ignored.
                val tc = live.toolCalls.find { it.id == event.id } ?: return
                
                // Parse the content for special markers
                if (event.content.startsWith("CHART_IMAGE:")) {
                    // The limit of 3 keeps any further colons inside the image data, so
                    // "CHART_IMAGE:summary:data" yields the summary as the result and the rest as
                    // the image; fewer than three parts keeps the raw content.
                    val parts = event.content.split(":", limit = 3)
                    if (parts.size == 3) {
                        tc.chartPngBase64 = parts[2]
                        tc.result = parts[1] 
                        tc.isError = false
                        // The reference is counted before it is assigned, so this call is not yet
                        // included: with 2 stored references and 1 pending, it gets 4.
                        tc.reference = nextReferenceIndex()
                    } else {
                        tc.result = event.content
                        tc.isError = event.isError
                    }
                } else if (event.content.startsWith("SCREENSHOT_IMAGE:")) {
                    val screenshot = parseScreenshotResult(event.content)
                    if (screenshot != null) {
                        tc.images = listOf(
                            ImageAttachment(
                                screenshot.mimeType,
                                screenshot.base64,
                                "Screenshot",
                            )
                        )
                        tc.result = screenshot.summary
                        tc.isError = false
                        tc.reference = nextReferenceIndex()
                    } else {
                        tc.result = event.content
                        tc.isError = event.isError
                    }
                } else {
                    // Generic success or error
                    tc.result = event.content
                    tc.isError = event.isError
                    if (event.images.isNotEmpty()) {
                        tc.images = event.images
                        tc.reference = nextReferenceIndex()
                    }
                }
            }
            is ChatEvent.Usage -> {
                // Reported usage only ever rises, and the estimate is raised to at least the last
                // reported input count.
                lastKnownUsage = max(lastKnownUsage, event.inputTokens)
                estimatedTokens = max(estimatedTokens, lastKnownUsage)
                updateContextPercentage()
            }
            is ChatEvent.Error -> setError(event.message)
            is ChatEvent.LlamaPhaseChanged -> {
                live.llamaPhase = event.phase
                // Progress only applies while the prompt is processed, so any other phase clears
                // it.
                if (event.phase != LlamaPhase.PROCESSING_PROMPT) {
                    live.llamaPhaseProgress = null
                }
            }
            is ChatEvent.LlamaPromptProgress -> {
                live.llamaPhaseProgress = event.percent
            }
            else -> {}
        }
    }

    private fun finalizeAssistant() {
        val live = liveMessage ?: return

        // set_chat_title calls are never stored with the message.
        val finished = live.toolCalls
            .filter { it.name != "set_chat_title" }
            .map {
                StoredToolCall(
                    it.id,
                    it.name,
                    it.argumentsJson,
                    it.result,
                    it.isError,
                    it.thoughtSignature,
                    it.images,
                    it.chartPngBase64,
                    it.reference,
                )
            }

        val assistant = StoredMessage(
            id = newMessageId("msg"),
            role = MessageRole.ASSISTANT,
            content = live.content,
            thinking = live.thinking.ifBlank { null },
            reasoningFieldPresent = live.reasoningFieldPresent,
            toolCalls = finished,
        )

        val currentConv = conversation
        // A title is derived only while the default title is set; "## Hello, world!" becomes
        // "Hello, world", capped at 32 characters, and a blank result keeps the default.
        val newTitle = if (currentConv.title == "Neue Konversation") {
            // Extract a short title from the first line of the response.
            live.content.trim()
                .lineSequence()
                .firstOrNull()
                ?.replace(Regex("[#*_`>\\-~|\"]+"), "")
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.removeSuffix(":")
                ?.removeSuffix(".")
                ?.removeSuffix("?")
                ?.removeSuffix("!")
                ?.take(32)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "Neue Konversation"
        } else {
            currentConv.title
        }

        conversation = currentConv.copy(
            title = newTitle,
            messages = currentConv.messages + assistant,
            updatedAtMillis = System.currentTimeMillis(),
        )
        // Keep the live message while it has thinking to show and mark that
        // thinking as auto-collapsed; with no thinking, drop it right away.
        if (live.thinking.isNotBlank()) {
            live.thinkingAutoCollapsed = true
        } else {
            liveMessage = null
        }
        saveConversation()
    }
}
