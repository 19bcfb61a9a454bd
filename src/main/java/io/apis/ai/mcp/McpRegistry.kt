package io.apis.ai.mcp

import io.apis.ai.model.McpLibraryEntry
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.McpServerType
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(McpRegistry::class.java)

/**
 * Client für die offizielle MCP-Server-Registry (registry.modelcontextprotocol.io).
 *
 * Unterstützte Serverformen, die auf [McpLibraryEntry] abgebildet werden:
 * - `remotes` vom Typ `streamable-http` → direkt als HTTP-Server eintragbar;
 * - `packages` vom Typ `npm` oder `pypi` → als Start via `npx`/`uvx`.
 *
 * Einträge ohne unterstützten Server-Einstieg (nur OCI-Container, nur `sse`-Remote …)
 * werden übersprungen.
 */
object McpRegistry {

    /** Öffentlicher Registry-Endpunkt; überschreibbar über [baseUrlOverride]. */
    const val BASE_URL = "https://registry.modelcontextprotocol.io/v0/servers"

    /** Ersetzt [BASE_URL] per `-Dapis-ai.mcp.registry.url=<url>` (z. B. für eine lokale Registry). */
    const val BASE_URL_PROPERTY = "apis-ai.mcp.registry.url"

    /** Überschreibt [BASE_URL], wenn gesetzt. */
    internal var baseUrlOverride: String? = null

    private val json = Json { ignoreUnknownKeys = true }
    // Created on the first fetch and then shared by all later calls.
    private val http: HttpClient by lazy {
        HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = 20_000
                connectTimeoutMillis = 10_000
            }
        }
    }

    data class Page(val entries: List<McpLibraryEntry>, val nextCursor: String?)

    /**
     * Lädt eine Seite der Registry. [query] wird, falls nicht leer, als `search` übergeben;
     * angefragt werden nur die jeweils neuesten Versionen (`version=latest`).
     */
    suspend fun fetch(query: String = "", cursor: String? = null, limit: Int = 30): Page {
        /**
         * The override is read on every call, so changing it affects the next fetch.
         */
        val url = URLBuilder(baseUrlOverride ?: System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: BASE_URL).apply {
            parameters.append("version", "latest")
            parameters.append("limit", limit.toString())
            if (query.isNotBlank()) parameters.append("search", query.trim())
            if (!cursor.isNullOrBlank()) parameters.append("cursor", cursor)
        }.buildString()

        val response = http.get(url) { accept(ContentType.Application.Json) }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // Throws IllegalStateException; the body is cut to 200 characters to keep the message
            // short.
            error("MCP-Registry antwortete mit HTTP ${response.status.value}: ${text.take(200)}")
        }

        val root = json.parseToJsonElement(text).jsonObject
        /**
         * A missing or non-array `servers` field yields an empty page instead of an error.
         */
        val servers = root["servers"] as? JsonArray ?: JsonArray(emptyList())
        val entries = servers.mapNotNull { element ->
            val server = (element as? JsonObject)?.get("server")?.jsonObject ?: return@mapNotNull null
            mapServer(server)
        }
        /**
         * A null cursor, including when `metadata` is absent, means there is no further page.
         */
        val nextCursor = (root["metadata"] as? JsonObject)?.get("nextCursor")?.jsonPrimitive?.contentOrNull
        /**
         * Logs only whether a cursor was given, not its value.
         */
        log.info("MCP-Registry: {} nutzbare Einträge (query='{}', cursor={})", entries.size, query, cursor != null)
        return Page(entries, nextCursor)
    }

    /**
     * Bildet einen Registry-Server auf einen [McpLibraryEntry] ab; `null`, wenn er keinen
     * unterstützten Einstieg bietet.
     */
    internal fun mapServer(server: JsonObject): McpLibraryEntry? {
        val name = server.string("name") ?: return null
        // Without a title, the last path segment of the name is used, e.g. "org/weather" gives
        // "weather".
        val title = server.string("title") ?: name.substringAfterLast('/')
        val description = server.string("description")?.trim().orEmpty()

        // 1) Remote vor Package.
        val remote = (server["remotes"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it.string("type") == "streamable-http" && !it.string("url").isNullOrBlank() }
        if (remote != null) {
            // Never null here, because the filter above only accepts remotes with a non-blank url.
            val endpoint = remote.string("url")!!
            val needsAuth = (remote["headers"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                ?.any { it.string("name").equals("Authorization", ignoreCase = true) } == true
            val hint = if (needsAuth) "Authorization-Header erforderlich (Token in den Server-Einstellungen eintragen)." else null
            return McpLibraryEntry(
                id = "registry:$name",
                title = title,
                description = buildDescription(description, hint),
                template = McpServerConfig(
                    id = "",
                    name = title,
                    type = McpServerType.HTTP,
                    url = endpoint,
                ),
            )
        }

        // 2) Package: npm via npx bzw. pypi via uvx – nur ohne expliziten Runtime-Hint
        //    oder mit demselben (z. B. nicht für OCI-Images).
        val pkg = (server["packages"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { p ->
                val regType = p.string("registryType")
                val hint = p.string("runtimeHint")
                (regType == "npm" && (hint == null || hint == "npx")) ||
                    (regType == "pypi" && (hint == null || hint == "uvx"))
            } ?: return null
        val identifier = pkg.string("identifier") ?: return null
        // The package filter admits only npm and pypi, so anything not pypi here is npm.
        val command = if (pkg.string("registryType") == "pypi") "uvx" else "npx"
        // Runtime arguments without a `value` are dropped rather than passed as empty strings; a
        // named one passes its flag name before the value.
        val runtimeArgs = (pkg["runtimeArguments"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.flatMap { arg -> arg.string("value")?.let { listOfNotNull(arg.string("name"), it) }.orEmpty() }
            .orEmpty()
        val requiredEnv = (pkg["environmentVariables"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.filter { it["isRequired"]?.jsonPrimitive?.booleanOrNull == true }
            ?.mapNotNull { it.string("name") }
            .orEmpty()
        val hint = if (requiredEnv.isNotEmpty()) "Benötigt Umgebungsvariablen: ${requiredEnv.joinToString(", ")}." else null
        return McpLibraryEntry(
            id = "registry:$name",
            title = title,
            description = buildDescription(description, hint),
            template = McpServerConfig(
                id = "",
                name = title,
                command = command,
                // Die Laufzeitargumente stehen vor dem Paket.
                args = runtimeArgs + identifier,
            ),
        )
    }

    private fun buildDescription(base: String, hint: String?): String {
        val lead = base.ifBlank { "MCP-Server aus der offiziellen Registry." }
        // The hint follows after a blank line, so the description renders as two paragraphs.
        return if (hint.isNullOrBlank()) lead else "$lead\n\n$hint"
    }

    // Blank strings, JSON null and non-primitive values all come back as null, so every `?: return
    // null` on a field also rejects empty text.
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
