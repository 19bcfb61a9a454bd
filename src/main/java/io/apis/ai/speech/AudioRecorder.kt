package io.apis.ai.speech

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt
import kotlin.text.Charsets
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Nimmt Audio vom Standard-Mikrofon auf (javax.sound.sampled).
 *
 * Läuft in einem Hintergrund-Thread und füllt einen PCM-Puffer (16 kHz, 16 bit,
 * mono). [onFrame] wird im Aufnahme-Thread aufgerufen, nicht auf dem EDT –
 * UI-Zugriffe müssen dorthin gemarshalled werden (SwingUtilities.invokeLater).
 *
 * Zusätzlich läuft ein leichter DC-/Rumpel-Hochpassfilter über alle
 * aufgenommenen Frames.
 */
class AudioRecorder(
    private val onFrame: (ByteArray, Double) -> Unit = { _, _ -> },
    private val onError: (String) -> Unit = {},
) {

    @Volatile
    private var line: TargetDataLine? = null

    @Volatile
    private var thread: Thread? = null

    @Volatile
    var isRecording: Boolean = false
        private set

    private val buffer = ByteArrayOutputStream()
    private val lock = Any()

    // Persistenter Hochpassfilter-Zustand (pro Aufnahme bei Start() resetet).
    private var hpPrevIn = 0.0
    private var hpPrevOut = 0.0

    /** Startet die Aufnahme. Liefert false, wenn das Mikrofon nicht verfügbar ist oder nicht gestartet werden kann. */
    fun start(): Boolean {
        // A second start while recording is already running leaves the open line and buffer
        // untouched and reports success.
        if (isRecording) return true
        val info = DataLine.Info(TargetDataLine::class.java, WHISPER_FORMAT)
        if (!AudioSystem.isLineSupported(info)) {
            fail("Kein Mikrofon gefunden oder das Audioformat wird nicht unterstützt.")
            return false
        }
        val l = try {
            AudioSystem.getLine(info) as TargetDataLine
        } catch (e: Exception) {
            fail("Mikrofon konnte nicht geöffnet werden: ${e.message}")
            return false
        }
        return try {
            l.open(WHISPER_FORMAT)
            l.start()
            // The buffer and the filter history are cleared before the capture thread exists, so a
            // new recording never inherits old samples or the previous signal's filter state.
            synchronized(lock) {
                buffer.reset()
                hpPrevIn = 0.0
                hpPrevOut = 0.0
            }
            line = l
            // The flag must be set before the thread starts, because captureLoop exits as soon as
            // it reads false.
            isRecording = true
            thread = Thread({ captureLoop(l) }, "apis-ai-audio-recorder").apply {
                // Daemon, so an unfinished recording never keeps the JVM alive.
                isDaemon = true
                start()
            }
            log.info("Aufnahme gestartet ({} Hz, {} Bit, {} Kanal)",
                WHISPER_FORMAT.sampleRate.toInt(),
                WHISPER_FORMAT.sampleSizeInBits,
                WHISPER_FORMAT.channels)
            true
        } catch (e: Exception) {
            // The line was already obtained, so it is closed here even though opening or starting
            // failed.
            runCatching { l.close() }
            fail("Mikrofon konnte nicht gestartet werden: ${e.message}")
            false
        }
    }

    private fun captureLoop(l: TargetDataLine) {
        val chunk = ByteArray(FRAME_BYTES)
        try {
            while (isRecording) {
                val read = l.read(chunk, 0, chunk.size)
                if (read > 0) {
                    // Copy, because chunk is overwritten by the next read while the frame is still
                    // buffered and handed to onFrame.
                    val raw = chunk.copyOf(read)
                    // Hochpassfilter direkt im Aufnahme-Thread anwenden, damit
                    // Peak-Schätzung UND Transkriptions-Puffer dasselbe saubere
                    // Signal sehen.
                    val filtered = highPass(raw)
                    synchronized(lock) { buffer.write(filtered) }
                    onFrame(filtered, rmsEnergy(filtered))
                }
            }
        } catch (e: Exception) {
            // After stop() the flag is already false, so a read aborted by closing the line ends
            // quietly instead of reporting an error.
            if (isRecording) {
                log.warn("Aufnahme abgebrochen: {}", e.message)
                line = null
                runCatching { l.stop() }
                runCatching { l.close() }
                fail("Aufnahme abgebrochen: ${e.message}")
            }
        }
    }

    /**
     * Single-Pole-Hochpassfilter: entfernt DC- und Rumpelanteile aus
     * 16-bit-LE-PCM. Der Filterzustand bleibt über aufeinanderfolgende
     * Frames erhalten.
     */
    private fun highPass(frame: ByteArray): ByteArray {
        val out = ByteArray(frame.size)
        var i = 0
        // An odd trailing byte is not filtered and stays zero in the output.
        while (i + 1 < frame.size) {
            val x = (((frame[i + 1].toInt() shl 8) or (frame[i].toInt() and 0xff)).toShort()).toDouble()
            // With a constant input of 1000, y is 1000 at first and then decays by 0.995 per
            // sample, so DC is removed.
            val y = x - hpPrevIn + HP_R * hpPrevOut
            hpPrevIn = x
            hpPrevOut = y
            // The filter output can exceed the 16-bit range and is clamped.
            val s = y.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[i] = (s and 0xff).toByte()
            out[i + 1] = ((s shr 8) and 0xff).toByte()
            i += 2
        }
        return out
    }

    /**
     * Stoppt die Aufnahme und liefert die komplette Aufnahme als WAV-Bytes
     * (Header + PCM). Leerer Puffer wenn nicht aufgenommen wurde.
     */
    fun stop(): ByteArray {
        if (!isRecording) return ByteArray(0)
        // Cleared first so captureLoop leaves its loop and exceptions from closing the line are
        // ignored.
        isRecording = false
        val l = line
        line = null
        runCatching { l?.stop() }
        runCatching { l?.close() }
        // Kurz auf das Ende des Capture-Threads warten, damit der Puffer
        // vollständig ist.
        thread?.let { t -> runCatching { t.join(1000) } }
        thread = null
        val pcm = synchronized(lock) { buffer.toByteArray() }
        log.info("Aufnahme beendet: {} Bytes PCM", pcm.size)
        return buildWav(pcm)
    }

    /** Aktuellen Puffer als rohe PCM-Bytes liefern, ohne die Aufnahme zu stoppen (Interim). */
    fun snapshotPcm(): ByteArray = synchronized(lock) { buffer.toByteArray() }

    /** Leert den Puffer, ohne die Aufnahme zu stoppen. */
    fun resetBuffer() {
        synchronized(lock) { buffer.reset() }
    }

    private fun fail(message: String) {
        isRecording = false
        onError(message)
    }

    private companion object {
        // Bytes pro Lesevorgang vom Mikrofon.
        const val FRAME_BYTES = 3200

        // Pol des Hochpassfilters.
        const val HP_R = 0.995
    }
}

private val log: Logger = LoggerFactory.getLogger("Apis.Speech.AudioRecorder")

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
