package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Benachrichtigungen über im Hintergrund beendete Läufe: keine, nur Fehler oder alle. */
@Serializable
enum class BackgroundNotifications { OFF, ERRORS_ONLY, ALL }
