package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.ChatEvent

/**
 * Runs chat turns against an [LLMProvider] with streaming, a tool loop and
 * auto-compression. It is deliberately free of UI: every happening is reported
 * through the `onEvent` callback, and the caller persists the resulting
 * messages.
 */
class ChatEngine(
    private val activeConfig: () -> EndpointConfig?,
    private val providerOverride: LLMProvider? = null,
    private val hooks: EngineHooks = EngineHooks.NoOp,
    private val sessionId: String? = null,
    /** Folder the current chat lives in. */
    private val currentFolderId: suspend () -> String? = { null },
    private val folders: io.apis.ai.data.db.FolderDao? = null,
    private val memories: MemoryStore? = null,
    /** Short RAG context relevant to the current turn (empty = nothing). */
    private val currentRagContext: suspend () -> String = { "" },
    /**
     * Lazy Tool Loading (settings `lazyToolLoading`): when on, tools are sent
     * as a name-only index and their parameter definitions are only included
     * once the model loads them via the `use_tools` meta-tool.
     */
    private val lazyToolLoading: () -> Boolean = { false },
) {

    // Each call reads activeConfig again, so a changed endpoint or key takes effect on the next
    // request. An override skips the config and key checks entirely.
    fun provider(): LLMProvider =
        providerOverride ?: run {
            val config = activeConfig()
                ?: throw NoModelException("No model configured.")
            // The key is checked before the endpoint is built, so a keyless config never reaches
            // the provider factory.
            if (!config.hasKey()) throw NoModelException(
                "No API key for this endpoint. Please add one in Settings.",
            )
            val ep = config.toEndpoint()
            io.apis.ai.llm.ProviderFactory.forEndpoint(
                ProviderKeys.forApiStyle(ep), ep,
            )
        }

    /**
     * One streaming pass. `onEvent` receives content deltas directly and tool
     * calls only once their arguments are complete. At the end, the provider's
     * tool calls are returned, so the caller/loop can act on them.
     */
    suspend fun streamOnce(
        history: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ): StreamResult {
        val content = StringBuilder()
        val reasoning = StringBuilder()
        var reasoningFieldPresent = false
        val calls = LinkedHashMap<String, MutableCall>()
        val finished = HashSet<String>()
        var usageIn = 0L
        var usageOut = 0L
        var finishReason: String? = null

        provider().streamChat(history, tools, params) { delta ->
            when (delta) {
                is StreamDelta.Content -> {
                    content.append(delta.text)
                    onEvent(ChatEvent.ContentDelta(delta.text))
                }
                is StreamDelta.Reasoning -> {
                    reasoning.append(delta.text)
                    onEvent(ChatEvent.ReasoningDelta(delta.text))
                }
                is StreamDelta.ReasoningBoundary -> {
                    // This marks that the provider sent a reasoning field at all, even when no
                    // reasoning text followed.
                    reasoningFieldPresent = true
                }
                is StreamDelta.ToolCallDelta -> {
                    // Calls are keyed by id, and the LinkedHashMap keeps first-seen order, so the
                    // returned tool calls follow the order in which the stream opened them.
                    val c = calls.getOrPut(delta.id) { MutableCall(delta.id) }
                    // Later fragments often carry only argument text, so a blank name must not
                    // erase the name an earlier delta supplied.
                    if (delta.name.isNotBlank()) c.name = delta.name
                    c.arguments.append(delta.ownArguments)
                    // This is replaced, not appended: the latest delta's list of earlier attempts
                    // wins.
                    c.subCalls = delta.subCalls
                }
                is StreamDelta.ToolCallEnd -> {
                    if (finished.add(delta.id)) onEvent(
                        ChatEvent.ToolCallFinished(
                            delta.id, delta.name, delta.arguments,
                        ),
                    )
                }
                is StreamDelta.Usage -> {
                    // Counts are replaced, not summed, and a zero never clears an earlier count.
                    // Reports of 120 and then 0 input tokens leave usageIn at 120.
                    if (delta.inputTokens > 0) usageIn = delta.inputTokens
                    if (delta.outputTokens > 0) usageOut = delta.outputTokens
                }
                is StreamDelta.Done -> if (delta.finishReason != null) {
                    finishReason = delta.finishReason
                }
            }
        }
        // A call whose name never arrived in any delta is dropped here, even if it collected
        // arguments.
        val finalCalls = calls.values.map { it.toProtocol() }
            .filter { it.name.isNotBlank() }
        // Report each named tool call not already reported by its end delta,
        // with its complete arguments.
        for (c in finalCalls) {
            if (c.id !in finished) onEvent(ChatEvent.ToolCallFinished(c.id, c.name, c.argumentsJson))
        }
        // Compact log of the tool calls the stream delivered.
        if (calls.isNotEmpty()) {
            log.debug(
                "Tool-Calls aus dem Stream: {} (final: {})",
                calls.size, finalCalls.size,
            )
            for (c in finalCalls) {
                // Arguments are cut to 300 characters to keep log lines short; the returned calls
                // keep the full text.
                log.debug(
                    "  -> id={} name={} args={}",
                    c.id, c.name, c.argumentsJson.take(300),
                )
            }
        }
        return StreamResult(
            content = content.toString(),
            toolCalls = finalCalls,
            reasoning = reasoning.toString(),
            reasoningFieldPresent = reasoningFieldPresent,
            inputTokens = usageIn,
            outputTokens = usageOut,
            finishReason = finishReason,
        )
    }

    /**
     * Asks the model to summarize a span of the current conversation, in a
     * fixed five-part structure (handover report). `headings` are the section
     * titles to use. It is sent as its own request, without tools, and the
     * report is collected from the response text. If the span already holds an
     * earlier report (`hasPriorSummary`), the model is asked to merge it into
     * one updated report instead of keeping it as a second one.
     */
    suspend fun summarize(
        toCompress: List<ProtocolMessage>,
        headings: List<String> = CompressionHeadings.current(),
        hasPriorSummary: Boolean = false,
    ): String {
        // Headings are listed one per line so the model can copy each one verbatim.
        val headingList = headings.joinToString("\n")
        val instructions = buildString {
            append("Compress the conversation up to this point into a ")
            append("structured handover report. Write the report content in ")
            append("the user's current language, but use exactly these five ")
            append("section headings VERBATIM (do not translate or rename them):\n")
            append(headingList)
            append(
                "\nNever copy or repeat the given messages. Do not quote " +
                    "tool calls or raw text. Base the report only on the " +
                    "content and results, be concise, and keep all important " +
                    "facts, decisions, numbers and open items. Tool results " +
                    "are included as text: distill the insights gained from " +
                    "them (what was found out or done), never dump them. " +
                    "Every section must contain real substance - never write " +
                    "phrases like \u201Cthere is no conversation history\u201D or " +
                    "leave a section empty. CRITICAL: Preserve the original " +
                    "goal and every user constraint/rule from the very " +
                    "beginning of the conversation as precisely as " +
                    "possible, and mention the user's most recent request.",
            )
            // Update-instead-of-stack: if the transcript contains an earlier
            // summary, ask for exactly one merged report.
            if (hasPriorSummary) {
                // This is appended before the closing sentence, so "Reply with ONLY the report"
                // always stays the last instruction.
                append(
                    " An EARLIER handover report is included in the input " +
                        "(marked as prior report). Do NOT keep it as a " +
                        "separate report: merge the prior report and the " +
                        "newer conversation into ONE updated report. Keep " +
                        "everything from the prior report that is still " +
                        "relevant and let the newer conversation win on " +
                        "conflicts.",
                )
            }
            append(" Reply with ONLY the report \u2013 never continue the conversation.")
        }
        val requestMessages = buildSummarizationMessages(
            instructions,
            toCompress,
            closingInstruction = "Now write the handover report with the five " +
                "sections listed above. Output only the report and do not " +
                "continue the conversation.",
        )
        val sb = StringBuilder()
        // No tools are offered, so the reply can only be text. Only content deltas are kept;
        // reasoning, usage and tool deltas are ignored.
        provider().streamChat(
            protocolMessages = requestMessages,
            tools = emptyList(),
            params = GenerationParams(temperature = 0.2, maxTokens = 4096),
        ) { d ->
            if (d is StreamDelta.Content) sb.append(d.text)
        }
        // If the provider streams no content, this is an empty string.
        return sb.toString()
    }

}

private class MutableCall(val id: String) {
    var name: String = ""
    val arguments = StringBuilder()
    /** Earlier attempts reported for this call. */
    var subCalls: List<ProtocolToolCall> = emptyList()

    /**
     * Complete arguments: own call, preceded by any discarded attempts (so
     * nothing is lost).
     */
    fun toProtocol(): ProtocolToolCall {
        val own = arguments.toString()
        // Earlier attempts come first, space-separated, then the own arguments. For example,
        // attempts "{a}" and "{b}" plus own "{c}" give "{a} {b} {c}"; with blank own arguments the
        // result is "{a} {b}".
        val args = if (subCalls.isEmpty()) own
        else buildString {
            append(subCalls.joinToString(" ") { it.argumentsJson })
            if (own.isNotBlank()) append(' ').append(own)
        }
        return ProtocolToolCall(id, name, args)
    }

}
