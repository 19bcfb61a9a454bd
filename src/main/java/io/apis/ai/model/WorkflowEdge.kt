package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Gerichtete Kante zwischen zwei Knoten eines Workflows. */
@Serializable
data class WorkflowEdge(
    val fromId: String,
    val toId: String,
)
