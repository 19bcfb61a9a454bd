package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.model.ImageAttachment

/**
 * Beobachtbarer Live-Zustand eines Tool-Aufrufs der laufenden Antwort.
 */
class LiveToolCallState(val id: String, name: String) {
    /**
     * Every property is Compose snapshot state, so writes recompose readers; only id is fixed.
     */
    var name by mutableStateOf(name)
    var argumentsJson by mutableStateOf("")
    var thoughtSignature by mutableStateOf<String?>(null)

    /** Das Tool-Ergebnis; `null` solange es noch nicht vorliegt. */
    var result by mutableStateOf<String?>(null)
    /**
     * Read together with result; stays false while no result has arrived.
     */
    var isError by mutableStateOf(false)

    /** Vom Tool erzeugte Bilder. */
    var images by mutableStateOf<List<ImageAttachment>>(emptyList())
    var chartPngBase64 by mutableStateOf<String?>(null)
    var reference by mutableStateOf<Int?>(null)

    /** Laufend gestreamter Live-Text des Tools. */
    var stream by mutableStateOf("")
}
