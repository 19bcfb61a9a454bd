package io.apis.ai.speech

import io.apis.ai.model.AppSettings

import org.slf4j.LoggerFactory

/**
 * The logger name puts this file's output under the same Apis.Speech prefix as the local server.
 */
private val log = LoggerFactory.getLogger("Apis.Speech.SpeechClient")

/** Baut aus den App-Einstellungen die [SpeechConfig] für das gewählte Sprach-Backend. */
fun AppSettings.toSpeechConfig(): SpeechConfig = SpeechConfig(
    backend = speechBackend,
    baseUrl = speechBaseUrl,
    apiKey = speechApiKey,
    model = speechModel,
    language = speechLanguage,
)
