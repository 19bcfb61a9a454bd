package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

/**
 * Only text deltas are appended; every other event is ignored.
 */
internal fun summarizeEvent(event: ChatEvent, sb: StringBuilder) {
    when (event) {
        is ChatEvent.TextDelta -> sb.append(event.text)
        else -> {}
    }
}
