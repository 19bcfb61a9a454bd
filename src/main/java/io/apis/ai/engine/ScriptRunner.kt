package io.apis.ai.engine

import io.apis.ai.model.CustomScript
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(ScriptRunner::class.java)

/**
 * Führt ein CustomScript als Kindprozess aus.
 *
 * Der Aufruf folgt dem bash-Vertrag:
 *   bash {scriptPath} {arg1} {arg2} …
 */
@Suppress("TooGenericExceptionCaught")
class ScriptRunner {

    data class Result(val output: String, val exitCode: Int) {
        val isError get() = exitCode != 0
    }

    private val TIMEOUT_SECONDS: Long = 600  // 10 Minuten
    private val MAX_OUTPUT_LINES = 5_000
    private val MAX_OUTPUT_BYTES = 2_000_000
    private val FLUSH_INTERVAL_NANOS = 100_000_000L

    /**
     * Führt ein Skript mit den angegebenen Argumenten aus.
     *
     * @param script     Das benutzerdefinierte Skript (name, path).
     * @param arguments  Argumente, die nach dem Skriptpfad übergeben werden.
     * @param onOutput   Empfängt die laufende Ausgabe blockweise.
     */
    suspend fun run(
        script: CustomScript,
        arguments: List<String>,
        onOutput: suspend (String) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        val cmd = buildList {
            add("bash")
            add(script.path)
            addAll(arguments)
        }

        log.info("Skript '{}' ausführen: {}", script.name, cmd.joinToString(" "))
        val readerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        try {
            val process = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()

            val output = StringBuilder()
            var lineCount = 0
            var byteCount = 0L
            // The reader drains stdout in its own coroutine while this thread blocks in waitFor.
            // Without it, a child that fills the pipe buffer would block and only end at the
            // timeout.
            val readerJob = readerScope.launch {
                val buffer = StringBuilder()
                var lastFlush = 0L
                process.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        // The full output is always kept. The line and byte limits only cap what
                        // onOutput receives.
                        output.appendLine(line)
                        lineCount++
                        byteCount += line.length + 1L
                        // Nur bis zu den Limits an den Aufrufer weiterreichen
                        if (lineCount <= MAX_OUTPUT_LINES && byteCount <= MAX_OUTPUT_BYTES) {
                            buffer.appendLine(line)
                        }
                        val now = System.nanoTime()
                        // onOutput gets chunks at most every 100 ms, and only when a new line
                        // arrives.
                        if (now - lastFlush > FLUSH_INTERVAL_NANOS) {
                            if (buffer.isNotEmpty()) { onOutput(buffer.toString()); buffer.setLength(0) }
                            lastFlush = now
                        }
                    }
                }
                // This sends whatever is still buffered after EOF.
                if (buffer.isNotEmpty()) onOutput(buffer.toString())
            }

            // Stopping the caller (a workflow or chat stop) ends the script and its children at once.
            val finished = try {
                runInterruptible { process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) }
            } catch (e: CancellationException) {
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
                throw e
            }

            if (!finished) {
                // Killing the process and its descendants closes the output stream, so the reader
                // reaches EOF and join below can return.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
                log.warn("Skript '{}' timeout nach {}s", script.name, TIMEOUT_SECONDS)
                readerJob.join()
                // Both a timeout and an exception report exit code -1, so isError is true.
                return@withContext Result("Timeout nach ${TIMEOUT_SECONDS}s. Das Skript wurde abgebrochen.", -1)
            }

            readerJob.join()
            val exitCode = process.exitValue()
            val outputText = output.toString().trim().ifBlank { "(Keine Ausgabe)" }
            log.info("Skript '{}' beendet: exit={} output_lines={}", script.name, exitCode, lineCount)
            Result(outputText, exitCode)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.error("Skript '{}' Fehler bei der Ausführung: {}", script.name, e.message)
            Result("Fehler bei der Skript-Ausführung: ${e.message}", -1)
        } finally {
            // Cancelling here stops the reader even when start or waitFor throws, so it never
            // outlives the call.
            readerScope.cancel()
        }
    }
}
