package io.apis.ai.llm

import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.MaxTokensField
import io.apis.ai.model.ProviderConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OpenAICompatibleProvider(
    override val config: ProviderConfig,
) : LLMProvider {

    companion object {
        /**
         * Lives in the companion, so every provider instance shares this thread-safe set.
         */
        private val systemFirstOnlyModels = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

        /**
         * Shared HTTP client (CIO engine), created on first use and reused by
         * every provider instance.
         */
        private val sharedClient: HttpClient by lazy {
            HttpClient(CIO) {
                sharedClientConfig(this)
            }
        }
    }

    private val log: Logger = LoggerFactory.getLogger("Apis.OpenAIProvider")

    /**
     * Cache of the resolved max-tokens field to send in requests.
     */
    private val tokenFieldCache = ConcurrentHashMap<String, MaxTokensField>()

    private val client: HttpClient get() = sharedClient
    private var resolvedModel: String? = null

    /**
     * Bearer header, or null when no api key is configured. When null,
     * no Authorization header is sent.
     */
    private fun getBearerHeader(): String? = config.apiKey.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    private suspend fun resolveModel(): String {
        // A configured model always wins and skips both the cache and the listing.
        if (config.model.isNotBlank()) return config.model
        resolvedModel?.let { return it }
        // Listing errors are swallowed so that model resolution never fails. They fall through to
        // the blank fallback below.
        val models = try {
            listModels()
        } catch (e: Exception) {
            emptyList()
        }
        val picked = models.firstOrNull()
        if (picked != null) {
            resolvedModel = picked
            return picked
        }
        // Reached only when the listing failed or was empty, so this returns the blank configured
        // model. Nothing is cached, and the next call lists models again.
        return config.model
    }

    private fun isLlamaProvider(): Boolean = config.isLlamaProvider()

    /**
     * Starts the local llama server when this provider uses one; does nothing otherwise.
     * The server's `/models` endpoint on the loopback address serves as health check.
     */
    private suspend fun ensureLocalLlamaServer(
        awaitReady: Boolean = true,
        onPhase: suspend (LlamaPhase) -> Unit = {},
        allowRestartAfterIdleStop: Boolean = true,
    ) {
        // Non-llama providers never start a server.
        if (!isLlamaProvider()) return
        val modelsUrl = loopbackBase(config.baseUrl) + "/models"
        LocalLlamaServer.ensureStarted(
            config = config,
            awaitReady = awaitReady,
            loopbackHealth = { llamaServerReachable(modelsUrl) },
            onStarted = { notice -> ensureLocalLlamaServerNotice(notice) },
            onPhase = onPhase,
            allowRestartAfterIdleStop = allowRestartAfterIdleStop,
        )
    }

    /**
     * Reachable means the GET finished without throwing. Any exception, including connection
     * refused, counts as not reachable.
     */
    private suspend fun llamaServerReachable(modelsUrl: String): Boolean = try {
        client.get(modelsUrl) {
            getBearerHeader()?.let { header("Authorization", it) }
        }
        true
    } catch (e: Exception) {
        false
    }

}
