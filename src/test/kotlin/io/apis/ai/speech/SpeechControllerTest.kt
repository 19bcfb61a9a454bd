/*
 * Runs SpeechController end to end against real audio, a local whisper server and the send
 * callback. Each audio test builds a spoken WAV with spokenWav and passes it through
 * withMicrophone, which sets a system property naming that file while the block runs. Settings
 * reach the controller through a supplier lambda, and chat-mode text comes back through the send
 * callback into a queue that the test thread waits on. The chat test relies on the controller
 * auto-starting the server, while the dictation test starts LocalWhisperServer itself and stops it
 * in finally. The last two tests check the German error texts and the transcript filter functions.
 */
package io.apis.ai.speech

import io.apis.ai.model.AppSettings
import io.apis.ai.model.SpeechBackend
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SpeechControllerTest {

    /**
     * The same port is used for the client URL and the server port, so the client reaches the
     * auto-started server; createTempFile yields a new empty model file each call.
     */
    private fun settings(port: Int) = AppSettings(
        speechEnabled = true,
        speechBackend = SpeechBackend.WHISPER_CPP,
        speechBaseUrl = "http://127.0.0.1:$port",
        whisperServerAutoStart = true,
        whisperServerBinary = whisperStandIn,
        whisperModelPath = File.createTempFile("ggml-stand-in", ".bin").path,
        whisperServerPort = port,
    )

    @Test
    fun `chat mode hears a spoken sentence through the microphone, VAD and the auto-started whisper server`() {
        val s = settings(freePort())
        val sent = LinkedBlockingQueue<String>()
        // The send callback puts each text into a blocking queue, so the test thread can wait for
        // it.
        val controller = SpeechController({ s }, { sent.put(it) })
        withMicrophone(spokenWav("hello world")) {
            controller.startChatMode()
            assertTrue(controller.isRecording, controller.error ?: "")
            // poll waits up to 60 s and gives null on timeout, which the next assertion reports
            // along with the controller's error and server message.
            val text = sent.poll(60, TimeUnit.SECONDS)
            assertNotNull(text, "nothing sent; error=${controller.error}, server=${controller.serverMessage}")
            // Only the word "world" is required, so exact casing and punctuation of the transcript
            // do not matter.
            assertTrue("world" in text, text)
            controller.release()
        }
        // After release the auto-started server is still expected to run, until stopLocalServer
        // ends it.
        assertTrue(controller.server.isRunning)
        controller.stopLocalServer()
        assertFalse(controller.server.isRunning)
        assertEquals("Lokaler Whisper-Server gestoppt.", controller.serverMessage)
        // The same config must be unreachable once the server is stopped.
        assertFalse(runBlocking { SpeechClient.isReachable(s.toSpeechConfig()) })
    }

    @Test
    fun `dictation of a spoken WAV through the OpenAI-style endpoint lands in the text field`() {
        val port = freePort()
        val s = settings(port).copy(speechBackend = SpeechBackend.OPENAI_COMPATIBLE, speechBaseUrl = "http://127.0.0.1:$port/v1")
        val server = LocalWhisperServer()
        // start takes the settings plus a readiness probe; the probe checks the host URL without
        // /v1, while the controller is given the /v1 URL.
        val started = runBlocking { server.start(s) { SpeechClient.isReachable(s.copy(speechBaseUrl = "http://127.0.0.1:$port").toSpeechConfig()) } }
        assertTrue(started.success, started.message)
        try {
            // Any call of the send callback throws IllegalStateException.
            val controller = SpeechController({ s }, { error("dictation must not send without send=true") })
            withMicrophone(spokenWav("hello world")) {
                controller.startDictation()
                // Records 2.5 s, longer than the 0.8 s of leading silence that spokenWav adds by
                // default.
                Thread.sleep(2500)
                controller.stopAndTranscribe(send = false)
                val deadline = System.currentTimeMillis() + 30_000
                // Polls every 100 ms for at most 30 s until either a transcript or an error
                // appears.
                while (controller.transcriptToInsert == null && controller.error == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
            }
            val text = controller.transcriptToInsert
            assertNotNull(text, controller.error)
            assertTrue("world" in text, text)
        } finally {
            server.stop()
        }
    }

    @Test
    fun `without a microphone dictation reports the missing device`() {
        val controller = SpeechController({ AppSettings(speechEnabled = true) }, {})
        // Passing null clears the property, so no microphone WAV is named.
        withMicrophone(null) { controller.startDictation() }
        assertFalse(controller.isRecording)
        assertEquals("Kein Mikrofon gefunden oder das Audioformat wird nicht unterstützt.", controller.error)
        // With speech disabled, chat mode reports its own message; no microphone is set up for
        // this call.
        val disabled = SpeechController({ AppSettings(speechEnabled = false) }, {})
        disabled.startChatMode()
        assertEquals("Spracheingabe ist deaktiviert.", disabled.error)
    }

    @Test
    fun `transcript filters`() {
        // The first three inputs are expected to count as noise: a bracketed marker, note-wrapped
        // text and a sign-off phrase, while text in parentheses is kept.
        assertFalse(isMeaningfulTranscript("[BLANK_AUDIO]"))
        assertFalse(isMeaningfulTranscript("♪ Musik ♪"))
        assertFalse(isMeaningfulTranscript("Thanks for watching, everyone!"))
        assertTrue(isMeaningfulTranscript("(Lachen)"))
        assertTrue(isMeaningfulTranscript("hello world"))
        // Expected: two words without punctuation are incomplete, three words are complete, and a
        // short word ending in a period is complete.
        assertFalse(isCompleteUtterance("turn on"))
        assertTrue(isCompleteUtterance("turn the light"))
        assertTrue(isCompleteUtterance("Ja."))
    }
}
