package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.apis.ai.model.LlamaPhase

/**
 * Beobachtbarer Live-Zustand der Antwort einer laufenden Generation.
 */
class LiveMessageState {
    /** Wachsender Antworttext. */
    var content by mutableStateOf("")

    /** Wachsender Denk-/Reasoning-Text. */
    var thinking by mutableStateOf("")

    /** Die zuletzt gemeldete Llama-Phase. */
    var llamaPhase by mutableStateOf<LlamaPhase?>(null)

    /** Fortschritt zu [llamaPhase], `null` wenn unbekannt. */
    var llamaPhaseProgress by mutableStateOf<Int?>(null)

    /** Ob in dieser Generation ein Reasoning-Feld angekommen ist. */
    var reasoningFieldPresent = false

    /** Ob die Denk-Anzeige bereits automatisch eingeklappt wurde. */
    var thinkingAutoCollapsed = false

    /** Die Tool-Aufrufe der aktuellen Generation. */
    val toolCalls: SnapshotStateList<LiveToolCallState> = mutableStateListOf()
}
