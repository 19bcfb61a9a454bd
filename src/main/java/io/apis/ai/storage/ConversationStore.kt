/*
 * Stores each conversation as one pretty-printed JSON file named by its id, in a directory fixed
 * when the object is first used. Loading decodes a file, gives repeated message ids fresh values
 * and writes the repaired conversation back through save, so a read can trigger a write. Saving
 * writes a temp file in the same directory and moves it over the target. Failures are logged and
 * swallowed: list yields an empty list, load yields null, and save and delete simply return.
 */
package io.apis.ai.storage

import io.apis.ai.model.Conversation
import io.apis.ai.model.newMessageId
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Persistenz für Chat-Konversationen (`~/.config/apis-ai/conversations/<id>.json`).
 *
 * Schreibvorgänge sind atomar (tmp-Datei + ATOMIC_MOVE). Doppelte
 * Message-IDs werden beim Laden repariert.
 */
object ConversationStore {

    private val log = LoggerFactory.getLogger("Apis.ConversationStore")

    /**
     * Unknown keys are skipped on read, and fields with default values are still written, so each
     * file holds the full object.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
        // erlaubt nachgestellte Kommas in Objekten und Arrays
        allowTrailingComma = true
    }

    /**
     * Resolved once at initialization, so later changes to the config-dir property do not move
     * this store.
     */
    private val dir: Path = AppPaths.configDir.resolve("conversations")

    /**
     * A failure here is only logged, because save creates the directory again before each write.
     */
    init {
        try {
            SecureFiles.ensurePrivateDir(dir)
        } catch (e: Exception) {
            log.error("Conversations-Verzeichnis konnte nicht erstellt werden: {}", e.message)
        }
    }

    private fun fileFor(id: String): Path = dir.resolve("$id.json")

    /** Alle gespeicherten Konversationen, neueste zuerst. */
    fun list(): List<Conversation> = try {
        // A missing directory makes Files.list throw, which the catch turns into an empty list;
        // unreadable files are dropped because loadFile returns null.
        Files.list(dir).use { stream ->
            stream.toList()
                .filter { it.fileName.toString().endsWith(".json") }
                .mapNotNull { path -> loadFile(path) }
                .sortedByDescending { it.updatedAt }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Lädt eine einzelne Konversation; null wenn nicht vorhanden oder defekt. */
    fun load(id: String): Conversation? {
        val path = fileFor(id)
        if (!Files.exists(path)) return null
        return loadFile(path)
    }

    private fun loadFile(path: Path): Conversation? = try {
        val raw = json.decodeFromString(Conversation.serializer(), Files.readString(path))
        val healed = repairDuplicateMessageIds(raw)
        // This is a reference comparison: repairDuplicateMessageIds returns the same instance when
        // nothing changed, so only repaired conversations are saved again.
        if (healed !== raw) {
            log.warn("Konversation {} enthielt doppelte Message-IDs – repariert und gespeichert", raw.id)
            save(healed)
        }
        healed
    } catch (e: Exception) {
        log.warn("Konversation konnte nicht geladen werden ({}): {}", path, e.message)
        null
    }

    /** Ersetzt doppelte Message-IDs durch neue; unverändert, wenn alle eindeutig sind. */
    private fun repairDuplicateMessageIds(conversation: Conversation): Conversation {
        val seen = HashSet<String>()
        var changed = false
        // The first occurrence keeps its id and later ones get new ids; for example, ids a, b, a
        // become a, b and a freshly generated id.
        val messages = conversation.messages.map { message ->
            if (seen.add(message.id)) {
                message
            } else {
                changed = true
                message.copy(id = newMessageId("msg"))
            }
        }
        return if (changed) conversation.copy(messages = messages) else conversation
    }

    /** Speichert eine Konversation (überschreibt bestehende Datei atomar). */
    fun save(conversation: Conversation) {
        try {
            SecureFiles.ensurePrivateDir(dir)
            val target = fileFor(conversation.id)
            // The temp file is created next to the target so that both are on the same file system
            // for the move.
            val tmp = Files.createTempFile(dir, "${conversation.id}-", ".tmp")
            try {
                Files.writeString(tmp, json.encodeToString(Conversation.serializer(), conversation))
                SecureFiles.restrict(tmp)
                try {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move this finds nothing to delete; after a failure it removes
                // the leftover temp file.
                Files.deleteIfExists(tmp)
            }
            // This runs after either move branch, so the final path always gets the restricted
            // permissions.
            SecureFiles.restrict(target)
        } catch (e: Exception) {
            log.error("Konversation konnte nicht gespeichert werden: {}", e.message)
        }
    }

    /** Löscht eine Konversation. */
    fun delete(id: String) {
        try {
            // Deleting an id that has no file is not treated as an error.
            Files.deleteIfExists(fileFor(id))
        } catch (e: Exception) {
            log.warn("Konversation konnte nicht gelöscht werden: {}", e.message)
        }
    }
}
