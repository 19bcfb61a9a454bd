package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Rolle einer gespeicherten Nachricht. OBJECTION ist ein Einwand des Nutzers gegen eine Aktion. */
@Serializable
enum class MessageRole { USER, ASSISTANT, SYSTEM, TOOL, OBJECTION }
