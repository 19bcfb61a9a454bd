package io.apis.ai.engine

import io.apis.ai.model.StoredMessage

/** Result of one workflow step: the text handed to the next node and the messages the step produced. */
data class StepResult(
    val assistantContent: String,
    val messages: List<StoredMessage>,
)
