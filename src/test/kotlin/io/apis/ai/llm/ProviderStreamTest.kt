/*
 * Tests streaming for each provider kind against the python LLM server started by StandIn, which
 * serves three models with context sizes 8192, 32000 and 8. Each call builds a ProviderConfig,
 * streams through createProvider and collects the ChatEvents. roundTrip covers a full tool call:
 * ask, check the call's name and arguments, send the result back, and check that the reply quotes
 * it. The prompt text steers the server, e.g. to fail with 429 or 500.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ProviderStreamTest {
    /**
     * Started when the test class instance is created; stop closes it after each test.
     */
    private val standIn = StandIn("--model", "gpt-s:8192", "--model", "gemini-s:32000", "--model", "tiny:8")

    @AfterTest fun stop() = standIn.close()

    /**
     * GEMINI uses the bare server address, the other kinds add /v1.
     */
    private fun config(kind: ProviderKind, model: String = "gpt-s") = ProviderConfig(
        id = "p-$kind", name = "Stand-in", kind = kind, model = model, apiKey = "key",
        baseUrl = if (kind == ProviderKind.GEMINI) standIn.base else "${standIn.base}/v1",
    )

    /**
     * A tool with a JSON schema object that has one string property, tz; the prompt in roundTrip
     * asks for a call with tz set to UTC.
     */
    private val clock = ToolDefinition("get_time", "Current time", buildJsonObject {
        put("type", "object")
        putJsonObject("properties") { putJsonObject("tz") { put("type", "string") } }
    })

    private fun stream(config: ProviderConfig, messages: List<ProtocolMessage>, thinking: Boolean = true) =
        runBlocking {
            val events = mutableListOf<ChatEvent>()
            createProvider(config).streamChat(messages, listOf(clock), GenerationParams(thinking = thinking)) { events += it }
            events
        }

    /** Asks for a tool call, then sends its result back; the reply carries the result's text. */
    private fun roundTrip(config: ProviderConfig): List<ChatEvent> {
        val ask = listOf(ProtocolMessage.System("Be brief."), ProtocolMessage.User("please call get_time {\"tz\":\"UTC\"}"))
        val first = stream(config, ask)
        val started = first.filterIsInstance<ChatEvent.ToolCallStarted>().single()
        assertEquals("get_time", started.name)
        // Arguments can arrive as several deltas, so they are joined in order; comparing parsed
        // JSON ignores spacing.
        val args = first.filterIsInstance<ChatEvent.ToolCallArgsDelta>().filter { it.id == started.id }.joinToString("") { it.argsJson }
        assertEquals(Json.parseToJsonElement("{\"tz\":\"UTC\"}"), Json.parseToJsonElement(args))
        val call = ProtocolToolCall(started.id, started.name, args,
            first.filterIsInstance<ChatEvent.ToolCallThoughtSignature>().firstOrNull()?.signature)
        val second = stream(config, ask + ProtocolMessage.Assistant("", listOf(call)) +
            ProtocolMessage.Tool(started.id, "get_time", "12:00 UTC", isError = false))
        assertTrue(second.filterIsInstance<ChatEvent.TextDelta>().joinToString("") { it.text }.contains("12:00 UTC"))
        return first
    }

    @Test fun openAiCompatibleStreamsToolCallAndReply() {
        // A second server with reasoning on, so that the OpenAI-compatible stream also yields
        // thinking chunks.
        StandIn("--model", "gpt-s:8192", "--reasoning", "on").use { reasoning ->
            val first = roundTrip(config(ProviderKind.OPENAI_COMPATIBLE).copy(baseUrl = "${reasoning.base}/v1"))
            assertTrue(first.any { it is ChatEvent.ThinkingChunk })
            assertTrue(first.contains(ChatEvent.StreamFinished("tool_calls")))
            assertTrue(first.any { it is ChatEvent.Usage && it.inputTokens > 0 })
        }
    }

    @Test fun anthropicStreamsThinkingToolCallAndReply() {
        val first = roundTrip(config(ProviderKind.ANTHROPIC))
        assertTrue(first.any { it is ChatEvent.ThinkingChunk })
    }

    @Test fun geminiStreamsToolCallWithSignatureAndReply() {
        val first = roundTrip(config(ProviderKind.GEMINI, "gemini-s"))
        assertTrue(first.any { it is ChatEvent.ToolCallThoughtSignature })
    }

    @Test fun rateLimitCarriesRetryAfter() {
        val e = assertFailsWith<RateLimitException> {
            // The prompt makes the server answer 429 with a retry delay of 7 seconds, which the
            // exception carries.
            stream(config(ProviderKind.OPENAI_COMPATIBLE), listOf(ProtocolMessage.User("fail 429 after 7")))
        }
        assertEquals(7, e.retryAfterSeconds)
    }

    @Test fun serverErrorBecomesApiHttpException() {
        val e = assertFailsWith<ApiHttpException> {
            stream(config(ProviderKind.GEMINI, "gemini-s"), listOf(ProtocolMessage.User("fail 500")))
        }
        assertEquals(500, e.statusCode)
        assertTrue(e.message!!.startsWith("Serverfehler (500)"))
    }

    @Test fun promptBeyondContextGivesReadableError() {
        val e = assertFailsWith<ApiHttpException> {
            // The tiny model has a context of 8 tokens, so this prompt exceeds it and comes back
            // as a 400 with a German message about the context window.
            stream(config(ProviderKind.OPENAI_COMPATIBLE, "tiny"), listOf(ProtocolMessage.User("a prompt longer than eight tokens for sure")))
        }
        assertEquals(400, e.statusCode)
        assertTrue(e.message!!.contains("Kontextfenster"), e.message)
    }

    @Test fun listsModelsAndDetectsContextWindows() = runBlocking {
        val openAi = createProvider(config(ProviderKind.OPENAI_COMPATIBLE))
        assertEquals(listOf("gpt-s", "gemini-s", "tiny"), openAi.listModels())
        assertEquals(8192, openAi.detectContextWindow())
        val gemini = createProvider(config(ProviderKind.GEMINI, "gemini-s"))
        // The two kinds return the same three models in a different order.
        assertEquals(listOf("gemini-s", "gpt-s", "tiny"), gemini.listModels())
        assertEquals(32000, gemini.detectContextWindow())
        // Even with the ANTHROPIC kind, the context window of tiny is read from the server as 8.
        assertEquals(8, createProvider(config(ProviderKind.ANTHROPIC, "tiny")).detectContextWindow())
    }
}
