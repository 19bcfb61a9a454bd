/*
 * Reads a file into a DocumentAttachment with its name, a MIME type derived from that name and the
 * Base64 of its bytes, yielding null instead of throwing on any failure.
 */
package io.apis.ai.util

import io.apis.ai.engine.DocumentExtractor
import io.apis.ai.model.DocumentAttachment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

object DocumentUtil {

    const val MAX_BYTES = 25L * 1024 * 1024  // 25 MB

    // Extensions offered by the document picker.
    val PICKER_EXTENSIONS = arrayOf("pdf", "txt", "md", "markdown", "csv", "tsv", "json",
        "jsonl", "xml", "yaml", "yml", "log", "html", "htm", "ini", "conf", "properties")

    fun loadDocumentFile(path: Path): DocumentAttachment? = try {
        if (!Files.isRegularFile(path)) null
        else {
            val size = Files.size(path)
            // Empty files and files above MAX_BYTES (26,214,400 bytes) are rejected; exactly 25 MB
            // still passes.
            if (size <= 0L || size > MAX_BYTES) null
            else {
                val name = path.fileName.toString()
                DocumentAttachment(
                    name,
                    DocumentExtractor.mimeTypeFor(name),
                    Base64.getEncoder().encodeToString(Files.readAllBytes(path))
                )
            }
        }
    } catch (_: Exception) { null }
}
