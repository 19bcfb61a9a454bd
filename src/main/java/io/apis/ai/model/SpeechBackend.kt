/*
 * Lists the two speech backends, each giving a display label looked up from the localized strings.
 */
package io.apis.ai.model

import io.apis.ai.i18n.I18n
import kotlinx.serialization.Serializable

@Serializable
enum class SpeechBackend {
    WHISPER_CPP,
    OPENAI_COMPATIBLE;

    /**
     * Computed on every access rather than stored, so it reflects whatever I18n.strings holds when
     * read.
     */
    val label: String
        get() = when (this) {
            WHISPER_CPP -> I18n.strings.get("settings.speechBackendWhisperCpp")
            OPENAI_COMPATIBLE -> I18n.strings.get("settings.speechBackendOpenAi")
        }
}
