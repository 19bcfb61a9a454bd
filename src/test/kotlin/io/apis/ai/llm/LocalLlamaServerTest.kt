/*
 * Starts and stops the managed local llama server through LocalLlamaServer against the stub
 * binary. Each instance points user.home and the config directory at a temporary folder and writes
 * two small model files. Configs with autoStartLlama let createProvider or ensureStarted launch
 * the server. The tests then read LocalLlamaServer's process-wide state: isRunning,
 * lastStartFailure, snapshot, the log and the slot files. cleanUp stops the server and restores
 * the saved properties after each test, because both outlive the test instance.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.LlamaServerArg
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.storage.AppPaths
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Runs LocalLlamaServer against stubs/llama-server, found as ~/.local/bin/llama-server of a temporary home. */
class LocalLlamaServerTest {
    private val dir = Files.createTempDirectory("llama-test").toFile()
    /**
     * Saved before init changes them; a value of null means the property was unset, and cleanUp
     * clears it again.
     */
    private val saved = listOf("user.home", AppPaths.CONFIG_DIR_PROPERTY).associateWith { System.getProperty(it) }
    private val models = File(dir, "models").apply { mkdirs() }
    /**
     * Binds port 0 to learn a free port, then closes the socket so the server can take the port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    init {
        File(dir, "home/.local/bin").mkdirs()
        Files.createSymbolicLink(File(dir, "home/.local/bin/llama-server").toPath(), File(StandIn.stubsDir, "llama-server").toPath())
        System.setProperty("user.home", File(dir, "home").path)
        System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, File(dir, "config").path)
        // Each model file is the bytes of GGUF followed by 20 zero bytes; the model names alpha
        // and beta match the file names.
        for (name in listOf("alpha", "beta")) File(models, "$name.gguf").writeBytes("GGUF".toByteArray() + ByteArray(20))
    }

    @AfterTest fun cleanUp() {
        LocalLlamaServer.stopManually()
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        dir.deleteRecursively()
    }

    /**
     * Every config uses the same port and the temporary models folder. autoStartLlama makes the
     * provider start the server on first use, and args become extra server flags.
     */
    private fun config(model: String, args: List<LlamaServerArg> = emptyList(), host: String = "127.0.0.1") = ProviderConfig(
        id = "llama", name = "Llama (lokal)", kind = ProviderKind.OPENAI_COMPATIBLE, baseUrl = "http://$host:$port/v1",
        model = model, manualFolders = listOf(models.path), autoStartLlama = true, contextWindow = 4096, llamaArgs = args,
    )

    @Test fun startsServesRestartsOnOtherModelAndStops() = runBlocking {
        val alpha = config("alpha", listOf(LlamaServerArg("batch-size", "4")))
        val events = mutableListOf<ChatEvent>()
        // The first chat starts the server with the alpha model before streaming the answer.
        createProvider(alpha).streamChat(listOf(ProtocolMessage.User("hello local model")), emptyList(), GenerationParams()) { events += it }
        assertTrue(LocalLlamaServer.isRunning)
        assertNull(LocalLlamaServer.lastStartFailure())
        assertEquals("alpha", LocalLlamaServer.snapshot(alpha)?.modelName)
        // The stub's answer counts the words of the prompt and quotes it, so three words give this
        // exact text.
        assertEquals("You wrote 3 words: \"hello local model\"", events.filterIsInstance<ChatEvent.TextDelta>().joinToString("") { it.text })
        assertTrue(events.contains(ChatEvent.LlamaPhaseChanged(LlamaPhase.PROCESSING_PROMPT)))
        val log = assertNotNull(LocalLlamaServer.serverLogFile())
        // Reading the log from offset 0, the second value of the returned pair is 100 once the
        // prompt has been processed.
        assertEquals(100, LocalLlamaServer.readPrefillProgress(log, 0).second)
        // The server's progress lines follow the response headers, so a long prompt reports its progress.
        val long = mutableListOf<ChatEvent>()
        // 2400 repeated words make a prompt long enough to produce progress lines while it is
        // processed.
        createProvider(alpha).streamChat(listOf(ProtocolMessage.User("word ".repeat(2400))), emptyList(), GenerationParams()) { long += it }
        assertTrue(long.any { it is ChatEvent.LlamaPromptProgress })

        val beta = config("beta")
        // A config with another model restarts the server with beta, which snapshot then reports.
        LocalLlamaServer.ensureStarted(beta)
        assertEquals("beta", LocalLlamaServer.snapshot(beta)?.modelName)
        // Stopping the alpha server saved its slot cache first.
        val slotFile = llamaSlotFileName(File(models, "alpha.gguf").absolutePath)!!
        assertTrue(File(llamaSlotSaveDir()!!, slotFile).isFile)

        LocalLlamaServer.stopManually()
        assertFalse(LocalLlamaServer.isRunning)
    }

    @Test fun startFailureNamesTheServersError() = runBlocking {
        LocalLlamaServer.ensureStarted(config("alpha", listOf(LlamaServerArg("no-such-flag", "1"))))
        // The failure text quotes the server's own error line after a German prefix, and no server
        // is left running.
        assertTrue(LocalLlamaServer.lastStartFailure()!!.contains("llama-server meldet: error: invalid argument: --no-such-flag"))
        assertFalse(LocalLlamaServer.isRunning)
    }

    @Test fun autostartRefusesNonLoopbackHost() = runBlocking {
        // A host that is not loopback is refused, and the reason is stored as the start failure.
        LocalLlamaServer.ensureStarted(config("alpha", host = "192.168.1.1"))
        assertTrue(LocalLlamaServer.lastStartFailure()!!.contains("nur Loopback"))
    }
}
