/*
 * Keeps connections to configured MCP servers, either by starting a local process and speaking the
 * protocol over its stdin and stdout or over Streamable HTTP, and publishes each server's tools
 * under prefixed, sanitized names so that a call can be routed back to the right server and to the
 * tool's own name. connectAll rebuilds everything from a list of configs and records one status
 * per attempted config. connect does the transport setup, handshake and tool listing, then fills
 * servers, nameToTool and lastKnownToolOwner. callTool resolves an exposed name, reconnects a
 * missing or dead server at most once per 10 seconds, turns the JSON arguments into plain values
 * and passes the result blocks through formatContent. Reconnection finds a server's config only
 * through statusByConfigId, so a config must have a status entry before it can be reconnected
 * automatically.
 */
package io.apis.ai.mcp

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.ToolExecution
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.request.headers
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpError
import io.modelcontextprotocol.kotlin.sdk.client.mcpClient
import io.modelcontextprotocol.kotlin.sdk.types.BlobResourceContents
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.EmbeddedResource
import io.modelcontextprotocol.kotlin.sdk.types.ImageContent
import io.modelcontextprotocol.kotlin.sdk.types.McpException
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.minutes
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("Apis.McpManager")

/** Runners whose argument is a package name — `npx <pkg>`, `uvx <pkg>`, etc. */
private val PACKAGE_RUNNERS = setOf("npx", "npm", "pnpm", "bunx", "bun", "uvx", "uv")

private const val RECONNECT_COOLDOWN_MS = 10_000L

/**
 * Keep only OpenAI-valid function-name chars (a-zA-Z0-9_-), replacing the rest with
 * `_` and trimming leading/trailing underscores.
 */
internal fun sanitizeToolName(name: String): String {
    // Each character outside ASCII letters, digits, '_' and '-' becomes '_', so a config named "My
    // Server" and a tool "read.file" give "My_Server__read_file"; umlauts and other non-ASCII
    // letters are replaced as well.
    val safe = buildString {
        for (c in name) append(if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_' || c == '-') c else '_')
    }.trim('_')
    // A name made only of disallowed characters turns into underscores, trims to empty and falls
    // back to "tool".
    return safe.ifEmpty { "tool" }
}

/**
 * Make [base] unique among [existing] by suffixing the first free numeric index
 * (`base2`, `base3`, …).
 */
internal fun uniqueToolName(base: String, existing: Set<String>): String {
    // The suffix is appended without a separator and starts at 2: with base "fs__read" and
    // existing {"fs__read", "fs__read2"} the loop tries fs__read2 and then returns fs__read3; a
    // base not in the set comes back unchanged.
    var name = base
    var i = 2
    while (name in existing) name = "$base${i++}"
    return name
}

/** Convert an MCP JSON value to plain values (maps, lists, strings, numbers, booleans). */
private fun JsonElement.toMapValue(): Any? = when (this) {
    is JsonPrimitive -> when {
        // Only quoted JSON strings stay strings; unquoted primitives are tried as boolean, then
        // Long, then Double, so 3 becomes Long 3, 3.5 becomes Double 3.5 and "3" in quotes stays
        // the String "3".
        isString -> content
        contentOrNull == "true" -> true
        contentOrNull == "false" -> false
        contentOrNull?.toLongOrNull() != null -> contentOrNull!!.toLong()
        contentOrNull?.toDoubleOrNull() != null -> contentOrNull!!.toDouble()
        else -> contentOrNull
    }
    is kotlinx.serialization.json.JsonObject -> mapValues { it.value.toMapValue() }
    is kotlinx.serialization.json.JsonArray -> map { it.toMapValue() }
    is kotlinx.serialization.json.JsonNull -> null
}

/** Rebuild the JSON-Schema object from a tool's schema. */
private fun ToolSchema.toJsonSchema(): JsonObject = buildJsonObject {
    // A missing type defaults to "object" and missing properties to an empty object, so the tool
    // always reaches the model with a properties map.
    put("type", type ?: "object")
    put("properties", properties ?: kotlinx.serialization.json.JsonObject(emptyMap()))
    // required is always written, as an empty array when the tool declares none, while $defs is
    // copied only when the schema has it.
    putJsonArray("required") { required?.forEach { add(JsonPrimitive(it)) } }
    defs?.let { put("\$defs", it) }
}

/** True when this is the MCP JSON-RPC handshake timeout (code -32001). */
private fun Throwable.isHandshakeTimeout(): Boolean =
    this is McpException && code == -32001

/** Readable `Class: message` for a listing failure. */
private fun Throwable.describe(): String =
    "${javaClass.simpleName}${message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}"

/**
 * Verwaltet den Lebenszyklus von MCP-Client-Verbindungen.
 *
 * Unterstützt zwei Transporte:
 * - stdio: Startet den konfigurierten [McpServerConfig.command] als Subprozess
 * - Streamable HTTP: Verbindet sich per HTTP+SSE zur konfigurierten URL
 */
class McpManager {
    /**
     * One live connection: process is set only for stdio servers and httpClient only for remote
     * ones, and tools maps exposed (prefixed) names to their definitions; disconnectServer
     * releases both handles.
     */
    data class McpServerState(
        val config: McpServerConfig,
        val client: Client,
        val process: Process?,
        val httpClient: HttpClient?,
        val tools: MutableMap<String, ToolDefinition>
    )

    /**
     * Output of formatContent: the joined text of all blocks and at most MAX_IMAGES_PER_RESULT
     * image attachments.
     */
    data class FormattedContent(
        val text: String,
        val images: List<ImageAttachment>
    )

    /**
     * Live connections by config id; an entry exists only once connect has finished the handshake,
     * and disconnectServer removes it before releasing its resources.
     */
    private val servers = mutableMapOf<String, McpServerState>()
    /**
     * Exposed tool name to (config id, tool name as the server knows it); callTool routes through
     * this map, new names are made unique against its keys, and a server's entries are dropped
     * when it disconnects.
     */
    private val nameToTool = HashMap<String, Pair<String, String>>()
    /**
     * Zuletzt bekannte Zuordnung exponierter Tool-Namen zu ihren Servern.
     * Anders als [nameToTool] überlebt sie Verbindungsabbrüche – genau dann wird sie für die
     * Neuverbindung gebraucht.
     */
    private val lastKnownToolOwner = HashMap<String, String>()
    /** Zeitpunkt des letzten Neuverbindungsversuchs je Server, um Reconnect-Schleifen zu bremsen. */
    private val lastReconnectAttempt = HashMap<String, Long>()

    /**
     * Verbindungsstatus je Server-Konfiguration – auch für Server, die nicht verbunden sind,
     * samt Fehlertext.
     */
    private val statusByConfigId = mutableMapOf<String, McpServerStatus>()

    /** Die verbundenen Server, nach Konfigurations-ID. */
    val connectedServers: Map<String, McpServerState>
        get() = servers

    /**
     * A snapshot copy; only configs that went through connectAll as enabled, reconnectServer or
     * authorize have an entry, so disabled configs from connectAll are not listed.
     */
    fun serverStatuses(): List<McpServerStatus> = statusByConfigId.values.toList()

    suspend fun connectAll(configs: List<McpServerConfig>) {
        // Existing connections are torn down and every status dropped first, so the statuses
        // describe only this config list; lastKnownToolOwner and lastReconnectAttempt are kept.
        closeAll()
        statusByConfigId.clear()
        // OAuth-Zugaenge der Remote-Server vorab laden; der Header-Provider laeuft nicht suspendierend.
        McpOAuth.warmUp(configs.filter { it.isRemote }.map { it.url })
        // Disabled configs are skipped entirely and get no status entry.
        val enabled = configs.filter { it.enabled }
        log.info("Verbinde {} MCP-Server: {}", enabled.size, enabled.map { it.name })

        for (config in enabled) {
            // Failures are caught per server, so one broken server does not stop the rest, and
            // each outcome is stored as a status.
            try {
                connect(config)
                // After a successful connect the server is registered, so the count is its number
                // of listed tools, possibly 0 when listing failed.
                val toolCount = servers[config.id]?.tools?.size ?: 0
                statusByConfigId[config.id] = McpServerStatus(config, McpConnectionStatus.CONNECTED, null, toolCount)
            } catch (e: McpOAuthRequiredException) {
                log.warn("MCP-Server '{}' verlangt eine OAuth-Anmeldung", config.name)
                statusByConfigId[config.id] = McpServerStatus(
                    config,
                    McpConnectionStatus.OAUTH_REQUIRED,
                    e.message,
                )
            } catch (e: McpCommandNotFoundException) {
                log.error("Kommando '{}' für MCP-Server '{}' nicht gefunden. Suchpfad: {}",
                    e.command, config.name, io.apis.ai.util.ExecutableResolver.augmentedPath())
                statusByConfigId[config.id] = McpServerStatus(config, McpConnectionStatus.FAILED, e.message)
            } catch (e: McpStartFailedException) {
                log.error("Kommando '{}' für MCP-Server '{}' gefunden, aber nicht startbar: {}",
                    e.command, config.name, e.cause?.message)
                statusByConfigId[config.id] = McpServerStatus(config, McpConnectionStatus.FAILED, e.message)
            } catch (e: Exception) {
                log.error("MCP-Server '${config.name}' konnte nicht verbunden werden", e)
                statusByConfigId[config.id] = McpServerStatus(config, McpConnectionStatus.FAILED, e.message)
            }
        }
        log.info("MCP-Verbindungen abgeschlossen. Verbunden: {} Server, {} Tools insgesamt",
            servers.size, allTools().size)
    }

    /**
     * Fuehrt die OAuth-Anmeldung eines Remote-MCP-Servers durch und verbindet ihn danach neu.
     * Gibt Erfolg nur zurueck, wenn die Verbindung anschliessend tatsaechlich steht.
     */
    suspend fun authorize(config: McpServerConfig, onProgress: (String) -> Unit = {}): Result<Unit> {
        // Success needs both a finished browser login and a CONNECTED status written by
        // reconnectServer; reconnectServer records its failures only in statusByConfigId, which is
        // why the status is read back here instead of relying on an exception.
        return try {
            McpOAuth.authorize(config, onProgress)
            reconnectServer(config)
            val status = statusByConfigId[config.id]
            if (status?.status == McpConnectionStatus.CONNECTED) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("Anmeldung erfolgreich, aber Verbindung fehlgeschlagen."))
            }
        } catch (e: Exception) {
            // Reached when McpOAuth.authorize throws, since reconnectServer catches its own
            // exceptions; the server is then marked OAUTH_REQUIRED with the error text.
            log.error("OAuth-Anmeldung für '{}' fehlgeschlagen", config.name, e)
            statusByConfigId[config.id] = McpServerStatus(
                config, McpConnectionStatus.OAUTH_REQUIRED, e.message,
            )
            Result.failure(e)
        }
    }

    /**
     * Sets up one connection and registers it under config.id, overwriting any state there, so
     * callers disconnect an old connection for the same id first. On failure it releases the
     * process or HTTP client it created and rethrows: a 401 from a remote server becomes
     * McpOAuthRequiredException, and every stdio failure is wrapped in McpServerStartException
     * with a headline and the captured stderr lines.
     */
    private suspend fun connect(config: McpServerConfig) {
        val target = if (config.isRemote) McpSecretRedaction.redact(config.url)
            else McpSecretRedaction.redactCommandLine(config.command, config.args)
        log.info("Starte Verbindung zu MCP-Server '{}': {}", config.name, target)
        // Declared outside the try so the catch block can destroy or close whatever was created
        // before the failure.
        var process: Process? = null
        var httpClient: HttpClient? = null
        // Letzte stderr-Zeilen des Prozesses, um Startabbrueche erklaeren zu koennen.
        val stderrTail = McpStderrTail()
        try {
            val client = if (config.isRemote) {
                // Streamable HTTP transport: vorab ein OAuth-Token sicherstellen; ein Fehlschlag
                // wird nur protokolliert.
                runCatching { McpOAuth.ensureToken(config) }.exceptionOrNull()?.let {
                    log.warn("OAuth-Token-Vorbereitung für '{}' fehlgeschlagen: {}", config.name, it.message)
                }
                // A separate HTTP client per remote server; it is stored in the server state and
                // closed on disconnect, on a 401 or in the common cleanup.
                httpClient = HttpClient(CIO)
                val transport = StreamableHttpClientTransport(
                    client = httpClient,
                    url = config.url,
                ) {
                    // Konfigurierte Header setzen; ohne expliziten Authorization-Header wird das
                    // aktuelle OAuth-Token bei jeder Anfrage frisch gelesen.
                    headers {
                        for ((key, value) in config.headers) append(key, value)
                        // The header name is compared ignoring case, so a configured
                        // "authorization" header also keeps the cached OAuth token out.
                        if (config.isRemote && config.headers.keys.none { it.equals("Authorization", ignoreCase = true) }) {
                            McpOAuth.currentAuthorizationHeader(config.url)?.let { append("Authorization", it) }
                        }
                    }
                }
                // The SDK handshake and request timeout is set to 5 minutes for remote servers,
                // the same value the stdio path uses.
                log.info("Führe HTTP-Handshake für '{}' durch (Timeout 5 Minuten)", config.name)
                mcpClient(
                    io.modelcontextprotocol.kotlin.sdk.types.Implementation(name = "apis-ai", version = "0.1.0"),
                    io.modelcontextprotocol.kotlin.sdk.client.ClientOptions().apply {
                        timeout = 5.minutes
                    },
                    transport,
                ).also { log.info("HTTP-Handshake für '{}' erfolgreich", config.name) }
            } else {
                // A non-blank PATH from the config wins over the JVM's PATH; the chosen value is
                // used both for resolving the command and as the base of the child's PATH.
                val parentPath = config.env["PATH"]?.takeIf { it.isNotBlank() } ?: System.getenv("PATH")

                // Das Kommando wird vor dem Start aufgeloest, damit ein fehlendes Programm klar
                // als solches gemeldet wird.
                val command = io.apis.ai.util.ExecutableResolver.expandHome(config.command)
                // A null result from the resolver aborts before any process has been started.
                val executable = io.apis.ai.util.ExecutableResolver.resolve(command, parentPath)
                    ?: throw McpCommandNotFoundException(config.command)
                if (executable != config.command) {
                    log.info("Kommando '{}' für '{}' aufgelöst zu '{}'", config.command, config.name, executable)
                }

                // ~ is expanded in every argument too; the list is logged only when expansion
                // changed something.
                val args = config.args.map(io.apis.ai.util.ExecutableResolver::expandHome)
                if (args != config.args) {
                    log.info("Argumente für '{}' nach ~-Expansion: {}",
                        config.name, McpSecretRedaction.redactCommandLine(executable, args))
                }

                // Paket-Runner wie npx bekommen einen zweiten Versuch: beim ersten Lauf wird das
                // Paket entpackt, was den Handshake-Timeout ueberschreiten kann.
                val maxAttempts = if (isPackageRunner(executable)) 2 else 1
                // Counts attempts across the loop; maxAttempts is 2 for package runners and 1
                // otherwise.
                var attempt = 0
                // The loop ends only with a client or an exception: a handshake timeout on a
                // non-final attempt yields null and starts the process again, while any other
                // error, or a timeout on the last attempt, goes to the outer catch. For npx,
                // attempt 1 may time out, and attempt 2 either succeeds or throws.
                val client = run {
                    var stdioClient: Client? = null
                    while (stdioClient == null) {
                        attempt++
                        if (attempt > 1) log.info(
                            "Starte '{}' erneut ({}/{}): das npm-Paket liegt nach dem ersten Versuch entpackt vor",
                            config.name, attempt, maxAttempts
                        )

                        // Paket vor dem Start aufwaermen.
                        NpmPackageWarmup.warmUp(executable, args, parentPath)

                        // Startkommando plattformgerecht zusammensetzen; das Verzeichnis des
                        // Executables kommt zusaetzlich in den PATH.
                        val commandLine = io.apis.ai.util.ExecutableResolver.processCommand(executable, args)
                        // The config's variables are applied first and PATH is then overwritten,
                        // so a PATH in config.env is replaced by the augmented value built from it
                        // plus the executable's directory.
                        val builder = ProcessBuilder(commandLine)
                        // Alle konfigurierten Umgebungsvariablen uebernehmen, nicht nur PATH.
                        builder.environment().putAll(config.env)
                        builder.environment()["PATH"] = io.apis.ai.util.ExecutableResolver.augmentedPath(
                            parentPath, extra = listOfNotNull(java.io.File(executable).parent)
                        )
                        // stderr stays a separate stream so that stdout carries only protocol
                        // messages; the reader thread started below drains it.
                        builder.redirectErrorStream(false)
                        val proc = try {
                            builder.start()
                        } catch (e: Exception) {
                            log.error("Kommando '{}' konnte nicht gestartet werden: {}", executable, e.message)
                            // A start failure is wrapped with the configured command, not the
                            // resolved path, and then passes through the outer catch like any
                            // other stdio failure.
                            throw McpStartFailedException(config.command, e)
                        }
                        // Stored before the handshake so that the outer catch can destroy the
                        // process if anything later fails.
                        process = proc
                        log.info("STDIO-Prozess für '{}' gestartet (PID: {}): {}", config.name, proc.pid(),
                            McpSecretRedaction.redactCommandLine(executable, args))

                        // stderr mitlesen, damit volle Pipe-Puffer den Prozess nicht blockieren.
                        startStderrReader(proc, config.name, stderrTail)

                        val transport = StdioClientTransport(
                            input = proc.inputStream.asSource().buffered(),
                            output = proc.outputStream.asSink().buffered(),
                        )
                        log.info("Führe STDIO-Handshake für '{}' durch (Versuch {}/{}; initialize-Timeout des SDK: 60 s)",
                            config.name, attempt, maxAttempts)
                        stdioClient = try {
                            mcpClient(
                                io.modelcontextprotocol.kotlin.sdk.types.Implementation(name = "apis-ai", version = "0.1.0"),
                                io.modelcontextprotocol.kotlin.sdk.client.ClientOptions().apply {
                                    timeout = 5.minutes
                                },
                                transport,
                            ).also { log.info("STDIO-Handshake für '{}' erfolgreich (Versuch {}/{})",
                                config.name, attempt, maxAttempts) }
                        } catch (e: Exception) {
                            if (attempt < maxAttempts && e.isHandshakeTimeout()) {
                                log.warn("Handshake für '{}' nach 60 s abgelaufen - Prozess wird beendet und neu gestartet ({}/{})", config.name, attempt + 1, maxAttempts)
                                // Prozess beenden; der naechste Durchlauf startet ihn neu.
                                process = null
                                destroyTree(proc)
                                null
                            } else throw e
                        }
                    }
                    requireNotNull(stdioClient)
                }
                client
            }

            log.info("Lade Tool-Liste von '{}'...", config.name)
            val tools = mutableMapOf<String, ToolDefinition>()
            // A failing listTools is only logged: the server is still registered as connected,
            // with zero tools.
            try {
                val toolsResult = client.listTools()
                log.info("Server '{}' meldet {} Tool(s)", config.name, toolsResult.tools.size)
                // Names are made unique against this server's new names and every name still
                // registered, so two servers both named "a" that both offer tool "x" get "a__x"
                // and "a__x2".
                toolsResult.tools.forEach { tool ->
                    val exposedName = uniqueToolName(
                        sanitizeToolName("${config.name}__${tool.name}"),
                        tools.keys + nameToTool.keys,
                    )
                    val def = ToolDefinition(
                        name = exposedName,
                        description = tool.description ?: "",
                        inputSchema = tool.inputSchema?.let { it.toJsonSchema() }
                            ?: JsonObject(emptyMap())
                    )
                    tools[exposedName] = def
                    nameToTool[exposedName] = config.id to tool.name
                    // Unlike nameToTool, this owner entry is never removed, so a later call with
                    // the same name can still find the server to reconnect.
                    lastKnownToolOwner[exposedName] = config.id
                    log.debug("Tool registriert: {}", exposedName)
                }
                if (tools.isEmpty()) {
                    log.warn("Server '{}' hat keine Tools gemeldet", config.name)
                } else {
                    log.info("Tools von '{}': {}", config.name, tools.keys.joinToString(", "))
                }
            } catch (e: Exception) {
                log.error("Tool-Liste von '${config.name}' konnte nicht geladen werden", e)
            }

            servers[config.id] = McpServerState(config, client, process, httpClient, tools)
            log.info("MCP-Server '{}' als verbunden registriert ({} Tools)", config.name, tools.size)
        } catch (e: Exception) {
            // Ein 401 (StreamableHttpError oder SSE-Handshake) wird zu McpOAuthRequiredException.
            if (config.isRemote && isUnauthorized(e)) {
                runCatching { httpClient?.close() }
                throw McpOAuthRequiredException("OAuth-Anmeldung erforderlich (HTTP 401).")
            }
            // Stdio-Server hinterlassen den Grund eines Startabbruchs meist in stderr; er landet im
            // Fehlertext. Vorher kurz auf das Ende des Prozesses warten.
            var enriched: Exception? = null
            if (!config.isRemote) {
                // Waits up to 3 seconds for the process to exit so that its last stderr lines
                // reach the tail before it is rendered; errors are ignored, and a null process is
                // skipped.
                runCatching { process?.waitFor(3, TimeUnit.SECONDS) }
                val tail = stderrTail.render()
                // The headline text is chosen by whether the cause is the handshake timeout; the
                // stderr section is added only when the tail is not blank.
                val headline = I18n.strings.format(
                    if (e.isHandshakeTimeout()) "settings.mcpHandshakeTimeout" else "settings.mcpServerStartFailed",
                    config.name, e.describe(),
                )
                enriched = McpServerStartException(
                    if (tail.isBlank()) headline else headline + "\n\n" + I18n.strings.format("settings.mcpStderrTail", tail),
                    e,
                )
            }
            process?.let { destroyTree(it) }
            runCatching { httpClient?.close() }
            // Remote failures other than a 401 are rethrown unchanged, because enriched stays null
            // for them.
            throw enriched ?: e
        }
    }

    /** Prueft, ob [executable] ein Paket-Runner ist, dessen Start einen zweiten Versuch erhaelt. */
    internal fun isPackageRunner(executable: String): Boolean {
        // The part after the last dot is cut and case ignored, so "/usr/bin/npx" and "NPX.CMD"
        // both give "npx"; a name without a dot is kept whole.
        val name = java.io.File(executable).name.substringBeforeLast('.').lowercase()
        return name in PACKAGE_RUNNERS
    }

    /** Liest stderr asynchron mit, damit reichlich Ausgaben den Prozess nicht blockieren. */
    private fun startStderrReader(proc: Process, serverName: String, tail: McpStderrTail) {
        // A daemon thread so it never keeps the JVM alive; it ends when the process closes stderr
        // or reading fails.
        Thread({
            try {
                BufferedReader(InputStreamReader(proc.errorStream)).use { r ->
                    var line = r.readLine()
                    while (line != null) {
                        // Each line goes through McpSecretRedaction.redact before it reaches the
                        // tail or the log.
                        val clean = McpSecretRedaction.redact(line)
                        tail.add(clean)
                        log.debug("[{} stderr] {}", serverName, clean)
                        line = r.readLine()
                    }
                }
            } catch (_: Exception) {
                // stream closed
            }
        }, "mcp-stderr-$serverName").apply { isDaemon = true }.start()
    }

    /**
     * Beendet den Prozess samt Kindprozessen: zuerst regulaer, nach 5 s ohne Ende hart.
     */
    private fun destroyTree(proc: Process) {
        runCatching {
            // Children are listed before the parent is told to stop, since once the parent has
            // exited its descendants may no longer be listed through it.
            val children = proc.descendants().toList()
            children.forEach { d ->
                log.debug("Beende Kindprozess {} eines MCP-Servers", d.pid())
                d.destroy()
            }
            proc.destroy()
            // The tree is killed forcibly only if the parent has not exited within 5 seconds; children
            // still running after that are killed as well. Any failure here is only logged.
            if (!proc.waitFor(5L, TimeUnit.SECONDS)) {
                log.warn("MCP-Prozess {} reagiert nicht, wird hart beendet", proc.pid())
                proc.descendants().forEach { it.destroyForcibly() }
                proc.destroyForcibly()
            }
            // Children captured at the start that are still running are killed forcibly in every
            // case, even when the parent exited in time.
            children.filter { it.isAlive }.forEach { it.destroyForcibly() }
        }.onFailure { log.debug("Prozessbaum konnte nicht vollständig beendet werden: {}", it.message) }
    }

    /** Sucht in der Ursachenkette nach einer HTTP-401-Antwort. */
    private fun isUnauthorized(e: Throwable): Boolean {
        // Walks the whole cause chain, so a 401 wrapped in other exceptions by the SDK or the
        // transport is still found.
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is StreamableHttpError && cause.code == 401) return true
            if (cause is SSEClientException && cause.response?.status?.value == 401) return true
            cause = cause.cause
        }
        return false
    }

    fun allTools(): List<ToolDefinition> {
        // Flattens the tools of each connected server whose config is enabled, in the order the
        // servers were registered.
        val tools = servers.values.filter { it.config.enabled }.flatMap { it.tools.values }
        log.debug("allTools(): {} Tools von {} MCP-Servern", tools.size, servers.size)
        return tools
    }

    fun toolsForServerIds(serverIds: List<String>?): List<ToolDefinition> {
        // null means no restriction, while an empty list yields no tools.
        if (serverIds == null) return allTools()
        val tools = servers.values
            .filter { it.config.enabled && serverIds.contains(it.config.id) }
            .flatMap { it.tools.values }
        log.debug("toolsForServerIds({}): {} Tools", serverIds, tools.size)
        return tools
    }

    /**
     * The config id that owns the exposed name, or null when no connected server offers it.
     */
    fun serverIdOfTool(exposedName: String): String? = nameToTool[exposedName]?.first

    /** Nutzerlesbare Liste der verbundenen Server und ihrer Tools. */
    fun listServersOverview(): String {
        // With no connection the reply still names the local tools, so the model learns what it
        // can use.
        if (servers.isEmpty()) {
            return "Es sind keine MCP-Server verbunden. Verfügbare lokale Tools: ${localToolNames()}."
        }
        val sb = StringBuilder("Verbundene MCP-Server:\n")
        for (state in servers.values) {
            val target = if (state.config.isRemote) "URL: ${McpSecretRedaction.redact(state.config.url)}"
                else "Kommando: ${McpSecretRedaction.redactCommandLine(state.config.command, state.config.args)}"
            sb.append("  - ${state.config.name} ($target)\n")
            if (state.tools.isEmpty()) {
                sb.append("      (keine Tools)\n")
            } else {
                sb.append("    Tools:\n")
                state.tools.values.forEach { tool ->
                    sb.append("      - ${tool.name}: ${tool.description}\n")
                }
            }
        }
        sb.append("\nZusätzlich verfügbare lokale Tools: ${localToolNames()}.")
        return sb.toString()
    }

    /**
     * A fixed list of local tool names; it is not derived from the tools this manager holds.
     */
    private fun localToolNames(): String =
        "local_list_allowed_folders, local_list_dir, local_read_file, local_write_file, local_tree"

    suspend fun callTool(exposedName: String, argumentsJson: String): ToolExecution {
        // Only the first 300 characters of the redacted arguments are logged.
        log.debug("callTool: {} args={}", exposedName, McpSecretRedaction.redact(argumentsJson).take(300))
        // A miss triggers at most one reconnect through lastKnownToolOwner; a name that was never
        // registered returns null there without any reconnect.
        var mapping = nameToTool[exposedName]
        if (mapping == null) {
            // Unbekanntes Tool – evtl. ist der zugehoerige Server weggebrochen. Einmal versuchen,
            // sich neu zu verbinden und das Mapping danach von Neuem zu prüfen.
            mapping = reconnectForTool(exposedName)
        }
        if (mapping == null) {
            log.error("Unbekanntes MCP-Tool aufgerufen: '{}' (bekannte Tools: {})", exposedName, nameToTool.keys.sorted())
            // The owner's display name comes from statusByConfigId, so it is null once connectAll
            // has cleared that server's status, and the generic message is used.
            val owner = lastKnownToolOwner[exposedName]?.let { statusByConfigId[it]?.config?.name }
            // Gehoerte das Tool zu einem bekannten Server, das dem Modell sagen, statt es den
            // Aufruf wiederholen zu lassen.
            val message = if (owner != null)
                "Tool '$exposedName' gehört zum MCP-Server '$owner', der gerade nicht verbunden ist. " +
                    "Die automatische Neuverbindung hat nicht geklappt – melde das dem Nutzer, statt es erneut zu versuchen."
            else "Unbekanntes MCP-Tool: $exposedName"
            return ToolExecution(message, isError = true)
        }
        val (serverId, originalName) = mapping

        var server = servers[serverId]
        // Only stdio servers can be detected as dead here; remote servers always count as alive.
        if (server != null && !isServerAlive(server)) {
            // Prozess ist beendet – vor dem Aufruf neu verbinden.
            log.warn("MCP-Server '{}' ist nicht mehr am Leben – Neuverbindung vor Tool-Aufruf", serverId)
            // Within the cooldown reconnectFor returns the current, still dead state, so the call
            // goes ahead and its failure is reported by the catch below.
            server = reconnectFor(serverId)
        }
        if (server == null) {
            val name = statusByConfigId[serverId]?.config?.name ?: serverId
            return ToolExecution("MCP-Server '$name' ist nicht verbunden.", isError = true)
        }
        if (!server.config.enabled) {
            log.warn("MCP-Server '{}' ist deaktiviert", server.config.name)
            return ToolExecution("MCP-Server '${server.config.name}' ist deaktiviert.", isError = true)
        }

        // Text that is not valid JSON, or not a JSON object such as "[1,2]", yields an empty map
        // instead of failing the call; for an object, toMapValue returns a Map, so the cast
        // succeeds.
        val arguments = try {
            val jsonArgs = Json.parseToJsonElement(argumentsJson).jsonObject
            jsonArgs.toMapValue() as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            log.warn("Konnte Argumente für '{}' nicht als JSON-Object parsen, verwende leere Map", exposedName)
            emptyMap()
        }

        return try {
            // The server is called with the tool's own name, not the prefixed exposed name.
            val result = server.client.callTool(originalName, arguments)
            val formatted = formatContent(result.content, exposedName)
            log.debug("callTool {} erfolgreich (isError={}, {} Bild(er))", exposedName, result.isError == true, formatted.images.size)
            // An isError of null from the server counts as success.
            ToolExecution(formatted.text, result.isError == true, formatted.images)
        } catch (e: Exception) {
            log.error("Tool-Aufruf '{}' fehlgeschlagen", exposedName, e)
            // The exception message is returned as tool output, so the model sees why the call
            // failed.
            ToolExecution("Tool-Aufruf fehlgeschlagen: ${e.message}", isError = true)
        }
    }

    /**
     * Verbindet einen MCP-Server neu: die bestehende Verbindung wird getrennt, danach neu
     * aufgebaut und der Status aktualisiert.
     */
    suspend fun reconnectServer(config: McpServerConfig) {
        log.info("Reload MCP-Server '{}': bestehende Verbindung wird getrennt", config.name)
        // Disconnecting first removes this server's old mappings before connect makes names
        // unique; otherwise the re-listed tools would collide with their own stale names and get
        // numeric suffixes.
        disconnectServer(config.id)
        try {
            connect(config)
            val toolCount = servers[config.id]?.tools?.size ?: 0
            statusByConfigId[config.id] = McpServerStatus(config, McpConnectionStatus.CONNECTED, null, toolCount)
            log.info("MCP-Server '{}' nach Reload verbunden ({} Tools)", config.name, toolCount)
        } catch (e: McpOAuthRequiredException) {
            log.warn("MCP-Server '{}' verlangt nach Reload eine OAuth-Anmeldung", config.name)
            statusByConfigId[config.id] = McpServerStatus(
                config, McpConnectionStatus.OAUTH_REQUIRED, e.message,
            )
        } catch (e: Exception) {
            log.error("MCP-Server '{}' konnte nach Reload nicht verbunden werden", config.name, e)
            statusByConfigId[config.id] = McpServerStatus(config, McpConnectionStatus.FAILED, e.message)
        }
    }

    /** Stdio-Server leben, solange ihr Prozess laeuft; Server ohne Prozess gelten als lebendig. */
    private fun isServerAlive(server: McpServerState): Boolean = server.process?.isAlive ?: true

    /**
     * Verbindet den zuletzt bekannten Server von [exposedName] neu und liefert danach dessen
     * Tool-Mapping, sonst null.
     */
    private suspend fun reconnectForTool(exposedName: String): Pair<String, String>? {
        // Returns null when the owner is unknown or reconnecting produced no state; otherwise the
        // fresh mapping, which is still null if the server no longer offers that tool.
        val owner = lastKnownToolOwner[exposedName] ?: return null
        reconnectFor(owner) ?: return null
        return nameToTool[exposedName]
    }

    /**
     * Verbindet den Server mit [serverId] neu, sofern seine Konfiguration bekannt ist.
     * Liefert den neuen Zustand oder null, wenn keine Verbindung zustande kommt.
     */
    private suspend fun reconnectFor(serverId: String): McpServerState? {
        // The config is taken from statusByConfigId, so a server without a status entry cannot be
        // reconnected here.
        val config = statusByConfigId[serverId]?.config ?: return null

        // Hoechstens ein Neuverbindungsversuch je Server in 10 s, damit ein abgestuerzter Server
        // nicht bei jedem Tool-Aufruf neu gestartet wird.
        val now = System.currentTimeMillis()
        val last = lastReconnectAttempt[serverId] ?: 0L
        // With a last attempt at 0 ms, a call at 4000 ms is skipped and returns the current state,
        // and one at 10000 ms goes ahead; the timestamp is stored before reconnecting, so a failed
        // attempt also starts the cooldown.
        if (now - last < 10_000L) {
            log.debug("Neuverbindung von '{}' übersprungen (Cooldown, {} ms)", config.name, now - last)
            return servers[serverId]
        }
        lastReconnectAttempt[serverId] = now

        log.warn("MCP-Server '{}' ist nicht verbunden – automatische Neuverbindung", config.name)
        // reconnectServer does not throw for connection errors, so success is read back from
        // servers.
        reconnectServer(config)
        val state = servers[serverId]
        if (state == null) {
            log.error("Neuverbindung von '{}' fehlgeschlagen", config.name)
        } else {
            log.info("MCP-Server '{}' neu verbunden ({} Tools)", config.name, state.tools.size)
        }
        return state
    }

    private suspend fun disconnectServer(configId: String) {
        // An unknown id returns at once, so disconnecting a server that never connected does
        // nothing.
        val server = servers.remove(configId) ?: return
        try {
            // Close errors are ignored so that the process and HTTP client are still released.
            server.client.close()
        } catch (_: Exception) {
        }
        server.process?.let { destroyTree(it) }
        server.httpClient?.let {
            try {
                it.close()
            } catch (_: Exception) {
            }
        }
        // Nur Mappings dieses Servers entfernen (lastKnown bleibt fuer die Reconnect-Suche)
        nameToTool.entries.removeIf { it.value.first == configId }
    }

    suspend fun closeAll() {
        // The keys are copied because disconnectServer removes entries from servers while this
        // loop runs.
        for (id in servers.keys.toList()) disconnectServer(id)
    }

    /**
     * Baut Lesetext UND Bildanhaenge aus dem Tool-Ergebnis.
     */
    internal fun formatContent(
        blocks: List<ContentBlock>,
        toolName: String,
    ): FormattedContent {
        // Each block adds one line, and the final trim drops the trailing newline and any outer
        // whitespace of the whole text.
        val sb = StringBuilder()
        val images = mutableListOf<ImageAttachment>()
        blocks.forEach { block ->
            when (block) {
                is TextContent -> sb.append(block.text)
                is ImageContent -> {
                    val sizeNote = imageSizeLabel(block.data)
                    // Leere oder nicht als Bild deklarierte Daten sowie Bilder ueber dem Limit
                    // werden nur im Text vermerkt.
                    val unsendable = block.data.isBlank() || !block.mimeType.startsWith("image/")
                    // With five valid images, the first four become attachments and the fifth only
                    // gets a text note; every accepted image also leaves a text marker, so the
                    // text shows where the image was.
                    if (!unsendable && images.size < MAX_IMAGES_PER_RESULT) {
                        images += ImageAttachment(
                            mimeType = block.mimeType,
                            base64 = block.data,
                            name = toolName.ifBlank { "Tool-Bild" },
                        )
                        sb.append("[Bild vom Tool: ${block.mimeType}, $sizeNote]")
                    } else {
                        sb.append("[Bild vom Tool: ${block.mimeType}, $sizeNote - nicht übernommen]")
                    }
                }
                is EmbeddedResource -> {
                    // Bild-Blobs als Anhang uebernehmen, alles andere als Text.
                    val inner = block.resource
                    val innerMime = (inner as? BlobResourceContents)?.mimeType
                    // Only a blob resource with an image MIME type counts as an image; text
                    // resources and other blobs go into the text through toString.
                    if (inner is BlobResourceContents && innerMime != null && innerMime.startsWith("image/")) {
                        val sizeNote = imageSizeLabel(inner.blob)
                        if (inner.blob.isNotBlank() && images.size < MAX_IMAGES_PER_RESULT) {
                            images += ImageAttachment(
                                mimeType = innerMime,
                                base64 = inner.blob,
                                name = toolName.ifBlank { "Tool-Bild" },
                            )
                            sb.append("[Bild vom Tool: $innerMime, $sizeNote]")
                        } else {
                            sb.append("[Bild vom Tool: $innerMime, $sizeNote - nicht übernommen]")
                        }
                    } else {
                        // Kein Bild: als Text mitschicken.
                        sb.append(block.toString())
                    }
                }
                else -> sb.append(block.toString())
            }
            sb.append('\n')
        }
        return FormattedContent(sb.toString().trim(), images)
    }

    private fun imageSizeLabel(base64: String): String {
        // Length times 3/4 estimates the decoded size, ignoring padding, and both units round
        // down: 4096 characters give 3072 bytes, shown as "3 KB", and 1,398,104 characters give
        // 1,048,578 bytes, shown as "1 MB".
        val bytes = base64.length * 3L / 4L
        return if (bytes >= 1_048_576) "${bytes / 1_048_576} MB" else "${bytes / 1024} KB"
    }

    private companion object {
        /**
         * Cap on image attachments per tool result; further images are only noted in the text.
         */
        const val MAX_IMAGES_PER_RESULT = 4
    }
}
