package io.apis.ai.speech

import io.apis.ai.model.AppSettings

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.Speech.LocalWhisperServer")

/**
 * Verwaltet optional einen lokalen `whisper-server` (whisper.cpp) als Kindprozess der App;
 * beim Beenden des Programms wird er per Shutdown-Hook gestoppt.
 */
class LocalWhisperServer {

    // Handle of the process this instance launched; it is null when nothing is managed or when an
    // external server was found.
    @Volatile private var process: Process? = null
    @Volatile private var running: Boolean = false
    // Port the managed process was started with; the next start compares it with the settings to
    // decide whether to restart.
    @Volatile private var managedPort: Int? = null
    // Lets installShutdownHook register a single hook, however many times start succeeds.
    @Volatile private var shutdownHookInstalled: Boolean = false

    // Reports the flag, not process liveness, so a managed process that exits after becoming ready
    // still reads as running until start or stop clears it.
    val isRunning: Boolean get() = running

    /**
     * Startet den Server (falls nicht schon ein von uns gestarteter Prozess läuft). [healthCheck]
     * prüft, ob der konfigurierte Endpoint antwortet — ist dort bereits ein Server erreichbar
     * (extern gestartet), wird kein zweiter gestartet.
     */
    suspend fun start(settings: AppSettings, healthCheck: suspend () -> Boolean): WhisperServerResult {
        // Only a live process launched here counts. On the same port nothing is done; on a
        // different port it is stopped so a new one can bind the new port.
        if (running && process?.isAlive == true) {
            if (managedPort == settings.whisperServerPort) {
                return WhisperServerResult(true, "Der Server läuft bereits.")
            }
            log.info("Port des lokalen Whisper-Servers geändert ({} -> {}), starte neu", managedPort, settings.whisperServerPort)
            stop()
        }
        // Runs after any managed process was stopped, so an answer here comes from some other
        // server; state is cleared and no second process is launched.
        if (healthCheck()) {
            log.info("Whisper-Server antwortet bereits auf {} (nicht vom Programm gestartet)", settings.speechBaseUrl)
            process = null
            running = false
            managedPort = null
            return WhisperServerResult(true, "Ein Whisper-Server läuft bereits auf Port ${settings.whisperServerPort}.")
        }

        // A blank binary setting falls back to the plain name whisper-server, which ProcessBuilder
        // resolves through PATH.
        val binary = settings.whisperServerBinary.ifBlank { "whisper-server" }
        val model = settings.whisperModelPath.trim()
        if (model.isEmpty()) {
            return WhisperServerResult(false, "Kein Whisper-Modellpfad konfiguriert.")
        }
        if (!File(model).isFile) {
            return WhisperServerResult(false, "Modelldatei nicht gefunden: $model")
        }

        // Helper shared by the launch and wait failure paths; it resets managed state so that
        // isRunning and the next start see no process.
        fun startFailure(e: Exception): WhisperServerResult {
            running = false
            process = null
            managedPort = null
            log.warn("Whisper-Server konnte nicht gestartet werden: {}", e.message)
            return WhisperServerResult(
                false,
                "Konnte '$binary' nicht starten: ${e.message}. Ist whisper.cpp installiert und im PATH?",
            )
        }

        val stateDir = stateDir()
        // Not inside a try block, so an IOException from creating the directory propagates to the
        // caller of start.
        Files.createDirectories(stateDir)
        val logFile = stateDir.resolve("whisper.log").toFile()
        val command = listOf(
            binary,
            "-m", model,
            "--host", "127.0.0.1",
            "--port", settings.whisperServerPort.toString(),
        )
        log.info("Starte lokalen Whisper-Server: {}", command.joinToString(" "))
        // State is recorded as soon as the process exists, before readiness is known, so stop or
        // the shutdown hook can end it even during the wait loop.
        val started = try {
            // stderr is merged into stdout and both are appended to whisper.log, so output from
            // earlier runs is kept.
            val p = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
                .start()
            process = p
            running = true
            managedPort = settings.whisperServerPort
            installShutdownHook()
            p
        } catch (e: Exception) {
            return startFailure(e)
        }

        // Warten, bis der Server antwortet — oder bis der Prozess stirbt.
        return try {
            var waited = 0
            var ready = false
            // At most 60 health checks with one-second delays in between, so roughly a minute plus
            // check time; the loop ends early once the process exits.
            while (waited < 60 && started.isAlive) {
                if (healthCheck()) { ready = true; break }
                delay(1_000)
                waited++
            }
            when {
                // Readiness wins. A dead process is a failure. A process still alive but silent
                // after 60 tries is still reported as success, with its state kept so stop can end
                // it.
                ready -> {
                    log.info("Lokaler Whisper-Server bereit (PID {})", started.pid())
                    WhisperServerResult(true, "Lokaler Whisper-Server gestartet (Port ${settings.whisperServerPort}).")
                }
                !started.isAlive -> {
                    running = false
                    process = null
                    managedPort = null
                    WhisperServerResult(false, "Der Server wurde beendet. Details: ${logFile.absolutePath}")
                }
                else -> WhisperServerResult(true, "Server gestartet, antwortet aber noch nicht. Log: ${logFile.absolutePath}")
            }
        } catch (e: Exception) {
            // Reached when the wait throws, for example on coroutine cancellation during delay;
            // the launched process is killed before startFailure clears the state.
            started.destroy()
            startFailure(e)
        }
    }

    /** Stoppt einen vom Programm gestarteten Prozess. Beendet keine extern gestarteten Server. */
    fun stop(): WhisperServerResult {
        // State is cleared before destroying, so isRunning turns false immediately and a repeated
        // call finds nothing to stop.
        val p = process
        process = null
        running = false
        managedPort = null
        return if (p != null && p.isAlive) {
            try {
                p.destroy()
                // A graceful destroy comes first, then a forced kill if the process has not exited
                // within 5 seconds.
                if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly()
                log.info("Lokalen Whisper-Server gestoppt")
                WhisperServerResult(true, "Lokaler Whisper-Server gestoppt.")
            } catch (e: Exception) {
                WhisperServerResult(false, "Server konnte nicht gestoppt werden: ${e.message}")
            }
        } else {
            // Also the result after an external server was detected, because process is null then.
            WhisperServerResult(true, "Kein vom Programm gestarteter Server aktiv.")
        }
    }

    private fun installShutdownHook() {
        // Double-checked: the volatile read skips locking once the hook exists, and the recheck
        // under the lock keeps two concurrent callers from adding two hooks.
        if (shutdownHookInstalled) return
        synchronized(this) {
            if (shutdownHookInstalled) return
            // runCatching keeps a failing stop from throwing inside the shutdown thread.
            Runtime.getRuntime().addShutdownHook(Thread({ runCatching { stop() } }, "Apis-WhisperServer-Shutdown"))
            shutdownHookInstalled = true
        }
    }

    private fun stateDir(): Path {
        // Uses XDG_STATE_HOME when set and non-blank, else ~/.local/state; with home /home/u the
        // log lands in /home/u/.local/state/apis-ai/whisper.log.
        val base = System.getenv("XDG_STATE_HOME")
            ?.takeIf { it.isNotBlank() }
            ?: Paths.get(System.getProperty("user.home"), ".local", "state").toString()
        return Paths.get(base, "apis-ai")
    }
}
