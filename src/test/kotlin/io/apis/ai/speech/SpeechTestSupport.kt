/*
 * Helpers for the speech tests. spokenWav creates a 16 kHz mono WAV by running espeak-ng and sox
 * as external processes, failing on any non-zero exit. freePort picks a TCP port, and
 * withMicrophone sets the microphone property only while its block runs.
 */
package io.apis.ai.speech

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Speaks [text] with espeak-ng into a 16 kHz mono WAV that starts with [leadSeconds] of silence (sox). */
internal fun spokenWav(text: String, leadSeconds: Double = 0.8): File {
    val dir = Files.createTempDirectory("apis-speech").toFile()
    val raw = File(dir, "raw.wav")
    val wav = File(dir, "spoken.wav")
    run("espeak-ng", "-v", "en-us", "-s", "150", "-w", raw.path, text)
    // Resamples to 16000 Hz, 1 channel, 16 bit and pads leadSeconds of silence at the start and
    // none at the end.
    run("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path, "pad", "$leadSeconds", "0")
    return wav
}

private fun run(vararg command: String) {
    val p = ProcessBuilder(*command).redirectErrorStream(true).start()
    // Output is read fully before waitFor, and stderr is merged into it, so the failure message
    // contains the tool's errors.
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "${command.first()} failed: $out" }
}

/**
 * Port 0 lets the OS pick a port; the socket is closed on return, so the port is free but not
 * reserved.
 */
internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

internal val whisperStandIn: String = File("stubs/whisper-server").absolutePath

/** Runs [block] with the stand-in microphone playing [wav]. */
internal fun <T> withMicrophone(wav: File?, block: () -> T): T {
    if (wav != null) System.setProperty("apis-ai.microphone.wav", wav.path) else System.clearProperty("apis-ai.microphone.wav")
    try {
        return block()
    } finally {
        // Cleared even if set before the call, so a previous value is not restored.
        System.clearProperty("apis-ai.microphone.wav")
    }
}
