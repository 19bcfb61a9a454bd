/*
 * Detects a start that never got ready by means of a marker file in the config directory.
 * recordStart writes the marker and markReady deletes it. If a marker is still there on the next
 * launch, the previous start counts as crashed. detectCrashedStart must therefore run before
 * recordStart, because recordStart overwrites the old marker. For a crashed start, recordStart
 * also writes a Markdown report to configDir/logs. The report includes copied hs_err logs, the
 * runtime environment, the raw old marker and the tail of system.log. Every file error is caught
 * and logged, so no step here throws to the caller.
 */
package io.apis.ai.util

import io.apis.ai.storage.AppPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Erkennt Abstürze im Startpfad und erzeugt danach einen Fehlerbericht –
 * mit Systeminfos, den übernommenen `hs_err_pid*.log`-Dateien und den
 * letzten Zeilen aus logs/system.log.
 *
 * Mechanik: Beim Start legt [recordStart] eine Markerdatei an, [markReady]
 * löscht sie wieder. Ein noch vorhandener Marker beim nächsten Start bedeutet:
 * der vorige Start ist abgestürzt, bevor er fertig wurde.
 */
object StartupGuard {
    private val log = LoggerFactory.getLogger("Apis.StartupGuard")
    /**
     * ignoreUnknownKeys lets markers with extra fields still decode. encodeDefaults writes every
     * field, even when it holds its default value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }
    private val logStamp: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault())
    /**
     * Used for report and copy file names and only resolves to the second. Two reports created in
     * the same second get the same name, and the later write replaces the earlier file.
     */
    private val fileStamp: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyyMMdd-HHmmss")
        .withZone(ZoneId.systemDefault())

    private const val MARKER_NAME = "startup-in-progress.json"

    /** Wie weit vor dem jetzigen Start hs_err-Logs noch berücksichtigt werden. */
    private const val FATAL_LOG_SLACK_MINUTES = 10L

    /** Wieviele Zeilen von logs/system.log in den Bericht gehören. */
    private const val SYSTEM_LOG_TAIL_LINES = 40

    /**
     * A getter rather than a stored value, so every access resolves against the current
     * AppPaths.configDir.
     */
    private val markerFile: Path get() = AppPaths.configDir.resolve(MARKER_NAME)

    /** Ein vorhandener Marker heißt: der vorige Start hat nie ein Bild geliefert. */
    fun detectCrashedStart(): CrashedStart? {
        val marker = markerFile
        // If the existence check itself fails, that counts as "no marker" and no crash is
        // reported.
        if (!runCatching { Files.exists(marker) }.getOrDefault(false)) return null
        // Any read error still reports a crash, but with empty raw content and zero age. Zero age
        // is shown elsewhere as "unknown".
        return runCatching {
            val raw = Files.readString(marker)
            // Ein kaputter Marker zählt trotzdem als abgestürzter Start – nur
            // ohne Metadaten.
            val meta = runCatching { json.decodeFromString<Marker>(raw) }.getOrNull()
            if (meta == null) {
                log.warn("Startmarker ist unlesbar - der vorherige Start gilt als abgestürzt")
            }
            // The age comes from startedAt in the marker or, failing that, from the file's
            // modification time.
            CrashedStart(meta, raw, markerAge(meta, marker))
        }.getOrElse { e ->
            log.warn("Startmarker konnte nicht gelesen werden: {}", e.message)
            CrashedStart(null, "", Duration.ZERO)
        }
    }

    /**
     * Schreibt den Startmarker für den laufenden Prozess. Bei [crashed]
     * wird danach zusätzlich der Absturzbericht erzeugt.
     *
     * @return Pfad des geschriebenen Absturzberichts oder null
     */
    fun recordStart(
        version: String,
        gpuRenderingEnabled: Boolean,
        safeMode: Boolean,
        renderApi: String,
        crashed: CrashedStart?,
    ): Path? {
        val now = Instant.now()
        val marker = Marker(
            version = version,
            startedAt = now.toString(),
            gpuRenderingEnabled = gpuRenderingEnabled,
            safeMode = safeMode,
            renderApi = renderApi,
            configDir = AppPaths.configDir.toString(),
        )
        // A failed write is only logged. If this start then crashes, the next launch finds no
        // marker and sees no crash.
        runCatching {
            Files.createDirectories(AppPaths.configDir)
            Files.writeString(markerFile, json.encodeToString(Marker.serializer(), marker))
        }.onFailure { e ->
            log.warn("Startmarker konnte nicht geschrieben werden: {}", e.message)
        }
        // Without a crashed predecessor, nothing more is done and no report path is returned.
        if (crashed == null) return null
        log.warn(
            "Der vorherige Start wurde nicht bis zum ersten Bild fertig ({}) - " +
                "starte im abgesicherten Modus",
            if (crashed.markerAge.seconds > 0) {
                "vor ${crashed.markerAge.seconds} s"
            } else {
                "Zeitpunkt unbekannt"
            },
        )
        // The report uses the same instant as the new marker, so its file name and the lookback
        // window match this start.
        return writeCrashReport(crashed, marker, now)
    }

    /** Der Start gilt als erfolgreich: der Marker wird entfernt. */
    fun markReady() {
        val marker = markerFile
        // Missing marker or failed check: return without touching anything.
        if (!runCatching { Files.exists(marker) }.getOrDefault(false)) return
        runCatching { Files.deleteIfExists(marker) }.onFailure { e ->
            log.debug("Startmarker konnte nicht entfernt werden: {}", e.message)
        }
    }

    /**
     * Übernimmt frische `hs_err_pid*.log`-Dateien des Absturzes per Kopie ins
     * App-Log-Verzeichnis. Originale bleiben unangetastet.
     *
     * @return Pfade der übernommenen Kopien
     */
    internal fun importFatalErrorLogs(
        since: Instant,
        searchDirs: List<Path> = defaultSearchDirs(),
    ): List<Path> {
        // Copies go into the same logs directory as the crash report.
        val targetDir = AppPaths.configDir.resolve("logs")
        val imported = mutableListOf<Path>()
        for (dir in searchDirs) {
            val sources = runCatching {
                Files.list(dir).use { stream ->
                    stream
                        .filter { it.fileName?.toString()?.let { n -> n.startsWith("hs_err_pid") && n.endsWith(".log") } == true }
                        .filter {
                            // The comparison includes the boundary, so a file modified exactly at
                            // since is kept. A file whose time cannot be read is skipped.
                            runCatching { Files.getLastModifiedTime(it).toInstant() >= since }
                                .getOrDefault(false)
                        }
                        .toList()
                }
            }.getOrElse { emptyList() }
            for (source in sources) {
                runCatching {
                    Files.createDirectories(targetDir)
                    // The copy name is the current time plus the original name. REPLACE_EXISTING
                    // makes a second import within the same second overwrite the earlier copy.
                    val copy = targetDir.resolve(
                        "hs_err-${fileStamp.format(Instant.now())}-${source.fileName}",
                    )
                    Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING)
                    // Only copies that actually succeeded are reported to the caller.
                    imported.add(copy)
                    log.info("Natives Fehlerlog übernommen: {} -> {}", source, copy)
                }.onFailure { e ->
                    log.warn("Fehlerlog {} konnte nicht übernommen werden: {}", source, e.message)
                }
            }
        }
        return imported
    }

    /** Einzeilige Laufzeitumgebung für Logzeilen und Berichte. */
    fun environmentSummary(): String = buildString {
        // System properties are appended unchecked, so an unset one shows up as "null".
        // Environment values and skiko.renderApi fall back to "?" instead.
        append("OS: ").append(System.getProperty("os.name"))
        append(' ').append(System.getProperty("os.version"))
        append(" (").append(System.getProperty("os.arch")).append(')')
        append(", Java: ").append(System.getProperty("java.version"))
        append(", Session: ").append(env("XDG_SESSION_TYPE"))
        append(", Desktop: ").append(env("XDG_CURRENT_DESKTOP"))
        append(", DISPLAY: ").append(env("DISPLAY"))
        append(", WAYLAND_DISPLAY: ").append(env("WAYLAND_DISPLAY"))
        append(", SKIKO_RENDER_API: ").append(env("SKIKO_RENDER_API"))
        append(", skiko.renderApi: ").append(System.getProperty("skiko.renderApi") ?: "?")
    }

    private fun writeCrashReport(
        crashed: CrashedStart,
        current: Marker,
        now: Instant,
    ): Path? {
        // hs_err-Dateien der letzten zehn Minuten gelten als zum Absturz gehörig.
        val newerThan = now.minus(Duration.ofMinutes(FATAL_LOG_SLACK_MINUTES))
        // Example: a start at 12:00:00 picks up hs_err files modified at 11:50:00 or later.
        val fatalLogs = importFatalErrorLogs(newerThan)

        val report = buildString {
            appendLine("# Apis AI - abgesicherter Modus nach einem Absturz")
            appendLine()
            appendLine("Erstellt: ${logStamp.format(now)}")
            appendLine()
            appendLine("## Vermuteter Absturz")
            appendLine()
            // The version from the old marker is shown next to the running one. "unbekannt"
            // appears only when the marker could not be decoded.
            appendLine("- Version laut Marker: ${crashed.marker?.version ?: "unbekannt"} " +
                "(aktuell: ${current.version})")
            appendLine("- Startzeit laut Marker: ${crashed.marker?.startedAt ?: "unbekannt"}")
            appendLine("- Alter des Markers: ${crashed.markerAge.seconds} s")
            appendLine("- GPU-Rendering in den Einstellungen: ${crashed.marker?.gpuRenderingEnabled ?: "unbekannt"}")
            appendLine("- Render-API beim Absturz: ${crashed.marker?.renderApi ?: "unbekannt"}")
            appendLine("- Abgesicherter Modus aktiv: ja (Software-Rendering erzwungen)")
            appendLine()
            appendLine("## System")
            appendLine()
            appendLine("- ${environmentSummary()}")
            appendLine("- Arbeitsverzeichnis: ${System.getProperty("user.dir")}")
            appendLine()
            appendLine("## Natives Fehlerlog (hs_err)")
            appendLine()
            // The searched directories named in the text match the ones defaultSearchDirs
            // supplies.
            if (fatalLogs.isEmpty()) {
                appendLine("Kein `hs_err_pid*.log` gefunden " +
                    "(gesucht in Arbeitsverzeichnis, Home, /tmp, /var/tmp).")
                appendLine("Starte die App einmal aus einem Terminal, um Ausgabe und " +
                    "Stacktrace zu sehen:")
                appendLine()
                appendLine("```")
                appendLine("apis-ai")
                appendLine("```")
            } else {
                for (copy in fatalLogs) {
                    appendLine("- `$copy`")
                }
            }
            appendLine()
            appendLine("## Rohinhalt des Startmarkers")
            appendLine()
            appendLine("```json")
            // After a read failure raw is empty, so the block shows "{}" instead.
            appendLine(crashed.raw.ifBlank { "{}" })
            appendLine("```")
            appendLine()
            appendLine("## Letzte Zeilen aus logs/system.log")
            appendLine()
            appendLine("```")
            appendLine(systemLogTail())
            appendLine("```")
        }

        // Returns null if the directory or the file cannot be written. recordStart passes this
        // null on.
        return runCatching {
            val logsDir = AppPaths.configDir.resolve("logs")
            Files.createDirectories(logsDir)
            val reportFile = logsDir.resolve("startup-crash-${fileStamp.format(now)}.md")
            Files.writeString(reportFile, report)
            log.info("Absturzbericht geschrieben: {}", reportFile)
            reportFile
        }.onFailure { e ->
            log.warn("Absturzbericht konnte nicht geschrieben werden: {}", e.message)
        }.getOrNull()
    }

    private fun systemLogTail(): String = runCatching {
        val file = AppPaths.configDir.resolve("logs").resolve("system.log")
        // Because runCatching is inline, this return leaves systemLogTail directly with the
        // placeholder text.
        if (!Files.exists(file)) return "(noch keine system.log)"
        // The whole file is read first and only the last 40 lines are kept. A shorter file is
        // returned in full.
        Files.readAllLines(file).takeLast(SYSTEM_LOG_TAIL_LINES).joinToString("\n")
    }.getOrElse { "(system.log nicht lesbar: ${it.message})" }

    /** Alter des Markers: aus dem Eintrag, sonst der Dateizeitstempel. */
    private fun markerAge(meta: Marker?, markerFile: Path): Duration {
        // The order is: parse startedAt (written via Instant.toString, with a Z offset), then the
        // file's modification time, then zero if both fail.
        val startedAt = meta?.startedAt?.takeIf { it.isNotBlank() }
            ?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
            ?: runCatching { Files.getLastModifiedTime(markerFile).toInstant() }.getOrNull()
            ?: return Duration.ZERO
        val age = Duration.between(startedAt, Instant.now())
        // A start time that lies in the future, for example after the clock was moved, yields zero
        // instead of a negative age.
        return if (age.isNegative) Duration.ZERO else age
    }

    /**
     * A property that is unset makes Path.of fail, and that directory is left out. distinct
     * removes duplicates, for example when user.dir equals user.home.
     */
    private fun defaultSearchDirs(): List<Path> = buildList {
        runCatching { Path.of(System.getProperty("user.dir")) }.getOrNull()?.let(::add)
        runCatching { Path.of(System.getProperty("user.home")) }.getOrNull()?.let(::add)
        runCatching { Path.of("/tmp") }.getOrNull()?.let(::add)
        runCatching { Path.of("/var/tmp") }.getOrNull()?.let(::add)
    }.distinct()

    /**
     * Unset and blank variables both become "?".
     */
    private fun env(name: String): String = System.getenv(name)?.takeIf { it.isNotBlank() } ?: "?"

    /** Der Marker des vorigen Starts plus Metadaten des Absturzes. */
    data class CrashedStart(
        /** Metadaten des Markers; null bei unlesbarem Inhalt. */
        val marker: Marker?,
        /** Rohinhalt der Markerdatei (für den Bericht). */
        val raw: String,
        /** Alter des Markers zum Prüfzeitpunkt. */
        val markerAge: Duration,
    )

    /**
     * The defaults let a marker with missing fields still decode, and those fields take the empty
     * or false values.
     */
    @Serializable
    data class Marker(
        val version: String = "",
        val startedAt: String = "",
        val gpuRenderingEnabled: Boolean = false,
        val safeMode: Boolean = false,
        val renderApi: String = "",
        val configDir: String = "",
    )

}
