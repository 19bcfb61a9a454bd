package io.apis.ai.storage

import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Speichert vollständige Tool-Outputs aus einem Agent-Lauf auf der Platte, damit sie
 * ungekürzt abgerufen werden können.
 *
 * Ort: <Konfigurationsverzeichnis>/tool-results/<konversationsId>/<handle>.txt,
 * nach Konversationen partitioniert.
 */
object ToolResultStore {
    private val log: Logger = LoggerFactory.getLogger("Apis.ToolResultStore")
    private val dir: Path = AppPaths.configDir.resolve("tool-results")

    /**
     * Runs on first access; a failure is only logged, and save creates the folders again.
     */
    init {
        try { Files.createDirectories(dir) }
        catch (e: Exception) { log.error("Tool-Results-Verzeichnis konnte nicht erstellt werden: {}", e.message) }
    }

    /**
     * Every character outside A-Za-z0-9_- becomes '_', so ids cannot leave dir; distinct ids can
     * map to the same name, e.g. "a.b" and "a_b".
     */
    private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    private fun fileFor(conversationId: String, handle: String): Path =
        dir.resolve(safe(conversationId)).resolve("${safe(handle)}.txt")

    /**
     * Speichert ein vollständiges Tool-Output auf der Platte. Liefert `true`
     * bei Erfolg, `false` bei I/O-Fehlern.
     */
    fun save(conversationId: String, handle: String, content: String): Boolean =
        try {
            val f = fileFor(conversationId, handle)
            Files.createDirectories(f.parent)
            Files.writeString(f, content)
            true
        } catch (e: Exception) {
            log.error("Tool-Output konnte nicht gespeichert werden ({}): {}", handle, e.message)
            false
        }

    /** Gesamtlänge eines gespeicherten Outputs in Zeichen. */
    fun totalLength(conversationId: String, handle: String): Int? = try {
        val f = fileFor(conversationId, handle)
        // Reads the whole file; the length counts UTF-16 chars, matching the offsets used by read.
        if (Files.exists(f)) Files.readString(f).length else null
    } catch (e: Exception) {
        log.warn("Tool-Output-Länge konnte nicht gelesen werden ({}): {}", handle, e.message); null
    }

    /**
     * Liest einen Abschnitt eines gespeicherten Outputs.
     * [offset] = Start in Zeichen, [limit] = max. Zeichen. Liefert null bei unbekanntem Handle.
     */
    fun read(conversationId: String, handle: String, offset: Int, limit: Int): String? = try {
        val f = fileFor(conversationId, handle)
        if (!Files.exists(f)) null
        else {
            val text = Files.readString(f)
            val from = offset.coerceIn(0, text.length)
            // Negative values clamp to 0. Example: length 10, offset 8, limit 5 gives from 8, to
            // 10, so two characters.
            val to = (from + limit.coerceIn(0, text.length)).coerceAtMost(text.length)
            text.substring(from, to)
        }
    } catch (e: Exception) {
        log.warn("Tool-Output konnte nicht gelesen werden ({}): {}", handle, e.message); null
    }

    /** Löscht alle Tool-Results einer Konversation. */
    fun deleteConversation(conversationId: String) {
        try {
            val d = dir.resolve(safe(conversationId))
            // Descending path strings place children before their parent, so directories are empty
            // when deleted.
            if (Files.exists(d)) Files.walk(d).use { s -> s.toList().sortedByDescending { it.toString() }.forEach { Files.deleteIfExists(it) } }
        } catch (e: Exception) { log.warn("Tool-Results der Konversation {} konnten nicht gelöscht werden: {}", conversationId, e.message) }
    }
}
