/*
 * Tests McpManager against real MCP servers: a filesystem server over stdio and the everything
 * server over streamable HTTP, both taken from McpTestServers, plus commands that fail. Each test
 * connects with connectAll and checks serverStatuses. It then calls tools by the names the manager
 * gives them: the server's name, two underscores and the tool name. closeAll sits in finally, so
 * the servers are stopped even when an assert fails.
 */
package io.apis.ai.mcp

import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.McpServerType
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class McpManagerTest {

    @Test
    fun `stdio server - tools under the program's names, call reads text, a dead process is restarted`() = runBlocking {
        val dir = Files.createTempDirectory("mcp-fs")
        val file = dir.resolve("notiz.txt").also { Files.writeString(it, "Hallo aus der Datei") }
        // The filesystem server is given the temporary folder as its only argument, which is where
        // it reads files.
        val config = McpServerConfig(id = "fs", name = "Dateien", command = McpTestServers.bin("mcp-server-filesystem"),
            args = listOf(dir.toString()))
        val manager = McpManager()
        try {
            manager.connectAll(listOf(config))
            val status = manager.serverStatuses().single()
            assertEquals(McpConnectionStatus.CONNECTED, status.status, status.errorMessage)
            val names = manager.allTools().map { it.name }
            assertTrue("Dateien__read_text_file" in names, names.toString())
            assertEquals("fs", manager.serverIdOfTool("Dateien__read_text_file"))

            // toRealPath resolves any symbolic links in the temporary path before it is sent as
            // the tool argument.
            val args = """{"path":"${file.toRealPath()}"}"""
            val result = manager.callTool("Dateien__read_text_file", args)
            assertEquals(false, result.isError, result.content)
            assertTrue("Hallo aus der Datei" in result.content, result.content)

            // Ist der Prozess weg, verbindet der nächste Aufruf den Server neu.
            val process = manager.connectedServers.getValue("fs").process!!
            // destroyTree kills the process and its children, so the next call finds a dead
            // process.
            NpmPackageWarmup.destroyTree(process)
            val again = manager.callTool("Dateien__read_text_file", args)
            assertTrue("Hallo aus der Datei" in again.content, again.content)
            // A different pid shows that the call started a new process instead of reusing the old
            // one.
            assertTrue(manager.connectedServers.getValue("fs").process!!.pid() != process.pid())

            // A second server under the same name gets its own tool names, and its calls reach it.
            val dir2 = Files.createTempDirectory("mcp-fs2")
            val file2 = dir2.resolve("zweite.txt").also { Files.writeString(it, "Zweiter Server") }
            // Reconnects with both configs. The second shares the name Dateien, so its tools get a
            // 2 suffix while the first keeps its names, and each name maps to its own server id.
            manager.connectAll(listOf(config, config.copy(id = "fs2", args = listOf(dir2.toString()))))
            assertEquals("fs", manager.serverIdOfTool("Dateien__read_text_file"))
            assertEquals("fs2", manager.serverIdOfTool("Dateien__read_text_file2"))
            val second = manager.callTool("Dateien__read_text_file2", """{"path":"${file2.toRealPath()}"}""")
            assertTrue("Zweiter Server" in second.content, second.content)
        } finally {
            manager.closeAll()
        }
    }

    @Test
    fun `streamable HTTP server - call returns text and an image attachment`() = runBlocking {
        val (server, url) = McpTestServers.startEverything()
        val manager = McpManager()
        try {
            val config = McpServerConfig(id = "ev", name = "Everything", type = McpServerType.HTTP, url = url)
            manager.connectAll(listOf(config))
            assertEquals(McpConnectionStatus.CONNECTED, manager.serverStatuses().single().status)
            val names = manager.toolsForServerIds(listOf("ev")).map { it.name }
            assertTrue("Everything__echo" in names && "Everything__get-tiny-image" in names, names.toString())

            assertEquals("Echo: hallo", manager.callTool("Everything__echo", """{"message":"hallo"}""").content)
            val image = manager.callTool("Everything__get-tiny-image", "{}")
            assertEquals(false, image.isError)
            val attachment = image.images.single()
            assertEquals("image/png", attachment.mimeType)
            assertEquals("Everything__get-tiny-image", attachment.name)
            // The base64 data must decode to a PNG, whose signature starts with the byte 0x89.
            val png = java.util.Base64.getDecoder().decode(attachment.base64)
            assertEquals(0x89.toByte(), png[0])
            // Besides the attachment, the text content carries a note naming the image type.
            assertTrue("[Bild vom Tool: image/png" in image.content, image.content)
        } finally {
            manager.closeAll()
            McpTestServers.stop(server)
        }
    }

    @Test
    fun `a server that fails to start reports FAILED with its stderr tail`() = runBlocking {
        val manager = McpManager()
        val broken = McpServerConfig(id = "b", name = "Kaputt", command = "sh",
            args = listOf("-c", "echo 'config missing: API_KEY=geheim123' >&2; exit 3"))
        val missing = McpServerConfig(id = "m", name = "Fehlt", command = "apis-ai-no-such-command")
        // A disabled config is not started and gets no status, so only b and m are listed.
        val off = McpServerConfig(id = "o", name = "Aus", command = "sh", enabled = false)
        manager.connectAll(listOf(broken, missing, off))
        val byId = manager.serverStatuses().associateBy { it.config.id }
        assertEquals(setOf("b", "m"), byId.keys)
        val failed = byId.getValue("b")
        assertEquals(McpConnectionStatus.FAILED, failed.status)
        // The value after API_KEY= is shown masked as *** in the stderr tail.
        assertTrue("config missing: API_KEY=***" in failed.errorMessage!!, failed.errorMessage)
        assertTrue("geheim123" !in failed.errorMessage!!)
        assertEquals(McpConnectionStatus.FAILED, byId.getValue("m").status)
        assertTrue("apis-ai-no-such-command" in byId.getValue("m").errorMessage!!)

        // Failed servers register no tools, so calling one gives an error result instead of
        // throwing.
        val unknown = manager.callTool("Kaputt__tool", "{}")
        assertTrue(unknown.isError)
        assertEquals("Unbekanntes MCP-Tool: Kaputt__tool", unknown.content)
    }
}
