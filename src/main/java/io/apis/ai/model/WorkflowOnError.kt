package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Verhalten bei einem fehlgeschlagenen Knoten: Lauf anhalten oder mit dem nächsten Knoten weitermachen. */
@Serializable
enum class WorkflowOnError { STOP, CONTINUE }
