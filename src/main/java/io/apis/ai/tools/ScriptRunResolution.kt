package io.apis.ai.tools

/** Ergebnis der Argument-Ableitung für ein Skript: die Argumente und die fehlenden Pflichtangaben. */
data class ScriptRunResolution(
	val args: List<String>,
	val missingRequired: List<String>
)
