package io.apis.ai.engine

import io.apis.ai.llm.StandIn
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.BackgroundNotifications
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.storage.AppPaths
import io.apis.ai.storage.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.fail
import kotlinx.coroutines.runBlocking

/** Config folder, LLM stand-in and a controller created the way Main.kt creates it. */
internal object ControllerFixture {
    /** The stores resolve their folder once per JVM, so every test shares the first folder set. */
    val configDir: Path by lazy {
        System.getProperty(AppPaths.CONFIG_DIR_PROPERTY)?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: Files.createTempDirectory("apis-ctrl").also { System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, it.toString()) }
    }

    /** The LLM stand-in from stubs/, started once on a free loopback port and stopped with the JVM. */
    val llmPort: Int by lazy { StandIn().also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) }.port }

    /** Settings that point the active provider at the stand-in (or at [port], a server in front of it). */
    fun useStandIn(port: Int = llmPort) {
        configDir
        val provider = ProviderConfig("stub", "Stub", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$port/v1", model = "stand-in", contextWindow = 8192)
        SettingsStore.save(
            AppSettings(providers = listOf(provider), activeProviderId = "stub", backgroundNotifications = BackgroundNotifications.ALL),
        )
    }

    fun controller(): ChatController {
        configDir
        return ChatController(McpManager()).also { it.init() }
    }

    fun ChatController.close() = runBlocking { shutdown() }

    fun <T : Any> eventually(timeoutMs: Long = 30_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return probe() ?: fail("condition not met within $timeoutMs ms")
    }
}
