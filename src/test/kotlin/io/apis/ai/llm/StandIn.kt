/*
 * Runs the python LLM server script as a child process and reads its port from the first line of
 * output.
 */
package io.apis.ai.llm

import java.io.File

/** Starts stubs/llm/llm_server.py on a free loopback port and stops it on close. */
class StandIn(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/llm/llm_server.py", "--port", "0") + args)
        .redirectErrorStream(true).start()
    /**
     * Blocks until the first output line arrives; the text after its last colon is the port, and a
     * missing or non-numeric value throws.
     */
    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.substringAfterLast(':')?.toIntOrNull() ?: error("stand-in did not start")
    val base = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        val stubsDir = File("stubs").absoluteFile
    }
}
