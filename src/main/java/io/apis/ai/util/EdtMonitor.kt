package io.apis.ai.util

import java.awt.EventQueue
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.EdtMonitor")

/**
 * Überwacht den AWT Event Dispatch Thread. Schreibt einen Thread-Dump,
 * sobald der UI-Thread nicht mehr auf Events reagiert (echte Blockade).
 *
 * Bewusst KEIN periodischer Dump: nur bei nachgewiesener Blockade.
 * Dumps landen in ~/.config/apis-ai.
 */
object EdtMonitor {

    private const val PROBE_INTERVAL_MS   = 2_000L   // Abstand zwischen zwei Proben
    private const val PROBE_TIMEOUT_MS    = 4_000L   // ab hier gilt der EDT als blockiert
    private const val HANG_STREAK         = 2        // so viele Timeouts hintereinander -> Dump
    private const val MIN_DUMP_INTERVAL_MS = 5 * 60_000L // max. 1 Dump pro 5 Min
    private const val MAX_DUMPS           = 20

    fun start() {
        val t = Thread({
            // Any throwable, including an interrupt during sleep, ends monitoring permanently.
            try { monitorLoop() } catch (e: Throwable) {
                log.debug("EdtMonitor beendet: {}", e.message)
            }
        }, "Apis-EdtMonitor").apply {
            // Daemon, so the monitor never keeps the JVM alive on shutdown.
            isDaemon = true
            start()
        }
        log.info("EdtMonitor gestartet (Dump erst bei echter EDT-Blockade)")
    }

    private fun monitorLoop() {
        var hangStreak = 0
        // Starting at 0 lets the first detected hang be dumped immediately.
        var lastDump = 0L
        while (true) {
            Thread.sleep(PROBE_INTERVAL_MS)
            val elapsed = probeEdtLatency()
            if (elapsed < 0) { hangStreak = 0; continue }   // Probe konnte nicht eingereicht werden
            if (elapsed >= PROBE_TIMEOUT_MS) {
                // Each hung probe costs 2 s sleep plus 4 s wait, so a dump follows about 12 s into
                // a blockade.
                if (++hangStreak >= HANG_STREAK) {
                    // The streak resets even when the rate limit suppresses the dump, so a lasting
                    // hang is re-evaluated every two probes.
                    hangStreak = 0
                    val now = System.currentTimeMillis()
                    if (now - lastDump >= MIN_DUMP_INTERVAL_MS) {
                        lastDump = now
                        log.warn("UI-Thread reagiert nicht auf Events (>{} ms) – schreibe Thread-Dump", PROBE_TIMEOUT_MS)
                        writeDump()
                    }
                }
            } else {
                hangStreak = 0
            }
        }
    }

    /**
     * Reicht ein leeres Event per [EventQueue.invokeLater] ein und misst, wie lange
     * der UI-Thread zum Reagieren braucht (höchstens [PROBE_TIMEOUT_MS]).
     * Gibt -1 zurück, wenn invokeLater eine Exception wirft.
     */
    private fun probeEdtLatency(): Long {
        val latch = CountDownLatch(1)
        val start = System.nanoTime()
        try {
            EventQueue.invokeLater { latch.countDown() }
        } catch (_: Exception) {
            return -1
        }
        // A timeout returns exactly PROBE_TIMEOUT_MS, which the loop counts as a hang. A late
        // countDown only affects this probe's own latch.
        return if (latch.await(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            (System.nanoTime() - start) / 1_000_000
        } else {
            PROBE_TIMEOUT_MS
        }
    }

    private fun writeDump() {
        try {
            val dir = Paths.get(System.getProperty("user.home"), ".config", "apis-ai").toFile()
            Files.createDirectories(dir.toPath())
            // The millisecond timestamp keeps file names unique between dumps.
            val out = File(dir, "edt-hang-${System.currentTimeMillis()}.dump")
            val sb = StringBuilder()
            Thread.getAllStackTraces().forEach { (th, frames) ->
                sb.append("\n\"").append(th.name).append("\" ").append(th.state)
                    .append(" daemon=").append(th.isDaemon).append("\n")
                // At most 40 frames per thread to bound dump size.
                frames.take(40).forEach { sb.append("    at ").append(it).append("\n") }
                sb.append("\n")
            }
            out.writeText(sb.toString())
            pruneOldDumps(dir)
            log.warn("Thread-Dump gespeichert: {}", out.absolutePath)
        } catch (e: Exception) {
            log.warn("Thread-Dump konnte nicht geschrieben werden: {}", e.message)
        }
    }

    private fun pruneOldDumps(dir: File) {
        val dumps = dir.listFiles { f ->
            f.name.startsWith("edt-hang-") && f.name.endsWith(".dump")
        } ?: return
        if (dumps.size <= MAX_DUMPS) return
        // Keeps the 20 most recently modified dumps and deletes the rest.
        dumps.sortedByDescending { it.lastModified() }
            .drop(MAX_DUMPS)
            .forEach { it.delete() }
    }
}
