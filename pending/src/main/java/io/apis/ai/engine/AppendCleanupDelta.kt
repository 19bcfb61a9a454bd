package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

/**
 * Only TextDelta events add text; all other event kinds are skipped.
 */
private suspend fun appendCleanupDelta(event: ChatEvent, sb: StringBuilder) { if (event is ChatEvent.TextDelta) sb.append(event.text) }
