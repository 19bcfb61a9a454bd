package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

// Collects streamed text into the builder.
private suspend fun collectTextDelta(
    event: ChatEvent,
    sb: StringBuilder,
) {
    // Events other than TextDelta are ignored and leave sb unchanged.
    if (event is ChatEvent.TextDelta) {
        sb.append(event.text)
    }
}
