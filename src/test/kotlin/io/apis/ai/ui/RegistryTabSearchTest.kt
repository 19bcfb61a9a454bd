/*
 * Tests the registry tab's search and load-more actions against a local HttpServer that plays the
 * registry. Both actions share the same five state holders, so what search writes (entries,
 * cursor, error, loading) is what load-more reads. The server serves a first page that points at
 * cursor p2, a last page with a null cursor, and a 500 error for the query "broken".
 */
package io.apis.ai.ui

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import io.apis.ai.mcp.McpRegistry
import io.apis.ai.model.McpLibraryEntry
import io.apis.ai.ui.components.RegistryTabSearchFirst
import io.apis.ai.ui.components.RegistryTabSearchThird
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RegistryTabSearchTest {
    /**
     * Port 0 lets the OS pick a free port; the test reads it back from server.address when it sets
     * the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/servers") { ex ->
            val q = ex.requestURI.query.orEmpty()
            // The order of the cases matters: "broken" fails first, then cursor p2 gives the last
            // page, and any other query gives the first page, which points to p2.
            val (status, body) = when {
                "search=broken" in q -> 500 to "kaputt"
                "cursor=p2" in q -> 200 to page("org/two", null)
                else -> 200 to page("org/one", "p2")
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Builds one page with a single server of the given name and a streamable-http remote; a null
     * cursor is written as JSON null, which marks the last page.
     */
    private fun page(name: String, cursor: String?) =
        """{"servers":[{"server":{"name":"$name","remotes":[{"type":"streamable-http","url":"http://127.0.0.1/mcp"}]}}],""" +
            """"metadata":{"nextCursor":${cursor?.let { "\"$it\"" } ?: "null"}}}"""

    @AfterTest
    fun stop() {
        // Clearing the base URL makes later tests fall back to the default registry address.
        System.clearProperty(McpRegistry.BASE_URL_PROPERTY)
        server.stop(0)
    }

    @Test
    fun searchStartsOverLoadMoreAppendsAndFailuresKeepTheList() = runBlocking {
        System.setProperty(McpRegistry.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/servers")
        val query = mutableStateOf("")
        val loading = mutableStateOf(false)
        val error = mutableStateOf("")
        val cursor = mutableStateOf<String?>(null)
        val entries = mutableStateOf<List<McpLibraryEntry>>(emptyList())
        val search = RegistryTabSearchFirst(query, loading, error, cursor, entries)
        val more = RegistryTabSearchThird(query, loading, error, cursor, entries)

        // Search loads the first page and sets cursor p2; more then appends the second page, and
        // the test expects the titles to be the names' last segments.
        search(this)
        more(this)
        assertEquals(listOf("one", "two"), entries.value.map { it.title })
        more(this) // no further page
        assertEquals(2, entries.value.size)

        query.value = "broken"
        search(this)
        // A failing search must put the HTTP status into error, keep the two entries already
        // listed, and leave loading false.
        assertTrue(error.value.contains("500"))
        assertEquals(2, entries.value.size)
        assertFalse(loading.value)
    }
}
