@file:JvmName("AudioRecorderKt")

package io.apis.ai.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import kotlin.math.sqrt
import kotlin.text.Charsets
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val log: Logger = LoggerFactory.getLogger("Apis.Speech.AudioRecorder")

/** PCM-Aufnahmeformat für Whisper: 16 kHz, 16 bit, mono, signed, little-endian. */
val WHISPER_FORMAT = AudioFormat(16000f, 16, 1, true, false)

/** Energie (RMS, 0.0–1.0) eines 16-bit-LE-PCM-Buffers – Basis für die Lautstärke-Anzeige. */
fun rmsEnergy(pcm: ByteArray): Double {
    // Fewer than two bytes hold no sample, so the result is silence.
    if (pcm.size < 2) return 0.0
    var sumSq = 0.0
    var n = 0
    var i = 0
    while (i + 1 < pcm.size) {
        val sample = (((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort()).toDouble()
        sumSq += sample * sample
        n++
        i += 2
    }
    if (n == 0) return 0.0
    // Dividing by 32768 maps full scale to 1.0, and a constant -32768 gives exactly 1.0.
    return (sqrt(sumSq / n) / 32768.0).coerceIn(0.0, 1.0)
}

/** Verpackt rohe PCM-Bytes in einen WAV-Header (44 Byte, RIFF/PCM). */
fun buildWav(pcm: ByteArray, format: AudioFormat = WHISPER_FORMAT): ByteArray {
    val channels = format.channels
    val sampleRate = format.sampleRate.toInt()
    val bitsPerSample = format.sampleSizeInBits
    // For 16 kHz mono 16 bit this gives 32000 bytes per second and a block alignment of 2.
    val byteRate = sampleRate * channels * bitsPerSample / 8
    val blockAlign = channels * bitsPerSample / 8

    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after these 8 bytes, which is 36 header bytes plus the
        // data.
        putInt(36 + pcm.size)
        put("WAVE".toByteArray(Charsets.US_ASCII))
        put("fmt ".toByteArray(Charsets.US_ASCII))
        // A fmt chunk size of 16 and format tag 1 mean plain PCM without extension fields.
        putInt(16)
        putShort(1)
        putShort(channels.toShort())
        putInt(sampleRate)
        putInt(byteRate)
        putShort(blockAlign.toShort())
        putShort(bitsPerSample.toShort())
        put("data".toByteArray(Charsets.US_ASCII))
        putInt(pcm.size)
    }.array()

    return header + pcm
}

/** Erzeugt ein WAV aus Stille. */
fun silentWav(millis: Int = 500, format: AudioFormat = WHISPER_FORMAT): ByteArray {
    // The default of 500 ms gives 16000 * 1 * 16 / 8 * 500 / 1000 = 16000 zero bytes.
    val bytes = format.sampleRate.toInt() * format.channels *
        format.sampleSizeInBits / 8 * millis / 1000
    return buildWav(ByteArray(bytes), format)
}
