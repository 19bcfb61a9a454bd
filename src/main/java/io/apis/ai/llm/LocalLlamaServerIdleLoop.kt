package io.apis.ai.llm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.LocalLlamaServer")

/**
 * Idle-Watchdog-Schleife für den lokalen llama-server. Alle 15 Sekunden wird
 * [LlamaIdleWatchdog.checkIdle] aufgerufen.
 * Fehler werden auf DEBUG protokolliert, die Schleife läuft danach weiter.
 *
 * Die Schleife läuft, solange der [scope] aktiv ist.
 */
suspend fun runIdleWatchdog(scope: CoroutineScope) {
  while (scope.isActive) {
    // Waits first, so the first idle check runs 15 seconds after start; cancelling the calling
    // coroutine during this wait ends the loop.
    delay(15_000L)
    try {
      LocalLlamaServer.idleWatchdog.checkIdle()
    } catch (e: Throwable) {
      log.debug("Idle-Prüfung des Llama-Servers fehlgeschlagen: {}", e.message)
    }
  }
}
