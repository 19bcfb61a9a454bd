package io.apis.ai.mcp

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class McpOAuthStoreTest {
    private val dir = Files.createTempDirectory("mcp-oauth-store")

    @BeforeTest
    fun store() {
        McpOAuthStore.dirOverride = dir
        McpOAuthStore.clearCacheForTest()
    }

    @AfterTest
    fun reset() {
        McpOAuthStore.dirOverride = null
        McpOAuthStore.clearCacheForTest()
    }

    @Test
    fun `store keeps records per URL and an unreadable file counts as empty`() {
        Files.writeString(dir.resolve("mcp-oauth.json"), "{kaputt")
        assertNull(McpOAuthStore.get("http://a/mcp"))
        McpOAuthStore.put(McpOAuthRecord("http://a/mcp", accessToken = "t"))
        McpOAuthStore.clearCacheForTest()
        assertEquals("t", McpOAuthStore.get("http://a/mcp")?.accessToken)
        McpOAuthStore.remove("http://a/mcp")
        McpOAuthStore.clearCacheForTest()
        assertNull(McpOAuthStore.get("http://a/mcp"))
    }

    @Test
    fun `token validity honours the clock skew`() {
        val r = McpOAuthRecord("u", accessToken = "t", expiresAtEpochSeconds = 1000)
        assertTrue(r.isAccessTokenValid(nowEpochSeconds = 939))
        assertFalse(r.isAccessTokenValid(nowEpochSeconds = 940))
        assertTrue(r.copy(expiresAtEpochSeconds = null).isAccessTokenValid())
        assertFalse(r.copy(accessToken = " ").isAccessTokenValid())
    }
}
