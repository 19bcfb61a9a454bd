package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import io.apis.ai.i18n.Strings
import io.apis.ai.model.AppSettings
import io.apis.ai.speech.SpeechClient
import io.apis.ai.speech.SpeechResult
import io.apis.ai.speech.toSpeechConfig

/**
 * Runs the speech-to-text connection check (see
 * [SpeechClient.checkConnection]) for the draft settings and reports the
 * outcome through the test state.
 */
internal suspend fun runSpeechTest(
    draft: AppSettings,
    strings: Strings,
    testing: MutableState<Boolean>,
    testOk: MutableState<Boolean?>,
    testMessage: MutableState<String>
) {
    val r = SpeechClient.checkConnection(draft.toSpeechConfig())
    // The busy flag is cleared before the outcome is written, whichever result comes back.
    testing.value = false
    when (r) {
        is SpeechResult.Success -> {
            testOk.value = true
            testMessage.value = strings.get("settings.speechTestOk")
        }
        is SpeechResult.Failure -> {
            testOk.value = false
            // The localized failure text is joined to the client's own message with ": ".
            testMessage.value = strings.get("settings.speechTestFailed") + ": " + r.message
        }
    }
}
