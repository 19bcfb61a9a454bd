package io.apis.ai.speech

import io.apis.ai.model.AppSettings
import io.apis.ai.model.SpeechBackend
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Shared logger for the speech package. */
internal val log: Logger = LoggerFactory.getLogger("Apis.Speech.SpeechController")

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
