package io.apis.ai.mcp

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Starts the real npm MCP servers (stubs/install-mcp-test-servers.sh) and the Python stand-ins in stubs/. */
object McpTestServers {
    private val prefix = File("/tmp/apis-mcp-servers/node_modules/.bin")

    fun bin(name: String): String = File(prefix, name).also {
        check(it.canExecute()) { "$it fehlt: stubs/install-mcp-test-servers.sh ausführen" }
    }.path

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** server-everything over Streamable HTTP; returns the process and its /mcp URL. */
    fun startEverything(): Pair<Process, String> {
        val port = freePort()
        val pb = ProcessBuilder(bin("mcp-server-everything"), "streamableHttp").redirectErrorStream(true)
        pb.environment()["PORT"] = port.toString()
        val p = pb.start()
        awaitLine(p) { "listening on port" in it }
        return p to "http://127.0.0.1:$port/mcp"
    }

    /** A stand-in from stubs/ that prints "listening <port>"; returns the process and the port. */
    fun startStub(script: String, vararg args: String): Pair<Process, Int> {
        val p = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "0") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = awaitLine(p) { it.startsWith("listening ") }
        return p to line.removePrefix("listening ").trim().toInt()
    }

    private fun awaitLine(p: Process, match: (String) -> Boolean): String {
        val reader = p.inputStream.bufferedReader()
        val found = java.util.concurrent.CompletableFuture<String>()
        Thread {
            reader.lineSequence().forEach { if (!found.isDone && match(it)) found.complete(it) }
            found.completeExceptionally(IllegalStateException("Prozess endete ohne Startmeldung"))
        }.apply { isDaemon = true }.start()
        return found.get(60, TimeUnit.SECONDS)
    }

    fun stop(vararg processes: Process?) = processes.filterNotNull().forEach { p ->
        p.descendants().forEach { it.destroy() }
        p.destroy()
        p.waitFor(5, TimeUnit.SECONDS)
    }
}
