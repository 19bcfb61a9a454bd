package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

/** Ein eintreffendes Stream-Ereignis an die Session weiterreichen. */
internal fun forwardStreamEvent(session: ChatSession, event: ChatEvent) {
    // The event is passed on unchanged. This function keeps no state.
    session.handleStreamEvent(event)
}
