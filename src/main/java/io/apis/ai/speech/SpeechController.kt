package io.apis.ai.speech

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.model.AppSettings
import io.apis.ai.model.SpeechBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Steuert die Spracheingabe: Diktat, VAD-gesteuerten Chat-Modus und den lokalen Whisper-Server. */
class SpeechController(
    private val getSettings: () -> AppSettings,
    private val sendMessage: (String) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // Serialisiert Transkriptionen, damit nie zwei parallel laufen.
    private val transcriptionMutex = Mutex()
    // Number of queued or running transcriptions; guarded by synchronized(this).
    private var activeTranscriptions = 0

    var isRecording by mutableStateOf(false); private set
    var isTranscribing by mutableStateOf(false); private set
    var chatMode by mutableStateOf(false); private set
    // Live-Transkript des gerade gesprochenen Texts (Chat-Modus).
    var liveTranscript by mutableStateOf(""); private set
    var level by mutableStateOf(0.0); private set
    var recordingMillis by mutableStateOf(0L); private set
    var error by mutableStateOf<String?>(null); private set
    var transcriptToInsert by mutableStateOf<String?>(null); private set

    /** Der lokale Whisper-Server (Start/Stopp). */
    val server = LocalWhisperServer()
    var serverRunning by mutableStateOf(false); private set
    var serverMessage by mutableStateOf<String?>(null); private set
    @Volatile
    private var serverStarting = false

    @Volatile
    private var recorder: AudioRecorder? = null
    private var tickerJob: Job? = null
    private var previewJob: Job? = null
    // Laufende Transkription/ Senden eines Satzes + eine ausstehende Bestätigung,
    // damit beides beim Beenden des Chat-Modus abgebrochen werden kann.
    private var chatJob: Job? = null
    private var pendingJob: Job? = null
    @Volatile
    private var vad: VoiceActivityDetector? = null

    @Volatile
    private var paused = false

    fun startDictation() {
        if (isRecording) return
        val s = getSettings()
        if (!s.speechEnabled) { error = "Spracheingabe ist deaktiviert."; return }
        // Dictation and chat mode share the single recorder field, so a running chat session is
        // ended (and its audio discarded) first.
        stopChatMode()
        error = null
        liveTranscript = ""
        startRecorder(monitor = false)
    }

    /** Stoppt die Aufnahme, transkribiert und liefert das Ergebnis (send = direkt senden, sonst ins Textfeld). */
    fun stopAndTranscribe(send: Boolean, prefix: String = "") {
        // In chat mode the VAD path owns the recorder, so manual stop and cancel are ignored.
        if (!isRecording || chatMode) return
        val wav = stopRecorder()
        if (wav.isEmpty()) { error = "Keine Audiodaten aufgenommen."; return }
        scope.launch {
            when (val result = transcribe(wav)) {
                is SpeechResult.Success -> {
                    val text = result.text.trim()
                    if (!isMeaningfulTranscript(text)) {
                        error = "Keine Sprache erkannt. Bitte erneut versuchen."
                    } else if (send) {
                        // Empty parts are dropped before joining with one space. For example,
                        // prefix " Hallo " and text "Welt" give "Hallo Welt", and an empty prefix
                        // gives just "Welt".
                        val combined = listOf(prefix.trim(), text).filter { it.isNotEmpty() }.joinToString(" ")
                        sendMessage(combined)
                    } else {
                        transcriptToInsert = text
                    }
                }
                is SpeechResult.Failure -> error = result.message
            }
        }
    }

    fun cancelDictation() {
        if (!isRecording || chatMode) return
        stopRecorder()
        liveTranscript = ""
    }

    fun consumeTranscriptToInsert() { transcriptToInsert = null }

    // ── Chat-Modus (Dauerdiktiat) ──────────────────────────────────────────────

    fun toggleChatMode() { if (chatMode) stopChatMode() else startChatMode() }

    /** Schließt den aktuell gesprochenen Satz sofort ab und sendet ihn. */
    fun flushUtterance() {
        if (!chatMode || paused) return
        handleUtterance(forceSend = true)
    }

    fun startChatMode() {
        if (chatMode) return
        val s = getSettings()
        if (!s.speechEnabled) { error = "Spracheingabe ist deaktiviert."; return }
        // A running dictation shares the recorder field, so it is ended (and its audio discarded) first.
        cancelDictation()
        error = null
        liveTranscript = ""
        chatMode = true
        paused = false
        vad = VoiceActivityDetector(
            s.speechVadThreshold,
            s.speechSilenceMs,
        )
        if (!startRecorder(monitor = true)) {
            chatMode = false
            return
        }
        // Probe-Transkription alle ~1.8 s (nur wenn der Server nicht gerade beschäftigt ist).
        previewJob = scope.launch {
            while (isActive && chatMode) {
                delay(1800)
                if (paused || isTranscribing) continue
                val snapshot = recorder?.snapshotPcm() ?: continue
                // Probes skip snapshots under 16000 bytes, the same limit handleUtterance uses to
                // drop an utterance.
                if (snapshot.size < 16000) continue
                val result = transcribe(buildWav(snapshot))
                // A blank probe keeps the previous live transcript instead of clearing it; a probe that
                // ends after its sentence went on to be sent (paused) is stale.
                if (result is SpeechResult.Success && result.text.isNotBlank() && !paused) {
                    liveTranscript = result.text
                }
            }
        }
    }

    fun stopChatMode() {
        if (!chatMode) return
        chatMode = false
        paused = false
        previewJob?.cancel(); previewJob = null
        chatJob?.cancel(); chatJob = null
        pendingJob?.cancel(); pendingJob = null
        vad?.reset()
        vad = null
        // The returned WAV is discarded.
        stopRecorder()  // verwirft ggf. laufende Aufnahme
        liveTranscript = ""
    }

    private fun startRecorder(monitor: Boolean): Boolean {
        val rec = AudioRecorder(
            { _, rms ->
                level = rms
                if (monitor && !paused) {
                    // VAD sieht jedes ~100 ms Paket.
                    when (vad?.accept(rms, 100)) {
                        VadEvent.SPEECH_STARTED -> {
                            // Sprache wieder da → ein ausstehendes "kurzer Satzteil senden" abbrechen.
                            pendingJob?.cancel(); pendingJob = null
                            log.debug("VAD: Sprache erkannt (rms={})", "%.4f".format(rms))
                        }
                        VadEvent.UTTERANCE_READY -> {
                            log.info("VAD: Satz beendet, transkribiere (rms={})", "%.4f".format(rms))
                            handleUtterance()
                        }
                        null -> Unit
                    }
                }
            },
            { message ->
                error = message
                // A recorder error ends chat mode entirely. During dictation only the error is
                // shown.
                if (chatMode) stopChatMode()
            },
        )
        // On failure the previous recorder field is left untouched and no ticker starts.
        if (!rec.start()) {
            isRecording = false
            return false
        }
        recorder = rec
        isRecording = true
        recordingMillis = 0
        tickerJob?.cancel()
        tickerJob = scope.launch {
            // Zählt nur, solange die Aufnahme wirklich noch läuft (kein Mitzählen nach Stopp).
            while (isActive && isRecording) { delay(100); recordingMillis += 100 }
        }
        return true
    }

    /** Stoppt den Recorder und gibt die WAV-Daten zurück (leer, falls keine Aufnahme lief). */
    private fun stopRecorder(): ByteArray {
        // With no active recorder this returns an empty array, which callers treat as "no audio".
        val rec = recorder ?: return ByteArray(0)
        recorder = null
        tickerJob?.cancel(); tickerJob = null
        isRecording = false
        level = 0.0
        return rec.stop()
    }

    /**
     * @param forceSend true sendet den erkannten Satz sofort (z. B. über [flushUtterance] oder
     *   nach abgelaufener Wartezeit). false, wenn die VAD/Stille den Satz beendet hat: ein Satz,
     *   der unvollständig klingt ("Ich", "Macht der"), wird erst nach einer weiteren Pause
     *   ohne Fortsetzung gesendet.
     */
    private fun handleUtterance(forceSend: Boolean = false) {
        // Eine evtl. noch ausstehende Bestätigung ist überholt – neuer Satz wird ausgewertet.
        pendingJob?.cancel(); pendingJob = null

        val rec = recorder ?: return
        paused = true // weitere Probe-Transkriptionen pausieren, bis dieser Satz fertig ist
        val pcm = rec.snapshotPcm()
        liveTranscript = ""
        // Snapshots under 16000 bytes are discarded without a server call, and monitoring resumes
        // at once.
        if (pcm.size < 16000) {
            log.debug("VAD: Satz zu kurz ({} Bytes), verworfen", pcm.size)
            rec.resetBuffer(); paused = false; vad?.reset(); return
        }
        chatJob = scope.launch {
            when (val result = transcribe(buildWav(pcm))) {
                is SpeechResult.Success -> {
                    val text = result.text.trim()
                    when {
                        !isMeaningfulTranscript(text) -> {
                            log.debug("Sprach-Chat: leeres/Nicht-Sprache-Transkript verworfen: '{}'", text)
                            rec.resetBuffer()
                        }
                        // The buffer is deliberately not reset here, so the fragment stays
                        // recorded and the next snapshot transcribes it together with its
                        // continuation.
                        !forceSend && !isCompleteUtterance(text) -> {
                            // "Ich"/"Macht der"-Fall: nicht gleich senden, sondern
                            // erst nach einer weiteren Pause bestätigen (siehe unten).
                            log.debug("Sprach-Chat: kurzer Satzteil, warte auf Fortsetzung: '{}'", text)
                            schedulePendingTimeout()
                        }
                        else -> {
                            rec.resetBuffer()
                            log.info("Sprach-Chat sendet (unterbricht laufende Antwort): '{}'", text)
                            sendMessage(text)
                        }
                    }
                }
                is SpeechResult.Failure -> {
                    rec.resetBuffer()
                    error = result.message
                }
            }
            // This runs after every outcome, so the VAD starts fresh and monitoring resumes.
            vad?.reset(); paused = false
        }
    }

    /**
     * Wartet 1,5 s auf eine Fortführung, bevor ein kurzer/unvollständiger
     * Satzteil bestätigt und doch gesendet wird – solange kein neues Signal (Sprache wieder
     * da, neuer Satz) dazwischenkommt, der [pendingJob] bereits cancelt hätte.
     */
    private fun schedulePendingTimeout() {
        pendingJob?.cancel()
        pendingJob = scope.launch {
            delay(1500L)
            // The fragment is sent only if no other utterance is being handled and the VAD does
            // not report speech. The forced call re-snapshots the buffer, which still holds the
            // fragment.
            if (!paused && vad?.isSpeaking != true) {
                log.debug("Sprach-Chat: keine Fortsetzung, sende kurzen Satzteil")
                handleUtterance(forceSend = true)
            }
        }
    }

    private suspend fun transcribe(wav: ByteArray): SpeechResult {
        // This is set before waiting for the mutex, so the preview loop already skips while a
        // transcription is queued. The finally block clears it once no other transcription is
        // queued or running, on failure or cancellation too.
        synchronized(this) { activeTranscriptions++; isTranscribing = true }
        return try {
            transcriptionMutex.withLock {
                // This runs inside the lock, so concurrent transcriptions cannot both trigger a
                // server start from this path.
                ensureLocalServerStarted()
                SpeechClient.transcribe(wav, getSettings().toSpeechConfig())
            }
        } finally {
            synchronized(this) { activeTranscriptions--; isTranscribing = activeTranscriptions > 0 }
        }
    }

    fun dismissError() { error = null }

    // ── Lokaler Whisper-Server ─────────────────────────────────────────────────

    private fun isLocalServerWanted(s: AppSettings): Boolean =
        shouldManageLocalWhisperServer(s)

    /** Startet oder stoppt den lokalen Server passend zur aktuellen Einstellung. */
    fun syncAutoStartPreference() {
        val s = getSettings()
        if (!isLocalServerWanted(s)) {
            if (server.isRunning) {
                log.info("Automatischer Start des Whisper-Servers deaktiviert, stoppe den gestarteten Server")
                stopLocalServer()
            }
            return
        }

        if (server.isRunning || serverStarting) return
        if (s.whisperModelPath.isBlank()) {
            log.warn("Automatischer Start des Whisper-Servers nicht möglich: kein Modellpfad konfiguriert")
            serverMessage =
                "Automatischer Start nicht möglich: Kein Whisper-Modellpfad konfiguriert."
            return
        }
        log.info("Automatischer Start des lokalen Whisper-Servers (Port {})", s.whisperServerPort)
        startLocalServer(fromAutoStart = true)
    }

    /** Stellt sicher, dass der lokale Server vor dem ersten Transkriptionsauftrag bereit ist. */
    private suspend fun ensureLocalServerStarted() {
        val s = getSettings()
        if (!isLocalServerWanted(s)) return
        if (server.isRunning || serverStarting) return

        serverStarting = true
        try {
            val result = server.start(s) { SpeechClient.isReachable(s.toSpeechConfig()) }
            // This mirrors the server's actual state, whether or not the start succeeded.
            serverRunning = server.isRunning
            if (result.success) {
                log.info("Lokaler Whisper-Server für die Transkription bereit: {}", result.message)
            } else {
                log.warn(
                    "Automatischer Start des Whisper-Servers vor der Transkription fehlgeschlagen: {}",
                    result.message,
                )
                serverMessage = result.message
            }
        } finally {
            serverStarting = false
        }
    }

    fun startLocalServer(fromAutoStart: Boolean = false) {
        if (serverRunning || serverStarting) return
        serverStarting = true
        serverMessage = "Starte lokalen Server…"
        scope.launch {
            try {
                val s = getSettings()
                val result = server.start(s) { SpeechClient.isReachable(s.toSpeechConfig()) }
                serverRunning = server.isRunning
                serverMessage = result.message
            } finally {
                serverStarting = false
            }
            // The setting may be switched off while the start is running. This is checked after
            // the finally block, so stopLocalServer does not meet a stale starting flag.
            if (fromAutoStart && serverRunning && !isLocalServerWanted(getSettings())) {
                log.info("Automatischer Start während des Starts deaktiviert, stoppe den Server wieder")
                stopLocalServer()
            }
        }
    }

    fun stopLocalServer() {
        val result = server.stop()
        // The flag is cleared whatever the stop result reports.
        serverRunning = false
        serverMessage = result.message
    }

    fun dismissServerMessage() { serverMessage = null }

    fun release() {
        stopChatMode()
        // By now chatMode is false, so this also stops a dictation recording.
        cancelDictation()
    }
}

/** Logger of the speech controller (the other speech files keep their own). */
private val log: Logger = LoggerFactory.getLogger("Apis.Speech.SpeechController")

/** Capture frame length in milliseconds. */
private const val FRAME_MILLIS = 100

/** While listening, re-transcribe the growing utterance at most this often. */
private const val PREVIEW_INTERVAL_MS = 1800L

/** Minimum captured audio before a preview pass is worthwhile. */
private const val PREVIEW_MIN_BYTES = 16_000

/** After the last confirmed chunk, an open pending buffer is sent after
 * this much silence so the text does not get stuck. */
private const val PENDING_TIMEOUT_MS = 1500L

/** A pending chunk with at least this many words is sent on pauses
 * shorter than a full VAD utterance. */
private const val MIN_WORDS_TO_SEND = 3

/**
 * Whether the controller should launch a dedicated whisper.cpp server.
 */
internal fun shouldManageLocalWhisperServer(settings: AppSettings): Boolean =
    settings.speechEnabled
        && settings.speechBackend == SpeechBackend.WHISPER_CPP
        && settings.whisperServerAutoStart

/**
 * Conservative hallucination filter for Whisper outputs. Whisper turns
 * silence, noise, and music into tags like `[BLANK_AUDIO]` and often
 * into stock phrases of its training data ("Subtitles by the Amara.org
 * community", "Thanks for watching!"). Such results are rejected.
 * False positives intentionally lean on the filter: rejecting a
 * borderline text only turns one utterance into a no-op.
 */
internal fun isMeaningfulTranscript(text: String): Boolean {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return false
    // Edge punctuation and notes are trimmed before any lookup so the exact lists still match: "♪
    // Musik ♪" becomes "musik".
    val cleaned = trimmed
        .trim(' ', '.', ',', '!', '?', ';', ':', '…', '-', '–', '♪', '\n', '\t', '"', '\'')
        .lowercase()
    // Input of punctuation alone, such as "...", is empty at this point.
    if (cleaned.isEmpty()) return false
    // Pure annotations like [BLANK_AUDIO], (Musik), {silence}
    val wrapped = BRACKET_WRAPPER.find(cleaned)?.groupValues?.get(1)?.trim()
    // A wrapped result is decided here alone: inner text outside NON_SPEECH_MARKERS counts as
    // speech and skips the later checks.
    if (wrapped != null) return wrapped.isNotEmpty() && wrapped !in NON_SPEECH_MARKERS
    if (cleaned in NON_SPEECH_MARKERS) return false
    // Prefix match, so "thanks for watching, everyone" is rejected too.
    if (HALLUCINATION_PHRASES.any { cleaned.startsWith(it) }) return false
    // Nothing-but-symbols results
    if (cleaned.none { c -> c.isLetter() }) return false
    return true
}

private val NON_SPEECH_MARKERS = setOf(
    "blank_audio", "blank audio", "silence", "stille", "music", "musik",
    "applause", "noise", "geräusch", "inaudible", "unverständlich",
    "sound", "♪"
)

private val HALLUCINATION_PHRASES = listOf(
    "untertitel", "untertitel von", "untertitel im auftrag",
    "amara.org", "www.", "http://", "https://",
    "vielen dank fürs zuschauen", "danke fürs zuschauen",
    "thanks for watching", "thank you for watching",
    "please subscribe", "abonniere den kanal",
    "das könnte sie auch interessieren"
)

/**
 * Whole string inside one outer bracket pair; the opening and closing kinds need not match.
 */
private val BRACKET_WRAPPER = Regex("^[\\[\\(\\{](.+?)[\\]\\)\\}]$")

/**
 * Whether a pending chunk is complete enough to be sent — enough words
 * (≥ [minWords]) or ending on sentence punctuation. Short fragments
 * wait for their continuation.
 */
internal fun isCompleteUtterance(text: String, minWords: Int = MIN_WORDS_TO_SEND): Boolean {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return false
    val words = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
    // With the default of 3, "turn the light" is sent while "turn on" waits.
    if (words.size >= minWords) return true
    // A single word ending in sentence punctuation, like "Ja.", is complete.
    val last = trimmed.last()
    return last in setOf('.', '!', '?', '…', ':', ';')
}
