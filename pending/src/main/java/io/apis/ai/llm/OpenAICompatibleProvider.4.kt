package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory

class OpenAICompatibleProvider : LLMProvider {
    private val log = LoggerFactory.getLogger(OpenAICompatibleProvider::class.java)

    companion object {
        // Abstand zwischen zwei Abfragen von /slots und dem Server-Log.
        private const val POLL_INTERVAL_MS = 500L
        // Ohne jede Bewegung innerhalb dieser Frist (und ohne Ausgabe) wird die Anfrage abgebrochen.
        private const val TTFT_TIMEOUT_MS = 360_000L
    }

    /**
     * Liest die Prompt-Zähler des aktuellen Slots über den nativen /slots-Endpunkt.
     * Liefert null bei einem Fehler oder wenn der Server nicht innerhalb von 2 s antwortet.
     */
    private suspend fun slotPromptCounters(): Pair<Int, Int>? = try {
        // Each poll can add up to 2 s to the 500 ms delay, so poll timing is approximate.
        withTimeoutOrNull(2_000) {
            val response: HttpResponse = getClient().get("${nativeBase()}/slots") {
                getBearerHeader()?.let { header(HttpHeaders.Authorization, it) }
            }
            parseSlotPromptCounters(response.bodyAsText())
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Überwacht den Prefill: pollt die Slot-Zähler und liest den Fortschritt aus dem
     * Server-Log, der als ChatEvent.LlamaPromptProgress gemeldet wird.
     * Bricht ab, wenn der Server dreimal in Folge nicht erreichbar ist oder, solange
     * noch keine Ausgabe begonnen hat, 6 Minuten lang kein Fortschritt sichtbar wird.
     */
    suspend fun pollPrefillProgress(
        outputStarted: AtomicBoolean,
        onEvent: suspend (ChatEvent) -> Unit
    ) {
        val logFile = LocalLlamaServer.serverLogFile()
        // Nur Log-Zeilen auswerten, die ab jetzt hinzukommen.
        var fileOffset = logFile?.length() ?: 0L
        var lastCounters: Pair<Int, Int>? = null
        // The idle clock starts here, so the watchdog also fires when no progress is ever seen.
        var lastProgress = System.currentTimeMillis()
        var pollCount = 0
        var unreachablePolls = 0
        var progressSeen = false
        // Never returns normally: the loop ends only by one of the exceptions below or by
        // cancellation at delay(), so the caller has to cancel it once polling is no longer
        // wanted.
        while (true) {
            delay(POLL_INTERVAL_MS)
            pollCount++

            val counters = slotPromptCounters()
            // A failed or timed-out read (null) neither counts as progress nor replaces the last
            // known counters.
            if (counters != null && counters != lastCounters) {
                // Slot-Zähler haben sich geändert → Prefill kommt voran
                lastProgress = System.currentTimeMillis()
                lastCounters = counters
                if (!progressSeen) {
                    progressSeen = true
                    log.info("Prefill läuft auf {}: {}/{} Tokens im aktuellen Batch.", nativeBase(), counters.first, counters.second)
                } else if (pollCount % 30 == 0) { // ~alle 15 s als Lebenszeichen
                    log.info("Prefill läuft: {}/{} Tokens im aktuellen Batch.", counters.first, counters.second)
                }
            }

            // Fortschritt aus dem Server-Log über LocalLlamaServer
            if (logFile != null) {
                val (newOffset, pct) = LocalLlamaServer.readPrefillProgress(logFile, fileOffset)
                fileOffset = newOffset
                // A percentage of 0 is not treated as progress.
                if (pct != null && pct > 0) {
                    lastProgress = System.currentTimeMillis()
                    onEvent(ChatEvent.LlamaPromptProgress(pct))
                }
            }

            // Prüfe alle 10 Polls (~5 s) die Erreichbarkeit des Servers
            if (pollCount % 10 == 0) {
                // Every tenth poll; a success resets the count, so only three failed checks in a
                // row (about 15 s) abort.
                val reachable = LocalLlamaServer.isReachable(nativeBase())
                if (reachable) {
                    unreachablePolls = 0
                } else {
                    unreachablePolls++
                    if (unreachablePolls >= 3) {
                        log.error("Llama-Server auf {} ist nicht mehr erreichbar ({} Fehlversuche) – breche Anfrage ab.", nativeBase(), unreachablePolls)
                        // Status 0 because no HTTP response exists.
                        throw ApiHttpException(0, "Der Llama-Server auf ${nativeBase()} ist nicht mehr erreichbar – er wurde beendet oder ist abgestürzt. Starte ihn neu und sende die Nachricht erneut.")
                    }
                }
            }

            val idleMs = System.currentTimeMillis() - lastProgress
            // TTFT-Watchdog: solange kein Token erschienen ist, bricht die Anfrage ohne
            // jeden erkennbaren Server-Fortschritt ab.
            if (!outputStarted.get() && idleMs > TTFT_TIMEOUT_MS) {
                log.error("Llama-Prefill seit {} s ohne Fortschritt ({}): breche Anfrage ab.", TTFT_TIMEOUT_MS / 1000, nativeBase())
                throw ApiHttpException(0, "Der Llama-Server rechnet seit ${TTFT_TIMEOUT_MS / 60_000} Minuten ohne jeden Fortschritt. " +
                    "Meist hängt noch eine ältere Anfrage im einzigen Slot (-np 1): starte den Server neu oder starte ihn mit -np 2. " +
                    "Adresse: ${nativeBase()}")
            }
        }
    }

    /** Sucht alle GGUF-Modelle im Ordner inkl. Unterordner. Rückgabewerte sind Dateinamen ohne .gguf als Modell-Id. */
    private fun findGgufModelsInFolder(folder: String): List<String> {
        val root = File(folder)
        if (!root.exists() || !root.isDirectory) {
            log.debug("Llama GGUF-Ordner ignoriert: {} (exists={}, isDirectory={})", folder, root.exists(), root.isDirectory)
            return emptyList()
        }

        val models = mutableListOf<String>()
        val pending = ArrayDeque<File>()
        pending.add(root)
        log.debug("Llama GGUF-Suche gestartet für Ordner: {}", folder)

        while (pending.isNotEmpty()) {
            val dir = pending.removeFirst()
            // listFiles() returns null for unreadable directories; those are skipped.
            val children = dir.listFiles() ?: continue
            children
                .sortedBy { it.name }
                .forEach { child ->
                    when {
                        child.isDirectory -> pending.addLast(child)
                        child.isFile && child.name.lowercase(Locale.ROOT).endsWith(".gguf") -> {
                            // The match ignores case, but removeSuffix does not: "A.GGUF" keeps
                            // its extension as id.
                            val modelId = child.name.removeSuffix(".gguf")
                            models.add(modelId)
                            log.debug("Llama GGUF gefunden: {} -> {}", child.absolutePath, modelId)
                        }
                    }
                }
        }

        // Equal file names in different subfolders give the same id, so duplicates are merged and
        // the result is sorted.
        val result = models.distinct().sorted()
        log.debug("Llama GGUF-Ergebnis für {}: {}", folder, result)
        return result
    }
}
