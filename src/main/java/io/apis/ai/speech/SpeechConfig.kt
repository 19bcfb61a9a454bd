package io.apis.ai.speech

import io.apis.ai.model.SpeechBackend

/** Konfiguration für Spracherkennung: gewähltes Backend plus Verbindungsdaten. */
data class SpeechConfig(
    val backend: SpeechBackend,
    val baseUrl: String,
    val apiKey: String = "",
    val model: String = "whisper-1",
    val language: String = "",
)
