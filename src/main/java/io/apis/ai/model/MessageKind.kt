package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Art einer gespeicherten Nachricht: normal, Kompressions-Zusammenfassung oder Skript-Ausgabe. */
@Serializable
enum class MessageKind { NORMAL, COMPRESSION, SCRIPT }
