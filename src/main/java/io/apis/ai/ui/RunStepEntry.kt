package io.apis.ai.ui

import io.apis.ai.model.WorkflowNode

/** Ein Schritt mit Schlüssel und Einrückungstiefe. */
internal data class RunStepEntry(
    val node: WorkflowNode,
    val key: String,
    val depth: Int,
)
