/*
 * Tests update detection against a local HTTP server whose answers are set per path in routes. The
 * init block points the version-check and website properties of AppVersion at this server, and
 * stop shuts the server down and clears both properties after each test. Since each test gets a
 * fresh instance, each one also gets its own server and empty routes. The cases cover a JSON
 * version file, falling back to the website page when that file is missing, an error when both are
 * missing, and numeric version comparison.
 */
package io.apis.ai.update

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UpdateCheckerTest {
    private val routes = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Port 0 lets the OS pick a free loopback port; base reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val (status, body) = routes[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body at all, whereas 0 would start a chunked
            // response.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    init {
        System.setProperty(AppVersion.VERSION_CHECK_URL_PROPERTY, "$base/version.json")
        System.setProperty(AppVersion.WEBSITE_URL_PROPERTY, "$base/")
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        System.clearProperty(AppVersion.VERSION_CHECK_URL_PROPERTY)
        System.clearProperty(AppVersion.WEBSITE_URL_PROPERTY)
    }

    @Test
    fun `a newer version on the server is reported with its link and notes`() = runBlocking<Unit> {
        routes["/version.json"] = 200 to """{"version":"0.2.0","url":"$base/download","releaseNotes":"Neu","extra":1}"""
        // The controller calls the checker with the built-in version only.
        val state = UpdateChecker.checkForUpdates(currentVersion = "0.1.45")
        // 0.2.0 is newer than 0.1.45, so the state carries both versions, the link and the notes;
        // the unknown extra field does not break parsing.
        assertEquals(UpdateState.UpdateAvailable("0.1.45", "0.2.0", "$base/download", "Neu"), state)

        assertEquals(UpdateState.UpToDate("0.2.0"), UpdateChecker.checkForUpdates(currentVersion = "0.2.0"))
    }

    @Test
    fun `without version json the website is scraped, without both it is an error`() = runBlocking<Unit> {
        // No /version.json route is set, so the checker falls back to the page at the website URL;
        // the version-tag span yields 0.1.50 with its leading v removed.
        routes["/"] = 200 to """<html><span class="version-tag">v0.1.50</span></html>"""
        val state = assertIs<UpdateState.UpdateAvailable>(UpdateChecker.checkForUpdates(currentVersion = "0.1.45"))
        assertEquals("0.1.50" to "$base/", state.latestVersion to state.websiteUrl)

        routes.clear()
        // With every route gone, each request gets a 404 and the result is Error.
        assertIs<UpdateState.Error>(UpdateChecker.checkForUpdates(currentVersion = "0.1.45"))
    }

    @Test
    fun `versions compare by numeric parts`() {
        // Parts compare as numbers, so 100 beats 45, although "100" sorts before "45" as text.
        assertTrue(AppVersion.isNewer("0.1.100", "0.1.45"))
        // The v prefix and the -beta suffix still leave 1 greater than 0.
        assertTrue(AppVersion.isNewer("v1.0.0-beta", "0.9.9"))
        // A missing trailing part does not make 1.2 newer than 1.2.0.
        assertFalse(AppVersion.isNewer("1.2", "1.2.0"))
        // A non-numeric part keeps 1.x from counting as newer, even against 0.0.1.
        assertFalse(AppVersion.isNewer("1.x", "0.0.1"))
    }
}
