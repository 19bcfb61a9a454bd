package io.apis.ai.model

/** Ergebnis von [validate]: gültig genau dann, wenn keine Fehler gefunden wurden. */
data class WorkflowValidationResult(
    val isValid: Boolean,
    val errors: List<String> = emptyList(),
)
