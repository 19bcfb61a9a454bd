package io.apis.ai.llm

import io.apis.ai.model.LlamaPhase
import io.apis.ai.model.LlamaServerArg
import io.apis.ai.model.ProviderConfig
import io.apis.ai.storage.AppPaths
import io.apis.ai.util.ExecutableResolver
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Startet einen lokalen `llama-server` automatisch, wenn ein Llama-Provider
 * ([io.apis.ai.model.ProviderConfig.isLlamaProvider]) ihn benötigt.
 *
 * Der Server läuft als Kind-Prozess dieser JVM:
 *
 *  - **nur Loopback**: ein automatischer Start auf einem Nicht-Loopback-Host wird verweigert.
 *  - **Beenden beim Programmende**: ein JVM-ShutdownHook ruft [stop] auf.
 *  - **Idle-Timer**: nach [io.apis.ai.model.ProviderConfig.llamaServerIdleStopMinutes]
 *    Minuten ohne Anfrage stoppt der Watchdog den Server und gibt den VRAM frei.
 *
 * Starten und Stoppen sind über einen [Mutex] serialisiert.
 */
object LocalLlamaServer {

    /**
     * Mutex is not reentrant. stop() therefore takes no lock of its own, so ensureStarted and
     * stopForIdle can call it while holding this mutex. stopManually and the shutdown hook call
     * stop() without it.
     */
    private val mutex = Mutex()

    /** Der von Apis gestartete Server (Kind-Prozess dieser JVM) oder `null`. */
    @Volatile private var process: Process? = null

    /** Basis-URL, unter der [process] erreichbar ist. */
    @Volatile private var managedBase: String? = null

    /** Modellname, mit dem [process] gestartet wurde. */
    @Volatile private var managedModel: String? = null

    /** Datei-Pfad des geladenen Modells des von Apis gestarteten Servers (`-m` / `--model`). */
    @Volatile private var managedModelPath: String? = null

    /** Der zuletzt benutzte llama-server-Startbefehl (aufgelöstes Binary oder Name). */
    @Volatile private var managedBinary: String = "llama-server"

    /** Die Slot-Cache-Wiederherstellung wurde für den aktuellen Server bereits angestoßen. */
    private val slotRestored = AtomicBoolean(false)
    @Volatile private var hookInstalled = false

    /** Der Server wurde wegen Inaktivität oder manuell gestoppt → kein Hintergrund-Start. */
    @Volatile private var idleStopped = false

    /** Grund des letzten gescheiterten Starts (Mensch-lesbar), oder `null`. */
    @Volatile private var lastStartFailure: String? = null
    /**
     * SupervisorJob keeps a failed watchdog job from cancelling the scope, so ensureIdleWatchdog
     * can launch a new one.
     */
    private val idleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var idleJob: Job? = null
    internal val idleWatchdog = LlamaIdleWatchdog(
        stopIdleServer = ::stopForIdle,
    )

    /**
     * False for an adopted, externally started server, even if it answers.
     */
    val isRunning: Boolean get() = process?.isAlive == true

    /** Der letzte gescheiterte Start (Mensch-lesbar), oder `null`. */
    fun lastStartFailure(): String? = lastStartFailure

    /** Meldet den Beginn einer Anfrage an den Idle-Watchdog. */
    fun onRequestStarted(config: ProviderConfig) {
        idleWatchdog.configure(config.llamaServerIdleStopMinutes)
        idleWatchdog.requestStarted()
        ensureIdleWatchdog()
    }

    /** Meldet das Ende einer Anfrage an den Idle-Watchdog. */
    fun onRequestFinished() = idleWatchdog.requestFinished()

    /** Stellt den Inaktivitätstimer ohne Serverneustart neu ein. */
    fun setIdleStopMinutes(minutes: Int) = idleWatchdog.configure(minutes)

    /**
     * Stoppt den Server bewusst. Danach startet [ensureStarted] ihn nur noch bei
     * Aufrufen mit `allowRestartAfterIdleStop = true` neu.
     */
    fun stopManually() {
        // Set before stop() so that callers with allowRestartAfterIdleStop = false do not start it
        // again.
        idleStopped = true
        stop()
    }

    /** Basis-URL aus [io.apis.ai.model.ProviderConfig.baseUrl] ohne abschließendes `/` und `/v1`. */
    fun baseOf(config: ProviderConfig): String =
        config.baseUrl.trimEnd('/').removeSuffix("/v1")

    /** Sucht das llama-server-Binary auf dieselbe Weise wie der Start. */
    fun resolveBinary(): String? = findExecutable("llama", "llama-server")

    /** Kanonische URL mit explizitem Host und Port. */
    fun normalizedBase(config: ProviderConfig): String {
        val base = baseOf(config)
        return "http://${hostOf(base)}:${portOf(base)}"
    }

    /** Host aus `http://host:port` (ohne Port); Default `127.0.0.1`. */
    private fun hostOf(base: String): String =
        base.substringAfter("//").substringBefore(":").ifBlank { "127.0.0.1" }
            .let { if (it == "localhost") "127.0.0.1" else it }

    /** Port aus `http://host:port` oder Default `8080`. */
    private fun portOf(base: String): String =
        base.substringAfterLast(":").takeIf { it.toIntOrNull() != null } ?: "8080"

    /**
     * Modell und Basis-URL des von Apis gestarteten Servers, oder `null`, wenn Apis
     * keinen laufenden Server führt oder ihn für eine andere Basis-URL gestartet hat.
     */
    fun snapshot(config: ProviderConfig): LlamaServerSnapshot? {
        val base = baseOf(config)
        if (process?.isAlive != true || managedBase != base) return null
        val model = resolveLlamaModel(config)
        // Binary and model path come from the running server, while args, context window and slot
        // directory come from the config passed in now. The preview can therefore differ from the
        // command the server was actually started with.
        val command = buildLlamaServerCommand(
            binary = managedBinary,
            modelPath = managedModelPath,
            host = hostOf(base),
            port = portOf(base),
            baseArgs = config.llamaArgs,
            modelArgs = llamaModelArgs(config, model),
            defaultContext = config.contextWindow,
            slotSavePath = llamaSlotSaveDir(),
        )
        return LlamaServerSnapshot(
            base = base,
            modelName = managedModel,
            modelPath = managedModelPath,
            preview = command.preview,
        )
    }

    /** Vorschau des Startbefehls ohne Serverstart. */
    fun previewCommand(config: ProviderConfig): String {
        snapshot(config)?.let { return it.preview }
        // Falls back to the plain name when no binary is found, so a preview is always produced.
        val model = resolveLlamaModel(config)
        val command = buildLlamaServerCommand(
            binary = findExecutable("llama", "llama-server") ?: "llama-server",
            modelPath = model.path,
            host = hostOf(baseOf(config)),
            port = portOf(baseOf(config)),
            baseArgs = config.llamaArgs,
            modelArgs = llamaModelArgs(config, model),
            defaultContext = config.contextWindow,
            slotSavePath = llamaSlotSaveDir(),
        )
        return command.preview
    }

    /**
     * Stellt sicher, dass ein lokaler Server für [config] läuft. No-op für andere
     * Provider und bei ausgeschaltetem Autostart. Antwortet auf der Basis-URL bereits ein
     * fremder Server ([healthCheck]), wird er übernommen statt gestartet. Ein eigener Server
     * für dasselbe Modell wird weiterverwendet, einer für ein anderes Modell neu gestartet.
     * [awaitReady] steuert, ob bis "bereit" gewartet oder der Start nur angestoßen wird;
     * [onPhase] meldet die Startphasen. Nach einem Idle-Stopp starten nur Aufrufe mit
     * [allowRestartAfterIdleStop] den Server neu.
     */
    suspend fun ensureStarted(
        config: ProviderConfig,
        awaitReady: Boolean = true,
        healthCheck: suspend () -> Boolean = { isReachable(baseOf(config)) },
        onNotice: (String) -> Unit = {},
        onPhase: suspend (LlamaPhase?) -> Unit = {},
        allowRestartAfterIdleStop: Boolean = true,
    ) {
        if (!config.isLlamaProvider) return
        // Nach einem Idle-Stopp starten nur Aufrufer mit allowRestartAfterIdleStop den Server neu.
        if (idleStopped && !allowRestartAfterIdleStop) {
            log.debug("Llama-Server wurde nach Inaktivität gestoppt; Hintergrund-Start wird bis zum nächsten Request übersprungen.")
            return
        }
        // Any caller allowed to restart clears the idle flag here, even if autostart is off and
        // nothing is started below.
        if (allowRestartAfterIdleStop) idleStopped = false
        val base = baseOf(config)
        val host = hostOf(base)
        val port = portOf(base)
        // Clears any earlier phase before a possible start.
        onPhase(null)
        if (!config.autoStartLlama) {
            val reachable = healthCheck()
            log.info(
                "Autostart aus: Apis AI startet keinen Llama-Server auf {} ({}).",
                base, if (reachable) "laufender Server wird nur genutzt" else "es antwortet dort nichts",
            )
            return
        }

        val model = resolveLlamaModel(config)
        model.warning?.let {
            log.warn(it)
            onNotice(it)
        }
        mutex.withLock {
            if (process?.isAlive == true && managedBase != base) {
                log.info("Llama-Provider-URL geändert ({} -> {}); stoppe alten Server", managedBase, base)
                stop()
            }
            // Toter Kindprozess: Zustand zurücksetzen, damit unten neu gestartet wird.
            if (process?.isAlive != true) {
                // managedBase is left as is; the checks below all test process first.
                process = null
                managedModel = null
                managedModelPath = null
                slotRestored.set(false)
            }
            // Kein eigener Server, aber auf der Basis-URL antwortet bereits einer: übernehmen.
            if (process?.isAlive != true && healthCheck()) {
                log.info(
                    "Laufender Llama-Server auf {} wird übernommen; Änderungen an Modell/Flags wirken erst nach dessen Neustart.",
                    base,
                )
                onNotice(
                    "Ein bereits laufender Server auf $base wird übernommen; " +
                        "Modell- und Flag-Änderungen wirken erst nach dessen Neustart.",
                )
                lastStartFailure = null
                return
            }
            // Eigener Server für exakt dieses Modell: weiterverwenden statt neu starten.
            if (process?.isAlive == true && managedBase == base &&
                managedModel == model.name && managedModelPath == model.path) {
                // Without awaitReady, lastStartFailure from an earlier attempt stays unchanged.
                if (!awaitReady) return
                val started = process!!
                // Readiness only needs an open socket (see waitForReady), not a loaded model.
                if (waitForReady(started, base, healthCheck)) {
                    lastStartFailure = null
                    return
                }
                val pid = started.pid()
                log.warn("Llama-Server (PID {}) für '{}' war nach {}s nicht erreichbar; siehe {}",
                    pid, managedModel, 180L, llamaServerLogFile())
                // logOffset 0 means the error line is searched in the first 16 KB of the whole log
                // file, not in this server's output.
                lastStartFailure = startFailureText(
                    "Der laufende lokale Llama-Server (PID $pid) für '${managedModel ?: "?"}' war nach " +
                        "180 s nicht erreichbar.",
                    model, llamaServerLogFile(), logOffset = 0L, preview = null,
                )
                return
            }

            // Eigener Server für ein anderes Modell: stoppen, dann frisch starten.
            if (process?.isAlive == true) {
                log.info(
                    "Llama-Server-Neustart nötig (Modell {} -> {}); stoppe alten Server",
                    managedModel ?: "<unbekannt>", model.name ?: "<unbekannt>",
                )
                stop()
            }

            if (!isLoopbackHost(host)) {
                val msg = "Llama-Server wird nicht automatisch auf '$host' gestartet " +
                    "(nur Loopback, kein Netzwerk-Expose). Für LAN-Zugriff den Server selbst starten."
                log.warn(msg)
                lastStartFailure = msg
                onNotice(msg)
                return
            }

            val binary = findExecutable("llama", "llama-server")
            if (binary == null) {
                val msg = "Die ausführbare Datei 'llama-server' wurde nicht gefunden. Installiere llama.cpp " +
                    "oder starte den Server selbst – der Pfad muss in PATH oder ~/.local/bin liegen."
                log.warn(msg)
                lastStartFailure = msg
                return
            }
            // Recorded before the start attempt, so snapshot previews this binary even if the
            // start fails.
            managedBinary = binary
            // Neuer Startversuch: einen alten Fehler zurücksetzen.
            lastStartFailure = null
            val command = buildLlamaServerCommand(
                binary = binary,
                modelPath = model.path,
                host = host,
                port = port,
                baseArgs = config.llamaArgs,
                modelArgs = llamaModelArgs(config, model),
                defaultContext = config.contextWindow,
                slotSavePath = llamaSlotSaveDir(),
            )
            log.info("Starte lokalen Llama-Server: {}", command.preview)
            if (model.path == null) log.warn(
                "Kein Modellpfad aufgelöst; starte Llama-Server ohne -m/--model (nur im Router-Modus sinnvoll).",
            )

            // Die Server-Ausgabe wird an eine eigene Logdatei angehängt, ohne Datei verworfen.
            val logFile = llamaServerLogFile()
            // Versatz VOR dem Start: so lässt sich nur die Fehlerzeile dieses Starts auslesen.
            val logOffset = logFile?.length() ?: 0L
            if (awaitReady) onPhase(LlamaPhase.STARTING)
            val started = try {
                // The first element of command.args is dropped; the binary is passed to
                // processCommand separately.
                ProcessBuilder(ExecutableResolver.processCommand(binary, command.args.drop(1)))
                    .redirectErrorStream(true)
                    .also {
                        // stderr is merged into stdout so both land in the log that
                        // readServerError and readPrefillProgress scan. Appending keeps earlier
                        // runs, which is why the offset was taken before the start.
                        if (logFile != null) it.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
                        else it.redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    }
                    .start()
            } catch (e: Exception) {
                // process was cleared above and is not set on this path, so the next call tries a
                // fresh start.
                log.warn("Llama-Server konnte nicht automatisch gestartet werden: {}", e.message)
                lastStartFailure = startFailureText(
                    "Der lokale Llama-Server konnte nicht gestartet werden: ${e.message ?: "unbekannter Fehler"}",
                    model = model, logFile = logFile, logOffset = logOffset, preview = command.preview,
                )
                onPhase(null)
                return
            }
            // Server state is recorded only after start() succeeded.
            process = started
            managedBase = base
            managedModel = model.name
            managedModelPath = model.path
            // Neuer Server-Prozess: Slot-Cache darf wieder einmal wiederhergestellt werden.
            slotRestored.set(false)
            installShutdownHook()
            idleWatchdog.configure(config.llamaServerIdleStopMinutes)
            // Idle time counts from the start, not from the next request.
            idleWatchdog.touch()
            ensureIdleWatchdog()
            if (!awaitReady) {
                // Nur anstoßen; das Modell lädt im Hintergrund.
                log.info("Lokaler Llama-Server startet im Hintergrund (PID {}): {}", started.pid(), command.preview)
                lastStartFailure = null
                return
            }
            val ready = waitForReady(started, base, healthCheck)
            if (ready) {
                lastStartFailure = null
                // An open port does not mean the model is loaded; awaitModelReadyAndRestore waits
                // for /health 200.
                onPhase(LlamaPhase.LOADING_MODEL)
                log.info("Lokaler Llama-Server bereit (PID {}): {}", started.pid(), command.preview)
            } else if (!started.isAlive) {
                log.warn("Llama-Server-Prozess wurde vorzeitig beendet (siehe {}). Startbefehl: {}",
                    logFile ?: "Konsolen-Log", command.preview)
                lastStartFailure = startFailureText(
                    "Der lokale Llama-Server wurde sofort beendet, bevor er Anfragen annehmen konnte. " +
                        "Meist ist ein Server-Argument ungültig oder das Modell/der Pfad stimmt nicht.",
                    model = model, logFile = logFile, logOffset = logOffset, preview = command.preview,
                )
                process = null
                managedModel = null
                managedModelPath = null
                onPhase(null)
            } else {
                // Prozess lebt, antwortet aber nicht (lädt evtl. noch).
                log.warn("Llama-Server (PID {}) war nach {}s nicht erreichbar; siehe {}. Startbefehl: {}",
                    started.pid(), 180L,
                    logFile ?: "Konsolen-Log", command.preview)
                // The process stays managed, so the next call for the same model reuses it and
                // waits again instead of starting a second server.
                lastStartFailure = startFailureText(
                    "Der lokale Llama-Server war nach " +
                        "180 s nicht erreichbar " +
                        "(lädt ein großes Modell evtl. noch?).",
                    model = model, logFile = logFile, logOffset = logOffset, preview = command.preview,
                )
                onPhase(null)
            }
        }
    }

    /**
     * Wartet bis zu 180 s, bis der Server für [base] erreichbar ist: per Socket-Check
     * ([isReachable]) oder [healthCheck], im Sekundentakt. Liefert `false`, sobald der
     * Prozess endet oder die Frist abläuft.
     */
    private suspend fun waitForReady(
        started: Process,
        base: String,
        healthCheck: suspend () -> Boolean,
    ): Boolean {
        // The 180 s limit is written out separately here, in awaitModelLoaded and in the log and
        // failure texts; change them together. Each pass can take the 400 ms socket timeout, the
        // healthCheck and the 1 s delay, so the last pass may end after the deadline.
        val deadline = System.currentTimeMillis() + 180_000L
        while (System.currentTimeMillis() < deadline) {
            // Checked first so that a server which exits early fails fast instead of waiting out
            // the deadline.
            if (!started.isAlive) return false
            if (isReachable(base)) return true
            if (healthCheck()) return true
            delay(1_000)
        }
        return false
    }

    /** Logdatei des von Apis gestarteten `llama-server` – siehe [serverLogFile]. */
    private fun llamaServerLogFile(): File? =
        try {
            val dir = AppPaths.configDir.resolve("logs")
            Files.createDirectories(dir)
            dir.resolve("llama-server.log").toFile()
        } catch (e: Exception) {
            log.debug("Llama-Server-Logdatei nicht anlegbar: {}", e.message)
            null
        }

    /**
     * Logdatei `<configDir>/logs/llama-server.log`, an die stdout+stderr des von Apis
     * gestarteten `llama-server` angehängt werden. `null`, wenn der Ordner nicht angelegt
     * werden konnte; die Server-Ausgabe wird dann verworfen.
     */
    fun serverLogFile(): File? = llamaServerLogFile()

    /**
     * Mensch-lesbarer Grund eines gescheiterten lokalen Starts: [reason], ein Hinweis bei
     * fehlendem Modellpfad, dann die Fehlerzeile des Servers ab [logOffset] oder ersatzweise
     * der Pfad der Logdatei, zuletzt die Startargumente [preview].
     */
    private fun startFailureText(
        reason: String,
        model: LlamaModelResolution,
        logFile: File?,
        logOffset: Long,
        preview: String?,
    ): String = buildString {
        append(reason)
        if (model.path == null) {
            append("\nEs konnte keine .gguf-Modelldatei aufgelöst werden – prüfe Modellordner und Auswahl.")
        }
        val serverError = readServerError(logFile, logOffset)
        when {
            serverError != null -> append("\nllama-server meldet: ").append(serverError)
            logFile != null -> append("\nDetails stehen im Log: ").append(logFile.absolutePath)
        }
        if (!preview.isNullOrBlank()) {
            append("\nStartargumente: ")
            append(preview)
        }
    }

    /**
     * Liest höchstens 16 KB der Logdatei ab [fromOffset] und liefert die letzte Zeile, die
     * mit `error` beginnt (ohne Groß-/Kleinschreibung) und einen `:` enthält, gekürzt auf
     * 300 Zeichen. Nichts gefunden oder Lesefehler → `null`.
     */
    internal fun readServerError(file: File?, fromOffset: Long): String? {
        if (file == null) return null
        return try {
            val length = file.length()
            if (length <= fromOffset) return null
            // Reads forward from the offset, not from the end. With offset 1000 and length 50000,
            // only bytes 1000..17383 are scanned, so later error lines are not seen. A multi-byte
            // character cut at the edge decodes as a replacement character.
            val readLength = (length - fromOffset).coerceAtMost(16_384L).toInt()
            val newText = RandomAccessFile(file, "r").use { raf ->
                raf.seek(fromOffset)
                val buffer = ByteArray(readLength)
                val read = raf.read(buffer)
                // Non-local return from inside use; the file is still closed.
                if (read <= 0) return null
                String(buffer, 0, read, Charsets.UTF_8)
            }
            // Die letzte passende Zeile, da die eigentliche Fehlermeldung meist zuletzt steht.
            newText.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("error", ignoreCase = true) && ':' in it }
                .lastOrNull()
                ?.take(300)
        } catch (e: Exception) {
            log.debug("Llama-Server-Fehler nicht aus dem Log lesbar: {}", e.message)
            null
        }
    }

    /** Sichert Slot 0 des Servers unter [llamaSlotFileName] von [modelPath]. */
    private fun saveSlotCache(base: String, modelPath: String?) {
        // Ohne Cache-Namen nichts sichern.
        val filename = llamaSlotFileName(modelPath) ?: return
        // Only slot 0 is saved.
        postSlotAction(base, slotId = 0, action = "save", filename = filename)
    }

    /**
     * Stellt den Slot-Cache des von Apis gestarteten Servers einmal je Server-Lauf wieder her.
     * Meldet `/health` noch nicht 200, wird [LlamaPhase.LOADING_MODEL] gemeldet und bis zu
     * 180 s auf das Modell gewartet; danach folgt `restore` für Slot 0.
     */
    suspend fun awaitModelReadyAndRestore(
        config: ProviderConfig,
        onPhase: suspend (LlamaPhase) -> Unit = {},
    ) {
        if (!config.isLlamaProvider) return
        if (process?.isAlive != true) return
        val base = baseOf(config)
        if (managedBase != base) return
        val modelPath = managedModelPath ?: return
        // Checked before compareAndSet on purpose, so a model without a slot file name never uses
        // up the once-per-run restore flag.
        if (llamaSlotFileName(modelPath) == null) return
        // Pro Server-Lauf nur einmal versuchen.
        if (!slotRestored.compareAndSet(false, true)) return

        // Modell noch nicht bereit? Auf /health warten.
        val ready = healthStatusCode(base) == 200 ||
            (onPhase(LlamaPhase.LOADING_MODEL) == Unit && awaitModelLoaded(base))
        // ready is true if /health already answers 200; otherwise LOADING_MODEL is reported and
        // /health is polled. The `== Unit` comparison is always true and only lets the phase
        // callback run inside the expression, and only when the first check failed.
        if (!ready) {
            log.warn("Llama-Modell war nach {}s nicht bereit; Slot-Cache wird nicht wiederhergestellt.",
                180L)
            return
        }

        val filename = llamaSlotFileName(modelPath) ?: return
        postSlotAction(base, slotId = 0, action = "restore", filename = filename)
    }

    /** GET `/health` → HTTP-Statuscode, bei Fehler `-1`. */
    private fun healthStatusCode(base: String): Int {
        return try {
            val conn = URI.create("$base/health").toURL().openConnection() as HttpURLConnection
            // Any exception, including a timeout after 2 s, yields -1.
            conn.requestMethod = "GET"; conn.connectTimeout = 2_000; conn.readTimeout = 2_000
            val code = conn.responseCode; conn.disconnect(); code
        } catch (_: Exception) { -1 }
    }

    /** Pollt `/health` im Sekundentakt, bis 200 oder 4xx kommt oder 180 s vergangen sind. */
    private suspend fun awaitModelLoaded(base: String): Boolean {
        val deadline = System.currentTimeMillis() + 180_000L
        while (System.currentTimeMillis() < deadline) {
            val code = healthStatusCode(base)
            if (code == 200) return true
            // A 4xx response also ends the wait as "loaded", so the restore is still attempted.
            // 5xx and -1 keep polling until the deadline.
            if (code in 400..499) return true
            delay(1_000)
        }
        return false
    }

    /**
     * llama-server-Slot-Aktion ([action], z.B. `save`/`restore`) per POST gegen
     * `/slots/{slotId}` mit dem JSON-Body `{"filename": …}`. `true` bei HTTP 2xx; Fehler
     * werden geloggt und liefern `false`.
     */
    private fun postSlotAction(base: String, slotId: Int, action: String, filename: String): Boolean =
        try {
            // Minimaler JSON-Body; Anführungszeichen/Backslashes escapen.
            val safe = filename.replace("\\", "\\\\").replace("\"", "\\\"")
            val url = URI.create("$base/slots/$slotId?action=$action").toURL()
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            // Longer read timeout because save and restore write or read the slot file.
            conn.connectTimeout = 2_000; conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write("""{"filename":"$safe"}""".toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Antwort (gekürzt) fürs Log lesen.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText().take(200) }.orEmpty()
            conn.disconnect()
            if (code in 200..299) log.info("Llama-Slot-{} '{}' ok (HTTP {}): {}", action, filename, code, body)
            else log.info("Llama-Slot-{} '{}' fehlgeschlagen (HTTP {}): {}", action, filename, code, body)
            code in 200..299
        } catch (e: Exception) {
            log.info("Llama-Slot-{} '{}' nicht möglich: {}", action, filename, e.message)
            false
        }

    /**
     * Liest höchstens 64 000 Bytes der llama-server-Logdatei ab [fromOffset] und ermittelt aus
     * dem letzten Treffer von [PREFILL_PROGRESS_REGEX] den Prompt-Bearbeitungs-Fortschritt
     * (0..100). Rückgabe: neues Leseende (Dateilänge) und Fortschritt oder `null`.
     * Bei einem Lesefehler → `(fromOffset, null)`.
     */
    internal fun readPrefillProgress(file: File, fromOffset: Long): Pair<Long, Int?> {
        return try {
            val length = file.length()
            // Nichts neu (oder Datei gekürzt): nichts lesen.
            if (length <= fromOffset) return length to null
            // The returned offset is always the file length, even when only the first 64,000 new
            // bytes were read. Text beyond that is never scanned. A captured value of 0.456
            // becomes 46; values outside 0..1 are clamped.
            val wantLength = (length - fromOffset).coerceAtMost(64_000L).toInt()
            val newText = RandomAccessFile(file, "r").use { raf ->
                raf.seek(fromOffset)
                val buf = ByteArray(wantLength)
                val read = raf.read(buf)
                if (read <= 0) return length to null
                String(buf, 0, read, Charsets.UTF_8)
            }

            // Der Wert ist ein Bruch 0..1 und wird in Prozent umgerechnet.
            val progress = PREFILL_PROGRESS_REGEX.findAll(newText)
                .lastOrNull()
                ?.groupValues?.get(1)
                ?.toFloatOrNull()
                ?.let { (it * 100).roundToInt().coerceIn(0, 100) }

            length to progress
        } catch (e: Exception) {
            log.debug("Llama-Prefill-Fortschritt nicht lesbar: {}", e.message)
            // On a read error the old offset is returned, so the next call retries the same range.
            fromOffset to null
        }
    }

    /**
     * Stoppt den von Apis gestarteten Server. Vorher wird der Slot-Cache gesichert; reagiert
     * der Prozess nicht binnen 3 s auf SIGTERM, wird er hart beendet.
     */
    fun stop() {
        // State is cleared even if the process is already dead, so no stale base or model survives
        // a crash.
        val p = process ?: return
        val base = managedBase
        val modelPath = managedModelPath
        // Zustand zurücksetzen, bevor der Prozess beendet wird.
        process = null; managedBase = null; managedModel = null; managedModelPath = null
        slotRestored.set(false)
        if (!p.isAlive) return
        // The slot save runs before destroy() while the server can still answer. It blocks for up
        // to 2 s to connect plus 15 s to read, and is skipped when no slot file name can be
        // derived.
        if (base != null) saveSlotCache(base, modelPath)
        log.info("Stoppe lokalen Llama-Server (PID {})", p.pid())
        p.destroy()
        try {
            // destroy() asks the process to end; after 3 s without exit it is killed.
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                log.warn("Llama-Server reagiert nicht auf SIGTERM; erzwinge Ende (PID {})", p.pid())
                p.destroyForcibly()
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag and still kills the process, so no child is left behind.
            Thread.currentThread().interrupt()
            p.destroyForcibly()
        }
    }

    /**
     * Idle-Watchdog-Callback: stoppt den Server nach Inaktivität, sofern keine Anfrage läuft.
     * Hält [mutex], damit [ensureStarted] nicht gleichzeitig startet, und setzt [idleStopped],
     * damit Hintergrundaufrufer den Server nicht unbemerkt neu starten.
     */
    private suspend fun stopForIdle() {
        mutex.withLock {
            // A running request blocks the idle stop; this call then does nothing.
            if (idleWatchdog.activeRequestCount() > 0) return@withLock

            val current = process ?: return@withLock
            if (!current.isAlive) return@withLock

            val minutes = idleWatchdog.configuredMinutes
            log.info(
                "Lokaler Llama-Server nach {} min Inaktivität gestoppt (PID {}); VRAM wird freigegeben.",
                minutes, current.pid(),
            )
            // Set before stop() so that a background ensureStarted waiting on the mutex sees it
            // and does not restart.
            idleStopped = true
            stop()
            LlamaServerNotices.report(
                "Der lokale Llama-Server wurde nach $minutes Minuten ohne Nutzung gestoppt " +
                    "und der VRAM freigegeben. Der nächste Chat-Request startet ihn automatisch " +
                    "neu (das Laden kann dauern).",
            )
        }
    }

    private fun ensureIdleWatchdog() {
        // Fast path without the lock; the check is repeated inside because two callers can pass
        // here together.
        idleJob?.takeIf { it.isActive }?.let { return }
        synchronized(this) {
            if (idleJob?.isActive == true) return
            idleJob = idleScope.launch { idleWatchdog.run() }
        }
    }

    /** Hängt [stop] einmal an den JVM-Shutdown, damit der Kindprozess nicht überlebt. */
    private fun installShutdownHook() {
        if (hookInstalled) return
        synchronized(this) {
            if (hookInstalled) return
            // runCatching keeps a failing stop from throwing inside the JVM shutdown.
            Runtime.getRuntime().addShutdownHook(
                Thread({ runCatching { stop() } }, "Apis-LlamaServer-Shutdown")
            )
            hookInstalled = true
        }
    }

    /** Erreichbarkeits-Check per Socket-Connect mit 400 ms Timeout. */
    fun isReachable(base: String): Boolean {
        val host = hostOf(base)
        // portOf always returns digits, but an out-of-range port such as 70000 makes
        // InetSocketAddress throw, which yields false.
        val port = portOf(base).toIntOrNull() ?: return false
        return try {
            // Only a TCP connect, no HTTP; a server that is still loading already counts as
            // reachable.
            Socket().use { it.connect(InetSocketAddress(host, port), 400) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Liefert das erste über [ExecutableResolver] auflösbare Binary aus [names]. */
    private fun findExecutable(vararg names: String): String? =
        names.firstNotNullOfOrNull { ExecutableResolver.resolve(it) }
}

private val log: Logger = LoggerFactory.getLogger("Apis.LocalLlamaServer")

private const val READY_TIMEOUT_MS = 180_000L
private const val READY_POLL_MS = 1_000L

private const val IDLE_CHECK_INTERVAL_MS = 15_000L
private const val SLOT_ACTION_TIMEOUT_MS = 15_000

internal val PREFILL_PROGRESS_REGEX = Regex("""prompt processing.*?progress\s*=\s*([0-9.]+)""")

private val LOCALHOST_HOST = Regex("""^(https?://)localhost(?=[:/]|$)""", RegexOption.IGNORE_CASE)
fun scanLlamaModelFiles(config: ProviderConfig): List<File> {
    val out = mutableListOf<File>()
    for (raw in config.manualFolders + config.manualModels) {
        val entry = raw.trim()
        if (entry.isBlank()) continue
        val file = File(entry)
        when {
            file.isDirectory -> {
                val hits = file.walkTopDown().filter { it.isFile && it.extension.equals("gguf", true) }.toList()
                out += hits
            }
            file.isFile && file.extension.equals("gguf", true) -> out += file
            // A path ending in .gguf is kept even if it does not exist yet.
            entry.endsWith(".gguf", true) -> out += file
        }
    }
    // Dedupe by absolute path, then sort by lowercase name with path as tiebreak, so the fallback
    // "first" model is stable.
    return out
        .distinctBy { it.absolutePath }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.absolutePath }))
}

fun resolveLlamaModel(config: ProviderConfig): LlamaModelResolution {
    val candidates = scanLlamaModelFiles(config)
    val selected = config.model.trim()
    if (selected.isNotBlank()) {
        val selectedFile = File(selected)
        if (selectedFile.isFile && selectedFile.extension.equals("gguf", true)) {
            return LlamaModelResolution(selectedFile.absolutePath, selectedFile.nameWithoutExtension)
        }
        val match = candidates.firstOrNull { it.nameWithoutExtension == selected }
        if (match != null) return LlamaModelResolution(match.absolutePath, match.nameWithoutExtension)
        val fallback = candidates.firstOrNull()
        return LlamaModelResolution(
            fallback?.absolutePath,
            fallback?.nameWithoutExtension,
            warning = if (fallback != null) {
                "Llama-Modell '$selected' wurde in den konfigurierten Ordnern nicht gefunden; stattdessen wird '${fallback.nameWithoutExtension}' geladen."
            } else {
                "Llama-Modell '$selected' wurde nicht gefunden und es sind keine .gguf-Modelle konfiguriert."
            },
        )
    }
    val first = candidates.firstOrNull()
    return LlamaModelResolution(first?.absolutePath, first?.nameWithoutExtension)
}

fun llamaModelArgs(config: ProviderConfig, resolution: LlamaModelResolution): List<LlamaServerArg> {
    val selected = config.model.trim().takeIf { it.isNotBlank() }
    // Lookup order: configured model string, then resolved path, then file name.
    selected?.let { config.llamaArgsByModel[it] }?.let { return it }
    resolution.path?.let { config.llamaArgsByModel[it]?.let { args -> return args } }
    resolution.name?.let { config.llamaArgsByModel[it]?.let { args -> return args } }
    return emptyList()
}

fun llamaSlotSaveDir(): String? = try {
    val dir = AppPaths.configDir.resolve("llama-slots").also { Files.createDirectories(it) }
    dir.toFile().absolutePath + File.separator
} catch (e: Exception) {
    log.debug("Llama-Slot-Verzeichnis nicht anlegbar: {}", e.message)
    null
}

fun llamaSlotFileName(modelPath: String?): String? {
    val key = modelPath?.takeIf { it.isNotBlank() } ?: return null
    val hash = MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    // The first 16 hex digits (64 bits) of the path's SHA-256, so the same model path always maps
    // to the same slot file.
    return "slot-${hash.take(16)}.bin"
}

fun buildLlamaServerCommand(
    binary: String,
    modelPath: String?,
    host: String,
    port: String,
    baseArgs: List<LlamaServerArg> = emptyList(),
    modelArgs: List<LlamaServerArg> = emptyList(),
    defaultContext: Int? = null,
    slotSavePath: String? = null,
): LlamaServerCommand {
    val isServerBinary = binary.endsWith("llama-server") || binary.endsWith("llama-server.exe")

    // Later entries overwrite earlier ones with the same normalized name, so model args win over
    // base args, but the flag keeps the slot where it first appeared.
    val merged = linkedMapOf<String, LlamaServerArg>()
    (baseArgs + modelArgs).forEach { arg ->
        merged[LlamaFlagCatalog.normalizeName(arg.name)] = arg
    }
    // Checked before the enabled filter, so even a disabled ctx-size or slot-save-path entry
    // suppresses the automatic value below.
    val userSetsContext = merged.keys.any { it == "c" || it == "ctx-size" }
    val userSetsSlotSave = merged.keys.any { it == "slot-save-path" }
    val extras = merged.values.filter {
        it.enabled && it.name.isNotBlank() && !LlamaFlagCatalog.isManaged(it.name)
    }

    val argv = ArrayList<String>()
    argv += binary
    // Any binary not named llama-server gets the "serve" subcommand and the long "--model" flag.
    if (!isServerBinary) argv += "serve"
    for (arg in extras) {
        val name = LlamaFlagCatalog.normalizeName(arg.name)
        if (name.isEmpty()) continue
        val flag = LlamaFlagCatalog.info(name)?.spelling
            ?: if (name.length == 1) "-$name" else "--$name"
        val value = arg.value.trim()
        when {
            value.isNotEmpty() -> {
                argv += flag
                argv += value
            }
            // A flag that needs a value but has none is dropped rather than passed bare.
            LlamaFlagCatalog.info(name)?.takesValue == true -> {
                log.warn("Server-Argument {} benötigt einen Wert und wird ohne Wert übersprungen.", flag)
            }
            else -> argv += flag
        }
    }
    if (defaultContext != null && defaultContext > 0 && !userSetsContext) {
        argv += "-c"
        argv += defaultContext.toString()
    }
    if (!userSetsSlotSave && !slotSavePath.isNullOrBlank()) {
        argv += "--slot-save-path"
        argv += slotSavePath
    }
    if (!modelPath.isNullOrBlank()) {
        argv += if (isServerBinary) "-m" else "--model"
        argv += modelPath
    }
    argv += "--host"
    argv += host
    argv += "--port"
    argv += port

    val displayCommand = argv.joinToString(" ") { shellQuote(it) }
    return LlamaServerCommand(argv, displayCommand)
}

fun shellQuote(arg: String): String {
    if (arg.isEmpty()) return "''"
    val safe = arg.all { it.isLetterOrDigit() || it in "-_./:=@,+" }
    // Wraps in single quotes and writes an embedded quote as '\'', e.g. it's becomes 'it'\''s'.
    // Only the display string uses this; argv stays unquoted.
    return if (safe) arg else "'" + arg.replace("'", "'\\''") + "'"
}

fun isLoopbackHost(host: String): Boolean {
    val h = host.trim().removeSurrounding("[", "]")
    // Textual check only; no name resolution.
    return h == "localhost" || h == "::1" || h == "0:0:0:0:0:0:0:1" || h.startsWith("127.")
}

fun loopbackBase(baseUrl: String): String =
    baseUrl.trim().trimEnd('/').replace(LOCALHOST_HOST) { "${it.groupValues[1]}127.0.0.1" }
