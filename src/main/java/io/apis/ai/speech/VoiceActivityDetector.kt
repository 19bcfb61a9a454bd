package io.apis.ai.speech

/**
 * A small RMS gate: speech starts the clock and a short pause ends the
 * utterance. An adaptive noise floor keeps room noise from counting as
 * speech; [threshold] (0..1 RMS) is the minimum level of the on-gate.
 */
class VoiceActivityDetector(
    private val threshold: Double = 0.008,
    private val minSilenceMs: Int = 900,
    private val minSpeechMs: Int = 250,
    private val maxSpeechMs: Int = 15000
) {
    private var speaking = false
    private var speechMs = 0L
    private var silenceMs = 0L
    private var noiseFloor = -1.0
    private var calibrationFrames = 0

    /**
     * Feed one capture frame.
     * @param rms RMS level (0..1) of the frame.
     * @param frameMillis Frame duration in milliseconds.
     * @return [VadEvent.SPEECH_STARTED] on onset,
     * [VadEvent.UTTERANCE_READY] on an end-of-speech condition, else null.
     */
    fun accept(rms: Double, frameMillis: Int): VadEvent? {
        // A negative floor marks the uncalibrated state; the first frame only seeds it.
        if (noiseFloor < 0) {
            noiseFloor = rms
            calibrationFrames = 1
            return null
        }
        // The seed plus four blended frames form the calibration, and none of them returns an
        // event.
        if (calibrationFrames < CALIBRATION_FRAMES) {
            // Calibration phase: learn the room noise without hard speech gates.
            noiseFloor = noiseFloor * 0.6 + rms * 0.4
            calibrationFrames++
            return null
        }
        // Hysteresis: speech starts above the higher gate, ends below the
        // lower one — avoids flapping at the threshold.
        val onGate = maxOf(threshold, noiseFloor * 2.0)
        // With a floor of 0.01 and the default threshold, the on-gate is 0.02 and the off-gate is
        // 0.0125.
        val offGate = maxOf(threshold * 0.6, noiseFloor * 1.25)
        // The floor adapts only while silent, so speech never raises it.
        if (!speaking) {
            // While silent, follow a falling level quickly and a rising one
            // only very slowly.
            noiseFloor = if (rms < noiseFloor) noiseFloor * 0.7 + rms * 0.3 else noiseFloor * 0.995 + rms * 0.005
            if (rms >= onGate) {
                speaking = true
                speechMs = 0
                silenceMs = 0
                return VadEvent.SPEECH_STARTED
            }
            return null
        }
        // Grows through pauses as well, so it includes the trailing silence.
        speechMs += frameMillis
        // Any frame at or above the off-gate restarts the count, so the pause must be unbroken.
        if (rms >= offGate) {
            silenceMs = 0
        } else {
            silenceMs += frameMillis
        }
        val speechLongEnough = speechMs - silenceMs >= minSpeechMs
        if (silenceMs >= minSilenceMs) {
            finish()
            return if (speechLongEnough) VadEvent.UTTERANCE_READY else null
        }
        // Caps a long utterance: with 100 ms frames and the default, this fires after 150 frames.
        if (speechLongEnough && speechMs >= maxSpeechMs) {
            finish()
            return VadEvent.UTTERANCE_READY
        }
        return null
    }

    /** The current on-gate (the larger of threshold and twice the learned floor) — for diagnostics. */
    fun currentGate(): Double =
        if (noiseFloor < 0) threshold else maxOf(threshold, noiseFloor * 2.0)

    val isSpeaking: Boolean get() = speaking

    fun reset() {
        speaking = false
        speechMs = 0
        silenceMs = 0
        noiseFloor = -1.0
        calibrationFrames = 0
    }

    /**
     * Unlike reset, this keeps the learned floor, so the next utterance needs no calibration.
     */
    private fun finish() {
        speaking = false
        speechMs = 0
        silenceMs = 0
    }

    private companion object {
        /** Frames used to learn the noise floor before decisions are made. */
        const val CALIBRATION_FRAMES = 5
    }
}
