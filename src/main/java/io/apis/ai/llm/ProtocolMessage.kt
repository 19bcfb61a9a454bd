package io.apis.ai.llm

import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.ImageAttachment

/**
 * Eine Nachricht der Konversation, wie sie an das Modell geht.
 */
sealed interface ProtocolMessage {
    /** Ein System-Hinweis. */
    data class System(val content: String) : ProtocolMessage

    /** Eine Nutzernachricht, optional mit Bild-/Dokument-Anhaengen. */
    data class User(
        val content: String,
        val images: List<ImageAttachment> = emptyList(),
        val documents: List<DocumentAttachment> = emptyList(),
    ) : ProtocolMessage

    /**
     * Ein Assistent-Zug: Text und beliebig viele Tool-Aufrufe (`[]` = nur Text).
     * [thinking] ist der Begruendungstext des Zugs; [reasoningFieldPresent] markiert,
     * dass das Begruendungsfeld fuer diese Nachricht vorhanden war.
     */
    data class Assistant(
        val content: String,
        val toolCalls: List<ProtocolToolCall>,
        val thinking: String? = null,
        val reasoningFieldPresent: Boolean = false,
    ) : ProtocolMessage

    /** Ein Tool-Ergebnis; [toolCallId] korreliert zum [Assistant.toolCalls]-Aufruf. */
    data class Tool(
        val toolCallId: String,
        val name: String,
        val content: String,
        val isError: Boolean,
    ) : ProtocolMessage
}
