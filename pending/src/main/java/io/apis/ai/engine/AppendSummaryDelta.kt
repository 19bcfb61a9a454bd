package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

/**
 * Non-text events are ignored; text accumulates in arrival order.
 */
private suspend fun appendSummaryDelta(event: ChatEvent, sb: StringBuilder) { if (event is ChatEvent.TextDelta) sb.append(event.text) }
