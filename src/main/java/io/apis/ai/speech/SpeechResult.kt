package io.apis.ai.speech

/**
 * Outcome of a local recognition request.
 */
sealed interface SpeechResult {
    /** Recognition succeeded; [text] is the recognized message. */
    data class Success(val text: String) : SpeechResult

    /** Recognition failed; [message] describes the failure. */
    data class Failure(val message: String) : SpeechResult
}
