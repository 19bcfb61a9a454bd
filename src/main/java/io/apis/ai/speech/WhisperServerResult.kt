package io.apis.ai.speech

/**
 * Outcome of a dedicated whisper.cpp server start.
 */
data class WhisperServerResult(
    val success: Boolean,
    val message: String
)
