package io.apis.ai.speech

/** Events emitted by [VoiceActivityDetector]. */
enum class VadEvent {
    /** The user started speaking. */
    SPEECH_STARTED,

    /** The utterance is complete. */
    UTTERANCE_READY
}
