package io.apis.ai.ui.components

import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extracts displayable artifacts from agent messages.
 */
object ArtifactExtractor {

    /**
     * Extract all artifacts from an entire conversation, filtering out code
     * artifacts that merely repeat content the agent already wrote into a tool
     * call's `arguments` (see [writtenSources]). Image artifacts are never
     * filtered.
     */
    fun extractFromConversation(messages: List<StoredMessage>): List<ChatArtifact> {
        // Sources are gathered once across all messages, so a code block can be dropped because of
        // a tool call in any message, earlier or later.
        val toolInputs = writtenSources(messages)
        return withoutToolCallRepeats(
            messages.flatMap { extractFromMessage(it) },
            toolInputs,
        )
    }

    /**
     * Every string the agent wrote into a tool call's `arguments`, all
     * whitespace-squashed so notation differences (indent style, line endings)
     * don't hide a match. Arguments that aren't valid JSON are skipped, and
     * strings shorter than [MIN_SOURCE_LENGTH] are dropped so a line like `"]"`
     * can't blank out some real snippet by coincidence.
     */
    fun writtenSources(messages: List<StoredMessage>): List<String> =
        messages
            .asSequence()
            .flatMap { it.toolCalls.asSequence() }
            .mapNotNull { call ->
                runCatching { Json.parseToJsonElement(call.argumentsJson) }.getOrNull()
            }
            .flatMap { args -> jsonStrings(args).asSequence() }
            .map { it.squash() }
            .filter { it.length >= MIN_SOURCE_LENGTH }
            .toList()

    /**
     * Drop code artifacts whose whitespace-squashed content appears inside one of
     * the squashed [writtenSource] strings.
     *
     * Only code artifacts are dropped; every other artifact is always kept.
     */
    fun withoutToolCallRepeats(
        artifacts: List<ChatArtifact>,
        writtenSource: List<String>,
    ): List<ChatArtifact> =
        artifacts.filterNot { artifact ->
            artifact is ChatArtifact.Code && repeatsWrittenSource(artifact.content, writtenSource)
        }

    fun extractFromMessage(message: StoredMessage): List<ChatArtifact> {
        // Only assistant messages produce artifacts; any other role yields an empty list.
        if (message.role != MessageRole.ASSISTANT) return emptyList()

        val artifacts = mutableListOf<ChatArtifact>()

        // Extract image artifacts from message-level imagePngBase64
        if (!message.imagePngBase64.isNullOrBlank()) {
            // Ids derive from the message id and the tool call id, so a message-level image and
            // per-call images never collide.
            artifacts.add(
                ChatArtifact.Image(
                    id = "img-${message.id}",
                    label = "Chart",
                    pngBase64 = message.imagePngBase64,
                ),
            )
        }

        // Extract image artifacts from tool call chart data
        for (toolCall in message.toolCalls) {
            if (!toolCall.chartPngBase64.isNullOrBlank()) {
                artifacts.add(
                    ChatArtifact.Image(
                        id = "img-${message.id}-${toolCall.id}",
                        label = "Chart",
                        pngBase64 = toolCall.chartPngBase64,
                    ),
                )
            }
        }

        // Extract code block artifacts from text content only if no tool calls
        // happened.
        if (message.toolCalls.isEmpty()) {
            artifacts.addAll(extractCodeBlocks(message.content, message.id))
        }

        return artifacts
    }

    fun extractCodeBlocks(content: String, messageId: String): List<ChatArtifact> {
        val artifacts = mutableListOf<ChatArtifact>()

        // Matches a bare ``` opener too, not only a labelled ```python one.
        val codeFence = Regex("```[^\\S\\n]*(\\S*)?\\n(.*?)\\n```", RegexOption.DOT_MATCHES_ALL)

        // The match index counts every fence, SVG included, giving ids like "code-m1-0",
        // "code-m1-1" that stay stable while the content is unchanged. Matching is lazy, so fences
        // pair up in order, and an opener with no closing fence produces nothing.
        for ((index, match) in codeFence.findAll(content).withIndex()) {
            val language = match.groupValues[1].ifBlank { null }
            // The regex already consumed one newline before the closer; this strips any further
            // trailing blank lines.
            val code = match.groupValues[2].trimEnd('\n')

            val artifactId = "code-$messageId-$index"
            val normalized = SyntaxHighlighter.resolveLanguage(language)
            // SVG fences become Svg artifacts, which withoutToolCallRepeats never drops because it
            // only removes Code.
            if (normalized == "svg") {
                artifacts.add(
                    ChatArtifact.Svg(
                        id = artifactId,
                        label = "SVG",
                        content = code,
                    ),
                )
            } else {
                // The label is the raw fence tag, such as "python", or "Code" when the fence has
                // none.
                artifacts.add(
                    ChatArtifact.Code(
                        id = artifactId,
                        label = language?.trim()?.ifBlank { "Code" } ?: "Code",
                        language = language,
                        content = code,
                    ),
                )
            }
        }

        return artifacts
    }

    /** Every string anywhere inside [element]: array items and object values recurse, non-string primitives yield nothing. */
    private fun jsonStrings(element: JsonElement): List<String> =
        when (element) {
            is JsonPrimitive -> if (element.isString) listOf(element.content) else emptyList()
            is JsonArray -> element.flatMap(::jsonStrings)
            is JsonObject -> element.values.flatMap(::jsonStrings)
            else -> emptyList()
        }

    /** True when [code]'s content survives, whitespace-squashed, inside one of the squashed [writtenSource]. */
    private fun repeatsWrittenSource(code: String, writtenSource: List<String>): Boolean {
        // Example: "def f():\n    return 1" squashes to "deff():return1".
        val stripped = code.squash()
        // Short snippets never count as repeats: "x = 1" squashes to 3 characters, below 30, so it
        // is kept even if it appears in a tool call.
        if (stripped.length < MIN_SOURCE_LENGTH) return false
        return writtenSource.any { it.contains(stripped) }
    }

    /**
     * Removes every whitespace character, including inside string literals, so "a b" and "ab"
     * compare equal.
     */
    private fun String.squash(): String = filterNot { it.isWhitespace() }

    /** Short enough to appear inside anything; long enough that "]" or "ok" can't match by accident. */
    private const val MIN_SOURCE_LENGTH = 30
}
