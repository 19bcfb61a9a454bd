package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

// ── Internes ─────────────────────────────────────────────────────────────────

/** Nur Text der Mitteilung für Chat-Titel/KI-Titel sammeln. */
internal fun collectTitleText(sb: StringBuilder, event: ChatEvent) {
    // Only text deltas are appended. Other event types leave sb unchanged.
    if (event is ChatEvent.TextDelta) sb.append(event.text)
}
