package io.apis.ai.llm

/**
 * Ein Tool-Aufruf: stabile [id], der Werkzeugname und die ROHE Argumentzeichenkette
 * ([argumentsJson]) so, wie das Modell sie lieferte.
 */
data class ProtocolToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String,
    /**
     * Die provider-eigene Gedanken-Signatur des Aufrufs, falls vorhanden.
     */
    val thoughtSignature: String? = null,
)
