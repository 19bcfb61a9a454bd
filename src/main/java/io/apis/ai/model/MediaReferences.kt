package io.apis.ai.model

/**
 * Inline-Verweise `[[art:N]]` auf von Tools erzeugte Bilder. N zählt die Bilder einer
 * Konversation ab 1 durch; das Modell setzt den Verweis in seinen Antworttext.
 */
object MediaReferences {
    val TOKEN_REGEX = Regex("""\[\[art:(\d+)]]""")

    fun token(reference: Int): String = "[[art:$reference]]"

    /** Zahl der Tool-Aufrufe in [messages], die schon einen Verweis tragen. */
    fun count(messages: List<StoredMessage>): Int = messages.sumOf { m -> m.toolCalls.count { it.reference != null } }

    /** Das Tool-Ergebnis, wie das Modell es sieht: mit dem Verweis, wenn das Ergebnis ein Bild trägt. */
    fun modelFacingResult(result: String, reference: Int?): String =
        if (reference == null) result
        else "$result\n\nInline reference token for this image: ${token(reference)} - place it in your answer where the image belongs."
}
