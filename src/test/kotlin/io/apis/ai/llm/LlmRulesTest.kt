/*
 * Tests three pure helpers of the llm package: building the llama-server command line, reading
 * flags from the help text of the llama-server stub, and cleaning a tool-call message sequence.
 */
package io.apis.ai.llm

import io.apis.ai.model.LlamaServerArg
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LlmRulesTest {
    @Test fun llamaCommandLetsModelArgsWinAndKeepsManagedFlagsOut() {
        // Base args give ngl 10 and jinja, model args give ngl 99 and c 8192. The model's ngl 99
        // wins, the base --port 1 is left out because the port is set separately, and bare names
        // gain their dash spelling, e.g. ngl as -ngl and jinja as --jinja.
        val command = buildLlamaServerCommand(
            binary = "/opt/llama-server", modelPath = "/m/a.gguf", host = "127.0.0.1", port = "8080",
            baseArgs = listOf(LlamaServerArg("ngl", "10"), LlamaServerArg("--port", "1"), LlamaServerArg("jinja")),
            modelArgs = listOf(LlamaServerArg("-ngl", "99"), LlamaServerArg("c", "8192")),
            defaultContext = 4096, slotSavePath = "/s/",
        )
        assertEquals(
            listOf("/opt/llama-server", "-ngl", "99", "--jinja", "-c", "8192", "--slot-save-path", "/s/",
                "-m", "/m/a.gguf", "--host", "127.0.0.1", "--port", "8080"),
            command.args,
        )
        // Without a model file no bare model flag goes out.
        assertEquals(listOf("/opt/llama-server", "--host", "h", "--port", "1"), buildLlamaServerCommand("/opt/llama-server", null, "h", "1").args)
    }

    @Test fun flagCatalogReadsTheServersHelp() {
        // The flag list comes from the stub server's help text, which decides each flag's
        // takesValue and spelling.
        val flags = LlamaFlagCatalog.flags(File(StandIn.stubsDir, "llama-server").path)
        assertTrue(flags.first { it.name == "ctx-size" }.takesValue)
        assertFalse(flags.first { it.name == "jinja" }.takesValue)
        assertEquals("-ngl", flags.first { it.name == "ngl" }.spelling)
    }

    @Test fun unansweredToolCallIsDroppedAndDeferredUserTextFollowsResults() {
        // Call b has no result and the tool message for zzz has no call, so both are dropped (2 in
        // all). The user text that sat between call and result is moved behind the result.
        val (out, dropped) = sanitizeToolSequence(listOf(
            ProtocolMessage.Assistant("", listOf(ProtocolToolCall("a", "x", "{}"), ProtocolToolCall("b", "y", "{}"))),
            ProtocolMessage.User("later"),
            ProtocolMessage.Tool("a", "x", "ok", isError = false),
            ProtocolMessage.Tool("zzz", "x", "orphan", isError = false),
        ))
        assertEquals(2, dropped)
        assertEquals(listOf("a"), (out[0] as ProtocolMessage.Assistant).toolCalls.map { it.id })
        assertEquals(listOf("a"), out.filterIsInstance<ProtocolMessage.Tool>().map { it.toolCallId })
        assertEquals(ProtocolMessage.User("later"), out.last())
    }
}
