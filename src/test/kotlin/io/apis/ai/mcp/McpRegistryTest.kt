package io.apis.ai.mcp

import io.apis.ai.model.McpServerType
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** McpRegistry against stubs/mcp_registry_server.py, pointed there by -Dapis-ai.mcp.registry.url. */
class McpRegistryTest {
    private val servers = """[
      {"name":"io.example/wetter","title":"Wetter","description":"Wetterdaten","version":"1.0.0",
       "remotes":[{"type":"streamable-http","url":"https://wetter.example/mcp","headers":[{"name":"Authorization"}]}]},
      {"name":"io.example/wetter","version":"0.9.0","remotes":[{"type":"sse","url":"https://alt.example/sse"}]},
      {"name":"io.example/dateien","description":"Dateien","version":"2.0.0",
       "packages":[{"registryType":"npm","identifier":"@example/dateien","runtimeArguments":[{"value":"-y"}],
         "environmentVariables":[{"name":"ROOT","isRequired":true},{"name":"OPT"}]}]},
      {"name":"io.example/python","version":"1.0.0","packages":[{"registryType":"pypi","identifier":"py-mcp",
         "runtimeArguments":[{"type":"named","name":"--python","value":"3.12"}]}]},
      {"name":"io.example/container","version":"1.0.0","packages":[{"registryType":"oci","identifier":"img"}]},
      {"name":"io.example/wetter-alt","version":"1.0.0","remotes":[{"type":"sse","url":"https://x.example/sse"}]}
    ]"""

    @Test
    fun `search and load more through cursor pages`() = runBlocking {
        val data = Files.createTempFile("registry", ".json").also { Files.writeString(it, servers) }
        val (stub, port) = McpTestServers.startStub("mcp_registry_server.py", "--data", data.toString())
        System.setProperty(McpRegistry.BASE_URL_PROPERTY, "http://127.0.0.1:$port/v0/servers")
        try {
            val first = McpRegistry.fetch(limit = 2)
            assertEquals(listOf("registry:io.example/dateien"), first.entries.map { it.id }) // container skipped
            val second = McpRegistry.fetch(cursor = first.nextCursor, limit = 2)
            assertEquals(listOf("registry:io.example/python", "registry:io.example/wetter"), second.entries.map { it.id })
            val third = McpRegistry.fetch(cursor = second.nextCursor, limit = 2)
            assertTrue(third.entries.isEmpty()) // wetter-alt offers only SSE
            assertNull(third.nextCursor)

            val found = McpRegistry.fetch(query = " wetter ")
            val wetter = found.entries.single()
            assertEquals("Wetter", wetter.title)
            assertEquals(McpServerType.HTTP, wetter.template.type)
            assertEquals("https://wetter.example/mcp", wetter.template.url)
            assertTrue(wetter.description.startsWith("Wetterdaten\n\nAuthorization-Header"), wetter.description)

            val npm = first.entries.single().template
            assertEquals("npx", npm.command)
            assertEquals(listOf("-y", "@example/dateien"), npm.args)
            assertTrue(first.entries.single().description.endsWith("Benötigt Umgebungsvariablen: ROOT."))
            assertEquals("uvx", second.entries.first().template.command)
            assertEquals(listOf("--python", "3.12", "py-mcp"), second.entries.first().template.args)
        } finally {
            System.clearProperty(McpRegistry.BASE_URL_PROPERTY)
            McpTestServers.stop(stub)
        }
    }

    @Test
    fun `an HTTP error from the registry is reported`() {
        val (stub, port) = McpTestServers.startStub("mcp_registry_server.py", "--data", "/nonexistent")
        System.setProperty(McpRegistry.BASE_URL_PROPERTY, "http://127.0.0.1:$port/v0/servers")
        try {
            val e = runCatching { runBlocking { McpRegistry.fetch(limit = 500) } }.exceptionOrNull()
            assertTrue(e is IllegalStateException && "HTTP 400" in e.message!!, e.toString())
        } finally {
            System.clearProperty(McpRegistry.BASE_URL_PROPERTY)
            McpTestServers.stop(stub)
        }
    }
}
