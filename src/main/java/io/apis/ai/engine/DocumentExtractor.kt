package io.apis.ai.engine

import io.apis.ai.llm.isPdfMimeType
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("Apis.DocumentExtractor")

/**
 * Liest den Text-Inhalt angehängter Dokumente (PDF oder Nur-Text-Formate) aus.
 *
 * PDFs werden seitengetreu (In-Reading-Order) mit Apache PDFBox extrahiert.
 */
object DocumentExtractor {

    /**
     * Obergrenze für den extrahierten Text je Dokument. Größere
     * Dokumente werden beim Einlesen mit einem Hinweis gekürzt.
     */
    const val MAX_TEXT_CHARS: Int = 200_000

    /** MIME-Präfixe, die als Klartext behandelt werden. */
    private val textMimePrefixes = listOf("text/")

    /** Dateiendungen, die als Klartext behandelt werden (Fallback für sonst unbekannte Endungen). */
    private val textExtensions = setOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "jsonl", "xml", "yaml", "yml",
        "html", "htm", "log", "ini", "conf", "properties", "kt", "kts", "java", "py",
        "js", "ts", "sh", "sql", "c", "cpp", "h", "rs", "go", "rb",
    )

    /** Leitet den MIME-Typ aus der Dateiendung ab. */
    fun mimeTypeFor(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "bmp" -> "image/bmp"
        "json" -> "application/json"
        "jsonl" -> "application/json"
        "xml" -> "text/xml"
        "csv" -> "text/csv"
        "html", "htm" -> "text/html"
        "yaml", "yml" -> "text/yaml"
        "md", "markdown" -> "text/markdown"
        "txt" -> "text/plain"
        else -> if (fileName.substringAfterLast('.', "").lowercase() in textExtensions) {
            "text/plain"
        } else {
            "application/octet-stream"
        }
    }

    /**
     * Prüft, ob ein MIME-Typ unterstützt wird – PDF sowie Nur-Text-Formate wie .txt, .md
     * oder .csv (siehe [isTextMimeType]).
     */
    fun isSupportedMimeType(mimeType: String): Boolean = isPdfMimeType(mimeType) || isTextMimeType(mimeType)

    /** `true`, wenn der MIME-Typ ein Nur-Text-Format beschreibt (z. B. text/plain, text/markdown, application/json). */
    fun isTextMimeType(mimeType: String): Boolean =
        textMimePrefixes.any { mimeType.startsWith(it, ignoreCase = true) } ||
            mimeType.equals("application/json", ignoreCase = true) ||
            mimeType.equals("application/xml", ignoreCase = true) ||
            mimeType.equals("application/x-yaml", ignoreCase = true)

    /**
     * Extrahiert den Text eines Dokuments aus seinem Base64-Inhalt.
     *
     * PDFs werden seitengetreu (Lesereihenfolge) extrahiert, Nur-Text-Formate direkt als
     * UTF-8 gelesen. Der extrahierte Text ist auf [MAX_TEXT_CHARS] begrenzt.
     *
     * @param name Dateiname (nur für Fehlermeldungen).
     * @param mimeType Der MIME-Typ des Dokuments.
     * @param base64 Der Dokument-Inhalt als Base64.
     * @return Der extrahierte Text, oder ein kurzer Hinweis, wenn das Dokument
     *         nicht gelesen werden konnte.
     */
    fun extractText(name: String, mimeType: String, base64: String): String {
        val bytes = try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped input still decodes.
            Base64.getMimeDecoder().decode(base64)
        } catch (e: Exception) {
            log.warn("Dokument '{}' konnte nicht Base64-dekodiert werden: {}", name, e.message)
            // Decoding failures become a bracketed notice instead of an exception, so callers
            // always receive text.
            return "[Document '$name' could not be decoded]"
        }
        return extractText(bytes, mimeType, name)
    }

    /**
     * Extrahiert den Text bereits dekodierter Dokument-Bytes.
     *
     * PDFs werden seitengetreu (Lesereihenfolge) extrahiert, Nur-Text-Formate direkt als
     * UTF-8 gelesen. Das Ergebnis ist auf [MAX_TEXT_CHARS] begrenzt.
     *
     * @param bytes Die Dokument-Bytes.
     * @param mimeType Der MIME-Typ des Dokuments.
     * @param name Dateiname (nur für Fehlermeldungen).
     * @return Der extrahierte Text, oder ein kurzer Hinweis, wenn das Dokument
     *         nicht gelesen werden konnte.
     */
    fun extractText(bytes: ByteArray, mimeType: String, name: String = ""): String {
        // PDF is checked before text; any other type returns a notice that is never truncated.
        val raw = when {
            isPdfMimeType(mimeType) -> extractPdf(bytes, name)
            // Malformed UTF-8 sequences are replaced rather than rejected, so text formats never
            // fail here.
            isTextMimeType(mimeType) -> String(bytes, StandardCharsets.UTF_8)
            else -> return "[Document '$name' has an unsupported format ($mimeType) - only PDF and text files can be read]"
        }
        // The limit counts UTF-16 chars: 250,000 chars keep the first 200,000 plus a note
        // reporting 50000 more characters.
        if (raw.length <= MAX_TEXT_CHARS) return raw
        return raw.take(MAX_TEXT_CHARS) +
            "\n… [document truncated, ${raw.length - MAX_TEXT_CHARS} more characters]"
    }

    // PDF ------------------------------------------------------------------------------------

    private fun extractPdf(bytes: ByteArray, name: String): String = try {
        // use closes the document even when text extraction throws.
        Loader.loadPDF(bytes).use { doc ->
            PDFTextStripper().apply {
                // Orders text by its position on the page instead of content stream order.
                sortByPosition = true
                // The range covers every page of the document.
                startPage = 1
                endPage = doc.numberOfPages
            }.getText(doc)
        }
    } catch (e: Exception) {
        // Load and parse errors become a notice that includes the exception message.
        log.warn("PDF '{}' konnte nicht gelesen werden: {}", name, e.message)
        "[PDF '$name' could not be read: ${e.message}]"
    }
}

