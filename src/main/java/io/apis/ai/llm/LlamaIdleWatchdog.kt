package io.apis.ai.llm

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope

/**
 * Inaktivitäts-Wächter des lokalen llama-server: zählt laufende Anfragen, merkt sich die letzte
 * Aktivität und ruft [stopIdleServer], wenn [configuredMinutes] Minuten ohne Anfrage vergangen
 * sind. 0 oder weniger Minuten schalten den Idle-Stopp ab.
 */
internal class LlamaIdleWatchdog(
    private val stopIdleServer: suspend () -> Unit,
) {
    @Volatile var configuredMinutes: Int = 0
        private set
    @Volatile private var lastActivity = System.currentTimeMillis()
    private val activeRequests = AtomicInteger(0)

    fun configure(minutes: Int) {
        configuredMinutes = minutes
    }

    fun requestStarted() {
        activeRequests.incrementAndGet()
        touch()
    }

    fun requestFinished() {
        activeRequests.updateAndGet { (it - 1).coerceAtLeast(0) }
        touch()
    }

    fun touch() {
        lastActivity = System.currentTimeMillis()
    }

    fun activeRequestCount(): Int = activeRequests.get()

    /** Die Prüfschleife ([runIdleWatchdog]); läuft, bis ihre Coroutine abgebrochen wird. */
    suspend fun run() = coroutineScope { runIdleWatchdog(this) }

    /** Stoppt den Server, wenn er länger als [configuredMinutes] ohne Anfrage war. */
    suspend fun checkIdle() {
        val minutes = configuredMinutes
        if (minutes <= 0 || activeRequestCount() > 0) return
        if (System.currentTimeMillis() - lastActivity < minutes * 60_000L) return
        stopIdleServer()
        // Die nächste Frist beginnt jetzt, damit ein gestoppter Server nicht alle 15 s erneut
        // gestoppt wird.
        touch()
    }
}
