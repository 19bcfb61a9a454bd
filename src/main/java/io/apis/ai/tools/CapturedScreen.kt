package io.apis.ai.tools

import io.apis.ai.model.ImageAttachment

/** Ein aufgenommener Bildschirm: das Bild für das Vision-Modell und eine kurze Beschreibung (Monitor, Größe). */
data class CapturedScreen(
	val image: ImageAttachment,
	val summary: String
)
