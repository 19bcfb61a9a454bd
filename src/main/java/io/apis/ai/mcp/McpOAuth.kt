/*
 * Obtains and keeps OAuth access tokens for remote MCP servers so that request headers can be
 * filled without suspending. Tokens live in two places: McpOAuthStore, keyed by the server URL,
 * and tokenCache, which holds only ready "Bearer" header values. authorize writes a fresh record
 * after the browser login, ensureToken may renew an expired one through the token endpoint, and
 * warmUp only copies what is stored, each of them updating the cache through refreshCache.
 * currentAuthorizationHeader reads only the cache, so one of these must run before a connection's
 * headers can carry a token.
 */
package io.apis.ai.mcp

import com.sun.net.httpserver.HttpServer
import io.apis.ai.model.McpServerConfig
import io.apis.ai.util.BrowserUtil
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.accept
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("Apis.McpOAuth")

/**
 * Browser-basierter OAuth-2.0-Client (Authorization-Code-Flow mit PKCE) für HTTP-MCP-Server.
 *
 * Ablauf einer Anmeldung ([authorize]):
 *  1. Discovery der Protected-Resource- und Authorization-Server-Metadaten (bzw. OIDC).
 *  2. Optionale dynamische Client-Registrierung, falls keine statische Client-ID
 *     konfiguriert ist.
 *  3. Start eines lokalen Callback-Servers auf 127.0.0.1 und Öffnen der Autorisierungs-URL im
 *     System-Browser. Nach der Anmeldung leitet der Authorization-Server auf den Loopback-
 *     Endpoint zurück; der Autorisierungscode wird gegen Tokens eingetauscht (PKCE S256).
 *  4. Ablage der Tokens in [McpOAuthStore]; Refresh erfolgt über [ensureToken].
 */
object McpOAuth {

    private val json = Json { ignoreUnknownKeys = true }

    // Shared by discovery, registration and token requests and created on first use; each request
    // is limited to 30 s overall and 15 s for connecting.
    private val http: HttpClient by lazy {
        HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 15_000
            }
        }
    }

    /**
     * Gecachte `Authorization`-Header-Werte (`"Bearer …"`), indiziert nach Server-URL.
     * Enthält nur Einträge mit gültigem Access-Token.
     */
    private val tokenCache = ConcurrentHashMap<String, String>()

    /**
     * Aktueller gecachter `Authorization`-Header für [url] oder `null`, wenn kein Eintrag
     * im Cache steht. Löst weder Refresh noch Netzwerkzugriff aus.
     */
    fun currentAuthorizationHeader(url: String): String? = tokenCache[url]

    /**
     * `true`, wenn für [url] irgendwelche abgelegten Tokens existieren (auch abgelaufene).
     */
    fun hasStoredData(url: String): Boolean = McpOAuthStore.get(url) != null

    /**
     * Setzt [tokenCache] für den übergebenen Eintrag: `"Bearer ${record.accessToken}"` für
     * gültige Tokens, andernfalls wird der Eintrag entfernt.
     */
    private fun refreshCache(record: McpOAuthRecord) {
        val accessToken = record.accessToken
        // A blank token, or one that isAccessTokenValid rejects, removes the entry, so the header
        // provider stops sending a token that is no longer good.
        if (!accessToken.isNullOrBlank() && record.isAccessTokenValid()) {
            tokenCache[record.resourceUrl] = "Bearer $accessToken"
        } else {
            tokenCache.remove(record.resourceUrl)
        }
    }

    /**
     * Befüllt [tokenCache] aus den gespeicherten Daten für alle in [urls] genannten Server –
     * ohne Refresh und ohne Netzwerkzugriff.
     */
    fun warmUp(urls: Collection<String>) {
        // URLs without a stored record are skipped, and cache entries of other URLs are left as
        // they are.
        for (url in urls) {
            val record = McpOAuthStore.get(url) ?: continue
            refreshCache(record)
        }
    }

    /**
     * Setzt den Token-Cache zurück. **Nur für Unit-Tests gedacht.**
     */
    internal fun clearCacheForTest() = tokenCache.clear()

    // -- Öffentliche API ------------------------------------------------------------------------

    /**
     * Stellt einen gültigen Access-Token für den Server sicher: liefert `true`, wenn bereits ein
     * gültiger Token vorliegt oder er per Refresh-Token erneuert werden konnte; `false`, wenn
     * keine gespeicherten Daten existieren oder der Refresh scheitert. Öffnet **nie** den Browser.
     */
    suspend fun ensureToken(config: McpServerConfig): Boolean {
        val serverUrl = config.url
        val record = McpOAuthStore.get(serverUrl) ?: return false
        // A still valid token needs no network call; only the cache is refreshed from the record.
        if (record.isAccessTokenValid()) {
            refreshCache(record)
            return true
        }
        val refreshToken = record.refreshToken
        val tokenEndpoint = record.tokenEndpoint
        val clientId = record.clientId
        // A refresh needs all three values; without them only the expired entry is dropped from
        // the cache.
        if (refreshToken.isNullOrBlank() || tokenEndpoint.isNullOrBlank() || clientId.isNullOrBlank()) {
            refreshCache(record) // Cache trotzdem aktualisieren (entfernt ggf. einen abgelaufenen Eintrag)
            return record.isAccessTokenValid()
        }
        return try {
            val refreshed = refreshAccessToken(record, tokenEndpoint, clientId, refreshToken)
            // The renewed record is saved before the cache is updated, so the stored and cached
            // tokens agree.
            McpOAuthStore.put(refreshed)
            refreshCache(refreshed)
            true
        } catch (e: Exception) {
            log.warn("OAuth-Token-Refresh für '{}' fehlgeschlagen: {}", config.name, e.message)
            // On failure the stored record stays as it was and its expired entry leaves the cache,
            // so requests go out without this token.
            refreshCache(record)
            false
        }
    }

    /**
     * Führt den vollständigen interaktiven Browser-Anmeldungsflow aus und persistiert die Tokens.
     *
     * @param onProgress optionaler Statusbericht für die UI (z. B. "Browser geöffnet").
     * @param openBrowser Browser-Öffner-Callback; Standard nutzt [BrowserUtil.openWebsite].
     * @return den frisch angelegten [McpOAuthRecord]-Eintrag.
     */
    suspend fun authorize(
        config: McpServerConfig,
        onProgress: (String) -> Unit = {},
        openBrowser: (String) -> Unit = { BrowserUtil.openWebsite(it) },
    ): McpOAuthRecord {
        // The server URL is both the store key and the resource whose metadata is looked up.
        val resourceUrl = config.url

        onProgress("Ermittle OAuth-Konfiguration…")
        // Any discovery or metadata failure throws here, before the loopback listener exists.
        val authServer = discoverAuthorizationServer(resourceUrl)
        val asMetadata = discoverAuthServerMetadata(authServer)
            ?: error("Keine OAuth-Metadaten unter $authServer gefunden.")
        val authorizationEndpoint = asMetadata.string("authorization_endpoint")
            ?: error("authorization_endpoint fehlt in den OAuth-Metadaten.")
        val tokenEndpoint = asMetadata.string("token_endpoint")
            ?: error("token_endpoint fehlt in den OAuth-Metadaten.")

        // An earlier record is used only as a fallback for the scope and for the refresh token if
        // the new response omits one.
        val existingTokens = McpOAuthStore.get(resourceUrl)

        // Configured scopes win, then every scope the server advertises, then the scope of an
        // earlier login; with none of these no scope parameter is sent. Configured ["read",
        // "write"] becomes "read write".
        val scope = config.oauthScopes.takeIf { it.isNotEmpty() }?.joinToString(" ")
            ?: asMetadata.stringList("scopes_supported")?.joinToString(" ")
            ?: existingTokens?.scope

        // PKCE
        val codeVerifier = randomUrlSafe(64)
        // 64 random bytes give an 86-character verifier in unpadded base64url, within PKCE's 43 to
        // 128 characters; the challenge is the unpadded base64url SHA-256 of that verifier.
        val codeChallenge = base64Url(sha256(codeVerifier))
        val state = randomUrlSafe(24)

        // Lokaler Loopback-Server für den Callback
        val callbackServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the OS pick a free port, so the redirect URI differs per login and must be
        // the same in the authorization request and the code exchange.
        val port = callbackServer.address.port
        val redirectUri = "http://127.0.0.1:$port/callback"
        val callback = CompletableDeferred<Map<String, String>>()
        // Every request to /callback gets the same success page, even when it carries an error,
        // and completes the deferred with its query parameters; only the first completion counts,
        // since complete on an already completed deferred has no effect.
        callbackServer.createContext("/callback") { exchange ->
            val query = exchange.requestURI.rawQuery ?: ""
            val params = parseQuery(query)
            val html = "<html><body style=\"font-family:sans-serif;background:#0F171C;color:#ECFDF5\">" +
                "<h2>Apis AI</h2><p>Anmeldung abgeschlossen. Du kannst dieses Fenster schließen.</p></body></html>"
            val bytes = html.toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            callback.complete(params)
        }
        // A null executor makes the listener use its default executor, which runs the handler on
        // the listener's own thread.
        callbackServer.executor = null
        callbackServer.start()

        // The finally block stops the listener on every outcome, including timeout and rejection.
        return try {
            // Client-ID bestimmen (statisch konfiguriert oder dynamisch registriert)
            val configuredClientId = config.oauthClientId?.takeIf { it.isNotBlank() }
            val clientId = configuredClientId
                ?: registerClient(asMetadata, redirectUri, onProgress)
            // A client secret is sent only together with a configured client id; a dynamically
            // registered client has none, matching its registration with
            // token_endpoint_auth_method "none".
            val clientSecret = if (configuredClientId != null) config.oauthClientSecret?.takeIf { it.isNotBlank() } else null

            val authUrl = buildAuthorizationUrl(
                authorizationEndpoint = authorizationEndpoint,
                clientId = clientId,
                redirectUri = redirectUri,
                scope = scope,
                state = state,
                codeChallenge = codeChallenge,
            )

            onProgress("Browser geöffnet – bitte Anmeldung abschließen…")
            log.info("Öffne OAuth-Autorisierungs-URL für '{}': {}", config.name, authUrl)
            openBrowser(authUrl)

            // Waits up to 180 seconds for the redirect.
            val callbackParams = try {
                withTimeout(180_000) { callback.await() }
            } catch (t: TimeoutCancellationException) {
                // The timeout becomes an IllegalStateException, since a
                // TimeoutCancellationException is a CancellationException and would otherwise look
                // like cancellation of the caller.
                throw IllegalStateException("Zeitüberschreitung: keine OAuth-Antwort erhalten.")
            }

            // An error parameter is checked before the code, and the state must equal the one
            // sent, so a redirect carrying another state fails even if it has a code.
            callbackParams["error"]?.let { error ->
                val description = callbackParams["error_description"]
                throw IllegalStateException("Autorisierung abgelehnt: $error${description?.let { " ($it)" } ?: ""}")
            }
            val code = callbackParams["code"] ?: error("Kein Autorisierungscode erhalten.")
            if (callbackParams["state"] != state) error("Ungültiger OAuth-State (CSRF-Schutz).")

            onProgress("Tausche Autorisierungscode gegen Token…")
            val tokenResponse = exchangeCode(
                tokenEndpoint = tokenEndpoint,
                code = code,
                redirectUri = redirectUri,
                clientId = clientId,
                clientSecret = clientSecret,
                codeVerifier = codeVerifier,
            )

            // The record keeps the token endpoint and client id so that ensureToken can later
            // refresh without discovery.
            val tokens = McpOAuthRecord(
                resourceUrl = resourceUrl,
                clientId = clientId,
                clientSecret = clientSecret,
                accessToken = tokenResponse.accessToken,
                refreshToken = tokenResponse.refreshToken ?: existingTokens?.refreshToken,
                expiresAtEpochSeconds = tokenResponse.expiresAtEpochSeconds,
                tokenEndpoint = tokenEndpoint,
                authorizationServer = authServer,
                scope = tokenResponse.scope ?: scope,
            )
            // Saved first and then cached, so the next request's header uses the new token.
            McpOAuthStore.put(tokens)
            refreshCache(tokens)
            log.info("OAuth-Anmeldung für '{}' erfolgreich (Token läuft ab: {})", config.name, tokens.expiresAtEpochSeconds)
            onProgress("Anmeldung erfolgreich.")
            tokens
        } finally {
            callbackServer.stop(0)
        }
    }

    // -- Discovery ------------------------------------------------------------------------------

    /**
     * Ermittelt die Authorization-Server-URL über die Protected-Resource-Metadaten.
     * Findet sich kein Eintrag, wird der Ressourcen-Origin als Authorization-Server angenommen.
     */
    private suspend fun discoverAuthorizationServer(resourceUrl: String): String {
        // The port is kept only when it differs from the scheme's default, so https on 443 gives
        // an origin without a port, while port 8443 adds ":8443".
        val parsed = URLBuilder(resourceUrl)
        val origin = "${parsed.protocol.name}://${parsed.host}" +
            (if (parsed.port != parsed.protocol.defaultPort) ":${parsed.port}" else "")
        val path = parsed.encodedPathSegments.joinToString("/").trimEnd('/')

        // The root document is tried first, then one with the resource path appended, then the
        // root with a trailing slash; distinct drops repeated entries.
        val candidates = buildList {
            add("$origin/.well-known/oauth-protected-resource")
            if (path.isNotEmpty() && path != "/") {
                add("$origin/.well-known/oauth-protected-resource$path")
            }
            add("$origin/.well-known/oauth-protected-resource/")
        }.distinct()

        for (candidate in candidates) {
            val metadata = fetchJson(candidate) ?: continue
            val servers = metadata.stringList("authorization_servers")
            // The first document with a non-empty authorization_servers list wins, and only its
            // first entry is used.
            if (!servers.isNullOrEmpty()) {
                log.info("OAuth-Resource-Metadaten unter {} gefunden (AS: {})", candidate, servers)
                return servers.first()
            }
        }
        // Without usable metadata, the resource's own origin is taken as the authorization server.
        log.info("Keine Protected-Resource-Metadaten gefunden – verwende Resource-Origin als Authorization-Server: {}", origin)
        return origin
    }

    /** Lädt die Authorization-Server-Metadaten (OAuth-Authorization-Server, danach OpenID-Connect Discovery). */
    private suspend fun discoverAuthServerMetadata(authServer: String): JsonObject? {
        val parsed = URLBuilder(authServer)
        val origin = "${parsed.protocol.name}://${parsed.host}" +
            (if (parsed.port != parsed.protocol.defaultPort) ":${parsed.port}" else "")
        val path = parsed.encodedPathSegments.joinToString("/").trimEnd('/')

        // Path-specific OAuth and OpenID documents come before the root ones, OAuth before OpenID
        // at each level.
        val candidates = buildList {
            if (path.isNotEmpty() && path != "/") {
                add("$origin/.well-known/oauth-authorization-server$path")
                add("$origin/.well-known/openid-configuration$path")
            }
            add("$origin/.well-known/oauth-authorization-server")
            add("$origin/.well-known/openid-configuration")
        }.distinct()

        for (candidate in candidates) {
            val metadata = fetchJson(candidate)
            // The first document that parses as a JSON object is returned as is; authorize then
            // checks for the endpoints it needs.
            if (metadata != null) {
                log.info("OAuth-Authorization-Server-Metadaten unter {} gefunden", candidate)
                return metadata
            }
        }
        return null
    }

    /** Führt die dynamische Client-Registrierung durch. */
    private suspend fun registerClient(
        metadata: JsonObject,
        redirectUri: String,
        onProgress: (String) -> Unit,
    ): String {
        // Without a registration endpoint the user must configure a client id, which the error
        // text asks for.
        val endpoint = metadata.string("registration_endpoint")
            ?: error(
                "Der Server unterstützt keine automatische Client-Registrierung. " +
                    "Bitte eine OAuth-Client-ID in den Server-Einstellungen hinterlegen."
            )
        onProgress("Registriere OAuth-Client…")
        val grantTypes = metadata.stringList("grant_types_supported")
        val body = buildJsonObject {
            put("client_name", "Apis AI")
            put("application_type", "native")
            put("grant_types", buildJsonArray {
                add("authorization_code")
                // refresh_token is requested when the server lists it, and also when it lists no
                // grant types at all.
                if (grantTypes == null || "refresh_token" in grantTypes) add("refresh_token")
            })
            put("response_types", buildJsonArray {
                // Only the authorization code flow is used, matching the registered grant types.
                add("code")
            })
            // Native/öffentlicher Client ohne Secret (PKCE schützt).
            put("token_endpoint_auth_method", "none")
            put("redirect_uris", buildJsonArray {
                add(redirectUri)
                // Zusätzlich ein Loopback-Redirect ohne Port.
                add("http://localhost/callback")
            })
        }
        val response = http.post(endpoint) {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(body.toString())
        }
        val text = response.bodyAsText()
        // A non-2xx answer fails the login; for HTTP 400 the message adds a hint to configure a
        // client id.
        if (!response.status.isSuccess()) {
            log.warn("Client-Registrierung abgelehnt (HTTP {}): {}", response.status.value, text.take(500))
            throw IllegalStateException(
                "Client-Registrierung fehlgeschlagen (HTTP ${response.status.value}): ${text.take(300)}." +
                    if (response.status.value == 400) {
                        " Dieser Server erlaubt vermutlich nur vorab registrierte Clients – " +
                            "trage in den Server-Einstellungen eine OAuth-Client-ID (und ggf. ein Client-Secret) ein."
                    } else ""
            )
        }
        // An unparsable body is treated like one without client_id and fails with the same error.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        val clientId = obj?.string("client_id")
            ?: error("Client-Registrierung lieferte keine client_id.")
        log.info("OAuth-Client registriert: {}", clientId)
        return clientId
    }

    // -- Token-Endpunkte ------------------------------------------------------------------------

    private suspend fun exchangeCode(
        tokenEndpoint: String,
        code: String,
        redirectUri: String,
        clientId: String,
        clientSecret: String?,
        codeVerifier: String,
    ): TokenResponse {
        val form = mutableMapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to redirectUri,
            "client_id" to clientId,
            "code_verifier" to codeVerifier,
        )
        // client_secret is sent only when one was configured.
        if (clientSecret != null) form["client_secret"] = clientSecret
        return postTokenForm(tokenEndpoint, form)
    }

    private suspend fun refreshAccessToken(
        record: McpOAuthRecord,
        tokenEndpoint: String,
        clientId: String,
        refreshToken: String,
    ): McpOAuthRecord {
        val form = mutableMapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to clientId,
        )
        // A refresh reuses the secret stored with the record.
        record.clientSecret?.let { form["client_secret"] = it }
        val tokenResponse = postTokenForm(tokenEndpoint, form)
        // The copy keeps client id, token endpoint and authorization server, and keeps the old
        // refresh token and scope when the response leaves them out.
        return record.copy(
            accessToken = tokenResponse.accessToken,
            refreshToken = tokenResponse.refreshToken ?: record.refreshToken,
            expiresAtEpochSeconds = tokenResponse.expiresAtEpochSeconds,
            scope = tokenResponse.scope ?: record.scope,
        )
    }

    private suspend fun postTokenForm(tokenEndpoint: String, form: Map<String, String>): TokenResponse {
        val response = http.submitForm(
            url = tokenEndpoint,
            formParameters = Parameters.build { form.forEach { (k, v) -> append(k, v) } },
        )
        val text = response.bodyAsText()
        // A non-2xx answer throws with up to 300 characters of the body.
        if (!response.status.isSuccess()) {
            throw IllegalStateException("Token-Anfrage fehlgeschlagen (HTTP ${response.status.value}): ${text.take(300)}")
        }
        val obj = json.parseToJsonElement(text).jsonObject
        val accessToken = obj.string("access_token")
            ?: error("Token-Antwort enthält kein access_token.")
        val expiresIn = obj["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        // expires_in is relative: 3600 received at 1000 epoch seconds is stored as 4600; a missing
        // or non-numeric value leaves the expiry null.
        val expiresAt = expiresIn?.let { System.currentTimeMillis() / 1000 + it }
        return TokenResponse(
            accessToken = accessToken,
            refreshToken = obj.string("refresh_token"),
            expiresAtEpochSeconds = expiresAt,
            scope = obj.string("scope"),
        )
    }

    // -- Hilfsfunktionen ------------------------------------------------------------------------

    private fun buildAuthorizationUrl(
        authorizationEndpoint: String,
        clientId: String,
        redirectUri: String,
        scope: String?,
        state: String,
        codeChallenge: String,
    ): String = URLBuilder(authorizationEndpoint).apply {
        parameters.append("response_type", "code")
        parameters.append("client_id", clientId)
        parameters.append("redirect_uri", redirectUri)
        parameters.append("state", state)
        parameters.append("code_challenge", codeChallenge)
        parameters.append("code_challenge_method", "S256")
        // A blank or missing scope leaves the parameter out.
        if (!scope.isNullOrBlank()) parameters.append("scope", scope)
    }.buildString()

    // Returns null on a network error, a non-2xx status or a body that is not a JSON object, so
    // discovery moves on to the next candidate.
    private suspend fun fetchJson(url: String): JsonObject? {
        val response = try {
            http.get(url) { accept(ContentType.Application.Json) }
        } catch (t: Exception) {
            log.debug("Discovery GET {} fehlgeschlagen: {}", url, t.message)
            return null
        }
        if (!response.status.isSuccess()) {
            log.debug("Discovery GET {} -> HTTP {}", url, response.status.value)
            return null
        }
        return runCatching { json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
    }

    // Parts without '=' or with an empty key are dropped, the last value wins for repeated keys,
    // and decoding turns '+' into a space: "code=a%2Fb&state=x" gives code "a/b" and state "x",
    // and an empty query gives an empty map.
    private fun parseQuery(query: String): Map<String, String> =
        query.split("&").mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) null
            else {
                val key = URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8)
                val value = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8)
                key to value
            }
        }.toMap()

    // Blank strings and non-primitive values both count as absent.
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    // Elements that are not primitives are dropped from the list.
    private fun JsonObject.stringList(key: String): List<String>? =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    // The bytes come from a new SecureRandom on each call and are base64url-encoded without
    // padding.
    private fun randomUrlSafe(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        return base64Url(bytes)
    }

    // The verifier holds only base64url characters, so its ASCII bytes are the exact input PKCE
    // S256 hashes.
    private fun sha256(input: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.US_ASCII))

    private fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // Parsed token endpoint answer; expiresAtEpochSeconds is already absolute, computed from
    // expires_in when the response arrived.
    private data class TokenResponse(
        val accessToken: String,
        val refreshToken: String?,
        val expiresAtEpochSeconds: Long?,
        val scope: String?,
    )
}
