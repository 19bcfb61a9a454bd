package io.apis.ai.speech

import io.apis.ai.model.AppSettings
import io.apis.ai.model.SpeechBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalWhisperServerTest {

    private val model = File.createTempFile("ggml-stand-in", ".bin").path

    @Test
    fun `start fails without model or binary, and an adopted server is never stopped`() = runBlocking {
        val server = LocalWhisperServer()
        val noModel = server.start(AppSettings(whisperModelPath = "/nonexistent/model.bin")) { false }
        assertEquals(false to "Modelldatei nicht gefunden: /nonexistent/model.bin", noModel.success to noModel.message)
        val noBinary = server.start(AppSettings(whisperModelPath = model, whisperServerBinary = "/nonexistent/whisper-server")) { false }
        assertFalse(noBinary.success)
        assertTrue(noBinary.message.startsWith("Konnte '/nonexistent/whisper-server' nicht starten"), noBinary.message)

        val port = freePort()
        val settings = AppSettings(whisperModelPath = model, whisperServerBinary = whisperStandIn, whisperServerPort = port)
        val config = SpeechConfig(SpeechBackend.WHISPER_CPP, "http://127.0.0.1:$port")
        val owner = LocalWhisperServer()
        assertTrue(owner.start(settings) { SpeechClient.isReachable(config) }.success)
        try {
            val other = LocalWhisperServer()
            val adopted = other.start(settings) { SpeechClient.isReachable(config) }
            assertEquals(true to "Ein Whisper-Server läuft bereits auf Port $port.", adopted.success to adopted.message)
            assertEquals("Kein vom Programm gestarteter Server aktiv.", other.stop().message)
            assertTrue(SpeechClient.isReachable(config))
            // Silence transcribes to an empty text, which still proves the connection.
            assertEquals(SpeechResult.Success("Verbindung erfolgreich."), SpeechClient.checkConnection(config))
        } finally {
            owner.stop()
        }
        assertFalse(SpeechClient.isReachable(config))
    }

    @Test
    fun `client rules - endpoints, empty audio, missing URL and server errors`() = runBlocking {
        val whisper = SpeechConfig(SpeechBackend.WHISPER_CPP, "http://127.0.0.1:1/")
        val openAi = SpeechConfig(SpeechBackend.OPENAI_COMPATIBLE, "http://127.0.0.1:1")
        assertEquals("http://127.0.0.1:1/inference", SpeechClient.endpoint(whisper))
        assertEquals("http://127.0.0.1:1/v1/audio/transcriptions", SpeechClient.endpoint(openAi))
        assertEquals("http://h/v1/audio/transcriptions", SpeechClient.endpoint(openAi.copy(baseUrl = "http://h/v1")))
        assertEquals(SpeechResult.Failure("Keine Audiodaten aufgenommen."), SpeechClient.transcribe(buildWav(ByteArray(0)), whisper))
        assertEquals(
            SpeechResult.Failure("Keine Server-URL für die Spracheingabe konfiguriert."),
            SpeechClient.transcribe(silentWav(), whisper.copy(baseUrl = " ")),
        )
        assertTrue(SpeechClient.transcribe(silentWav(), whisper) is SpeechResult.Failure)
    }
}
