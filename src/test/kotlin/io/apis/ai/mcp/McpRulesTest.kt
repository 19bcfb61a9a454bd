package io.apis.ai.mcp

import io.modelcontextprotocol.kotlin.sdk.types.EmbeddedResource
import io.modelcontextprotocol.kotlin.sdk.types.BlobResourceContents
import io.modelcontextprotocol.kotlin.sdk.types.ImageContent
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.apis.ai.util.ExecutableResolver
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class McpRulesTest {

    @Test
    fun `tool names keep only function-name characters and stay unique`() {
        assertEquals("My_Server__get-data", sanitizeToolName("My Server__get-data!"))
        assertEquals("tool", sanitizeToolName("!!"))
        assertEquals("search3", uniqueToolName("search", setOf("search", "search2")))
    }

    @Test
    fun `on Windows a command named with its extension is found and batch arguments are quoted for cmd`() {
        val dir = Files.createTempDirectory("apis-bin")
        val tool = Files.createFile(dir.resolve("tool.cmd")).toFile().absolutePath
        assertEquals(tool, ExecutableResolver.resolve("tool.cmd", dir.toString(), windows = true))
        val argv = ExecutableResolver.processCommand(tool, listOf("a&b", "c|d", "plain"), windows = true)
        assertEquals("\"\"$tool\" \"a&b\" \"c|d\" plain\"", argv.last())
    }

    @Test
    fun `result images are capped at four and non-images stay text`() {
        val png = ImageContent(data = "iVBORw0KGgo=", mimeType = "image/png")
        val blocks = listOf(TextContent("a")) + List(5) { png } +
            ImageContent(data = "", mimeType = "image/png") + ImageContent(data = "AAAA", mimeType = "text/plain") +
            EmbeddedResource(BlobResourceContents(blob = "R0lGOD==", uri = "mem://g", mimeType = "image/gif"))
        val formatted = McpManager().formatContent(blocks, "")
        assertEquals(4, formatted.images.size)
        assertEquals("Tool-Bild", formatted.images.first().name)
        assertEquals(4, Regex("nicht übernommen").findAll(formatted.text).count())
        assertTrue(formatted.text.startsWith("a\n[Bild vom Tool: image/png, 0 KB]"))
    }
}
