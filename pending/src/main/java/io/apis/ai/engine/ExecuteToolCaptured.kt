package io.apis.ai.engine

import io.apis.ai.tools.CapturedScreen
import io.apis.ai.tools.ScreenCapture

/**
 * Passes screenIndex through unchanged, including null; capture interprets it.
 */
internal fun executeToolCaptured(screenIndex: Int?): CapturedScreen = ScreenCapture.capture(screenIndex)
