package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Welchen Kontext ein Agent-Knoten bekommt: den geteilten Verlauf, nichts davon oder ein Übergabepaket. */
@Serializable
enum class WorkflowContextMode { SHARED, ISOLATED, HANDOVER }
