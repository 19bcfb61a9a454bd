package io.apis.ai.speech

/**
 * A local audio capture could not be completed.
 */
class SpeechRecordingException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
