// Stand-in microphone: a Java Sound MixerProvider whose TargetDataLine plays the WAV file named by -Dapis-ai.microphone.wav in real time.
package stubs.audio

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

/** System property naming the WAV file the stand-in microphone plays; unset means no microphone. */
const val MICROPHONE_WAV_PROPERTY = "apis-ai.microphone.wav"

private fun wavPath(): String? = System.getProperty(MICROPHONE_WAV_PROPERTY)?.takeIf { it.isNotBlank() }

private object WavMixerInfo : Mixer.Info(
    "WAV microphone", "stubs", "Plays the WAV file named by -D$MICROPHONE_WAV_PROPERTY", "1.0",
)

/** 16-bit signed little-endian PCM at any rate and channel count; the WAV is converted on open. */
private val LINE_INFO = DataLine.Info(
    TargetDataLine::class.java,
    AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16,
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED.toFloat(), false,
    ),
)

class WavMicrophoneProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = if (wavPath() == null) emptyArray() else arrayOf(WavMixerInfo)

    override fun getMixer(info: Mixer.Info?): Mixer {
        if ((info == null || info === WavMixerInfo) && wavPath() != null) return WavMixer()
        throw IllegalArgumentException("Mixer not supported by this provider: $info")
    }
}

private abstract class PlainLine : Line {
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    /**
     * Listeners are accepted and then dropped, so no OPEN, CLOSE, START or STOP LineEvent is ever
     * sent, unlike Java Sound lines, which notify registered listeners of these changes.
     */
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

private class WavMixer : PlainLine(), Mixer {
    private val lines = mutableListOf<Line>()
    @Volatile private var open = false

    override fun getMixerInfo(): Mixer.Info = WavMixerInfo
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(LINE_INFO)
    override fun getSourceLineInfo(info: Line.Info?): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info?): Array<Line.Info> =
        if (info != null && isLineSupported(info)) arrayOf(LINE_INFO) else emptyArray()
    override fun isLineSupported(info: Line.Info): Boolean = info.matches(LINE_INFO)
    override fun getLine(info: Line.Info): Line {
        if (!isLineSupported(info)) throw IllegalArgumentException("Line not supported: $info")
        return WavTargetLine(File(wavPath() ?: throw LineUnavailableException("No WAV microphone configured")))
            .also { lines += it }
    }
    override fun getMaxLines(info: Line.Info?): Int = if (info != null && isLineSupported(info)) 1 else 0
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = lines.filter { it.isOpen }.toTypedArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) =
        throw IllegalArgumentException("Synchronization not supported")
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException("Synchronization not supported")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() { open = true }
    override fun close() { open = false }
    override fun isOpen() = open
}

/**
 * Delivers the WAV's samples at the pace a microphone would (bytes due since start()), then
 * silence once the file has ended.
 */
private class WavTargetLine(private val file: File) : PlainLine(), TargetDataLine {
    @Volatile private var stream: AudioInputStream? = null
    @Volatile private var started = false
    private var format: AudioFormat = AudioFormat(16000f, 16, 1, true, false)
    private var startNanos = 0L
    private var delivered = 0L

    override fun open(format: AudioFormat, bufferSize: Int) = open(format)
    override fun open() = open(format)
    override fun open(format: AudioFormat) {
        if (stream != null) return
        val source = try {
            AudioSystem.getAudioInputStream(file)
        } catch (e: Exception) {
            throw LineUnavailableException("Cannot play ${file.path}: ${e.message}")
        }
        stream = if (source.format.matches(format)) source else AudioSystem.getAudioInputStream(format, source)
        this.format = format
        delivered = 0
    }

    override fun close() {
        started = false
        runCatching { stream?.close() }
        stream = null
    }

    override fun isOpen() = stream != null
    override fun start() {
        if (!started) startNanos = System.nanoTime() - delivered * 1_000_000_000L / bytesPerSecond()
        started = true
    }
    override fun stop() { started = false }
    override fun isRunning() = started
    override fun isActive() = started
    override fun drain() {}
    /**
     * drain and flush do nothing here; on a Java Sound TargetDataLine flush discards queued data,
     * while here the bytes counted as due since start stay available.
     */
    override fun flush() {}
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize(): Int = bytesPerSecond().toInt()
    override fun available(): Int = if (!started) 0 else (due() - delivered).coerceIn(0, bytesPerSecond()).toInt()
    override fun getFramePosition(): Int = longFramePosition.toInt()
    override fun getLongFramePosition(): Long = delivered / format.frameSize
    override fun getMicrosecondPosition(): Long = delivered * 1_000_000L / bytesPerSecond()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = LINE_INFO

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val input = stream ?: return 0
        if (!started) return 0
        // A length that is not a whole number of frames is cut down to one here, whereas Java
        // Sound's TargetDataLine.read throws IllegalArgumentException for it.
        val wanted = len - len % format.frameSize
        // Block like a microphone until the requested audio has "arrived".
        val waitNanos = (delivered + wanted - due()) * 1_000_000_000L / bytesPerSecond()
        if (waitNanos > 0) Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
        if (stream == null) return 0
        var filled = 0
        while (filled < wanted) {
            val n = runCatching { input.read(b, off + filled, wanted - filled) }.getOrDefault(-1)
            if (n <= 0) break
            filled += n
        }
        // After the end of the file the microphone hears silence.
        b.fill(0, off + filled, off + wanted)
        delivered += wanted
        return wanted
    }

    private fun bytesPerSecond(): Long = (format.frameRate * format.frameSize).toLong()

    private fun due(): Long = (System.nanoTime() - startNanos) * bytesPerSecond() / 1_000_000_000L
}
