package io.apis.ai.mcp

import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.McpServerType
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** OAuth against stubs/mcp_oauth_server.py in front of server-everything; the browser is stubs/browser_fetch.py (BROWSER). */
class McpOAuthTest {
    private val dir = Files.createTempDirectory("mcp-oauth")

    @BeforeTest
    fun store() {
        McpOAuthStore.dirOverride = dir
        McpOAuthStore.clearCacheForTest()
        McpOAuth.clearCacheForTest()
    }

    @AfterTest
    fun reset() {
        McpOAuthStore.dirOverride = null
        McpOAuthStore.clearCacheForTest()
        McpOAuth.clearCacheForTest()
    }

    @Test
    fun `authorize through the browser, store the token 0600, refresh it`() = runBlocking {
        val (upstream, upstreamUrl) = McpTestServers.startEverything()
        val (auth, port) = McpTestServers.startStub("mcp_oauth_server.py", "--upstream", upstreamUrl)
        val manager = McpManager()
        try {
            val config = McpServerConfig(id = "sec", name = "Geschützt", type = McpServerType.HTTP,
                url = "http://127.0.0.1:$port/mcp")
            manager.connectAll(listOf(config))
            assertEquals(McpConnectionStatus.OAUTH_REQUIRED, manager.serverStatuses().single().status)

            val progress = mutableListOf<String>()
            assertTrue(manager.authorize(config) { progress += it }.isSuccess, progress.toString())
            assertEquals("Anmeldung erfolgreich.", progress.last())
            assertEquals(McpConnectionStatus.CONNECTED, manager.serverStatuses().single().status)
            assertEquals("Echo: x", manager.callTool("Gesch_tzt__echo", """{"message":"x"}""").content)

            val file = dir.resolve("mcp-oauth.json")
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
            val record = McpOAuthStore.get(config.url)!!
            assertEquals("mcp", record.scope)
            assertTrue(record.accessToken!! in Files.readString(file))

            // Abgelaufen: ensureToken holt per Refresh-Token ein neues und legt es ab.
            McpOAuthStore.put(record.copy(expiresAtEpochSeconds = System.currentTimeMillis() / 1000 - 5))
            assertTrue(McpOAuth.ensureToken(config))
            val refreshed = McpOAuthStore.get(config.url)!!
            assertNotEquals(record.accessToken, refreshed.accessToken)
            assertNotEquals(record.refreshToken, refreshed.refreshToken)
            assertEquals("Bearer ${refreshed.accessToken}", McpOAuth.currentAuthorizationHeader(config.url))
            assertEquals("Echo: y", manager.callTool("Gesch_tzt__echo", """{"message":"y"}""").content)

            // Der alte Refresh-Token ist verbraucht: der Refresh scheitert, der Cache wird geleert.
            McpOAuthStore.put(record.copy(expiresAtEpochSeconds = 1))
            assertFalse(McpOAuth.ensureToken(config))
            assertNull(McpOAuth.currentAuthorizationHeader(config.url))
        } finally {
            manager.closeAll()
            McpTestServers.stop(auth, upstream)
        }
    }
}
