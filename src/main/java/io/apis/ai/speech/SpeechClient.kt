/*
 * Turns recorded WAV bytes into text by posting them as multipart form data, either to a
 * whisper.cpp server or to an OpenAI-compatible transcription endpoint, depending on the backend
 * in SpeechConfig. transcribe validates its input and dispatches to one of two request builders.
 * Both builders pass status and body to parseResponse, which maps them to a SpeechResult, and any
 * exception thrown on the way becomes a Failure. One shared Ktor CIO client serves all calls.
 * isReachable probes /health without transcribing, while checkConnection sends a generated silent
 * clip through the full transcribe path.
 */
package io.apis.ai.speech

import io.apis.ai.model.AppSettings
import io.apis.ai.model.SpeechBackend
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.Speech.SpeechClient")

/** Baut aus den App-Einstellungen die [SpeechConfig] für das gewählte Sprach-Backend. */
fun AppSettings.toSpeechConfig(): SpeechConfig = SpeechConfig(
    backend = speechBackend,
    baseUrl = speechBaseUrl,
    apiKey = speechApiKey,
    model = speechModel,
    language = speechLanguage,
)

/**
 * Transcribes recorded WAV audio by calling a speech-to-text server.
 *
 * Supports the whisper.cpp HTTP server (`POST /inference`) and any
 * OpenAI-compatible service (`POST /v1/audio/transcriptions`).
 */
object SpeechClient {

    // One client lives as long as the object; 180-second request and socket timeouts leave room
    // for slow transcription of long clips, while connecting gives up after 10 seconds.
    private val client = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 180_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 180_000
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** Sends [wav] to the configured server and returns the transcribed text. */
    suspend fun transcribe(wav: ByteArray, config: SpeechConfig): SpeechResult {
        // 44 bytes is the size of a canonical WAV header, so a buffer of that size or less holds
        // no samples.
        if (wav.size <= 44) return SpeechResult.Failure("Keine Audiodaten aufgenommen.")
        if (config.baseUrl.isBlank()) {
            return SpeechResult.Failure("Keine Server-URL für die Spracheingabe konfiguriert.")
        }
        // Network, timeout and parsing exceptions are caught here and returned as Failure, using
        // the exception message when there is one.
        return try {
            when (config.backend) {
                SpeechBackend.WHISPER_CPP -> transcribeWhisperCpp(wav, config)
                SpeechBackend.OPENAI_COMPATIBLE -> transcribeOpenAi(wav, config)
            }
        } catch (e: Exception) {
            log.warn("Transkription fehlgeschlagen: {}", e.message)
            SpeechResult.Failure(e.message ?: "Unbekannter Fehler bei der Transkription.")
        }
    }

    /** Checks whether the server answers successfully on `/health`. */
    suspend fun isReachable(config: SpeechConfig): Boolean {
        if (config.baseUrl.isBlank()) return false
        // Trailing slashes are stripped, so base/ becomes base/health; a base already ending in
        // /inference is not shortened. A non-2xx status or any exception yields false.
        val healthUrl = config.baseUrl.trim().trimEnd('/') + "/health"
        return try {
            val response = client.request { url(healthUrl); method = HttpMethod.Get }
            response.status.isSuccess()
        } catch (_: Exception) {
            false
        }
    }

    /** Verifies the configuration by transcribing a silent clip. */
    suspend fun checkConnection(config: SpeechConfig): SpeechResult {
        if (config.baseUrl.isBlank()) {
            return SpeechResult.Failure("Keine Server-URL für die Spracheingabe konfiguriert.")
        }
        val silence = silentWav()
        // Any Success, even with empty text, counts as a working connection; a Failure is passed
        // through unchanged.
        return when (val result = transcribe(silence, config)) {
            is SpeechResult.Success -> SpeechResult.Success("Verbindung erfolgreich.")
            is SpeechResult.Failure -> result
        }
    }

    private suspend fun transcribeWhisperCpp(wav: ByteArray, config: SpeechConfig): SpeechResult {
        val url = endpoint(config)
        log.info("Whisper.cpp-Transkription an {}", url)
        val response = client.request {
            url(url)
            method = HttpMethod.Post
            setBody(MultiPartFormDataContent(formData {
                // Both backends send the audio in a form field named file with audio/wav part
                // headers.
                append("file", wav, audioHeaders())
                // Plain JSON back; temperature 0 for greedy decoding.
                append("response_format", "json")
                append("temperature", "0.0")
                // A blank language omits the field, leaving the choice to the server.
                if (config.language.isNotBlank()) append("language", config.language)
            }))
        }
        return parseResponse(response.status.value, response.status.isSuccess(), response.bodyAsText())
    }

    private suspend fun transcribeOpenAi(wav: ByteArray, config: SpeechConfig): SpeechResult {
        val url = endpoint(config)
        log.info("OpenAI-kompatible Transkription an {} (Modell {})", url, config.model)
        val response = client.request {
            url(url)
            method = HttpMethod.Post
            // No Authorization header is sent when the key is blank, so servers without keys can
            // be used.
            if (config.apiKey.isNotBlank()) {
                header(HttpHeaders.Authorization, "Bearer ${config.apiKey}")
            }
            setBody(MultiPartFormDataContent(formData {
                append("file", wav, audioHeaders())
                // Falls back to whisper-1 even though SpeechConfig defaults to it, because
                // settings can still pass an empty string.
                append("model", config.model.ifBlank { "whisper-1" })
                if (config.language.isNotBlank()) append("language", config.language)
            }))
        }
        return parseResponse(response.status.value, response.status.isSuccess(), response.bodyAsText())
    }

    private fun audioHeaders() = Headers.build {
        append(HttpHeaders.ContentType, ContentType("audio", "wav").toString())
        append(HttpHeaders.ContentDisposition, "filename=\"audio.wav\"")
    }

    private fun parseResponse(status: Int, success: Boolean, body: String): SpeechResult {
        if (!success) {
            // Looks for an error object shaped like {"error":{"message":...}}; a non-JSON body or
            // any other shape yields null instead of throwing.
            val message = runCatching {
                json.parseToJsonElement(body).jsonObject["error"]
                    ?.jsonObject?.get("message")?.jsonPrimitive?.content
            }.getOrNull()
            val snippet = body.trim().take(300)
            // Prefers the parsed message, else up to 300 characters of trimmed body. For example,
            // HTTP 500 with body oops gives "Serverfehler (HTTP 500): oops", and an empty body
            // gives just "Serverfehler (HTTP 500)".
            val detail = message?.let { ": $it" } ?: if (snippet.isNotEmpty()) ": $snippet" else ""
            return SpeechResult.Failure("Serverfehler (HTTP $status)$detail")
        }
        // Expected answer is {"text": "..."}; otherwise the raw body is used.
        val text = runCatching {
            json.parseToJsonElement(body).jsonObject["text"]?.jsonPrimitive?.content
        }.getOrNull() ?: body.trim()
        // Trimmed in both branches, so whitespace around the JSON text value is dropped as well;
        // an empty transcript still counts as Success.
        return SpeechResult.Success(text.trim())
    }

    /** Full transcription endpoint for the configured backend. */
    fun endpoint(config: SpeechConfig): String {
        // Trimming and stripping trailing slashes make appending idempotent: base and
        // base/inference/ both end up as base/inference for whisper.cpp.
        val base = config.baseUrl.trim().trimEnd('/')
        return when (config.backend) {
            SpeechBackend.WHISPER_CPP ->
                if (base.endsWith("/inference")) base else "$base/inference"
            SpeechBackend.OPENAI_COMPATIBLE -> when {
                base.endsWith("/audio/transcriptions") -> base
                // For a base B, B gives B/v1/audio/transcriptions and B/v1 gives
                // B/v1/audio/transcriptions; a base with any other path prefix still gets /v1
                // appended.
                base.endsWith("/v1") -> "$base/audio/transcriptions"
                else -> "$base/v1/audio/transcriptions"
            }
        }
    }
}
