package io.apis.ai.tools

// ── Screenshot für Vision-Modelle ───────────────────────────────────────────
/** Beschreibung eines angeschlossenen Monitors (für [ScreenCapture.listScreens]). */
data class ScreenInfo(
	val index: Int,
	val x: Int,
	val y: Int,
	val width: Int,
	val height: Int,
	val primary: Boolean
)
