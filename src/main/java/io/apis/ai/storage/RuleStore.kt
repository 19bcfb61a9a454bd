/*
 * Keeps each rule as a JSON file named by its id and writes it directly in place, with no temp
 * file. The directory is resolved on every call, from dirOverride if it is set and otherwise from
 * the current config root. Failures are logged and swallowed.
 */
package io.apis.ai.storage

import io.apis.ai.model.Rule
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Persistenz für Regeln (`~/.config/apis-ai/rules/<id>.json`).
 *
 * Lese-/Schreibzugriff erfolgt direkt per `java.nio.file`, ohne externe DB.
 */
object RuleStore {

    private val log = LoggerFactory.getLogger("Apis.RuleStore")

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Ersetzt das Standardverzeichnis, wenn gesetzt. */
    internal var dirOverride: Path? = null

    private val dir: Path get() = dirOverride ?: AppPaths.configDir.resolve("rules")

    private fun fileFor(id: String): Path = dir.resolve("$id.json")

    /**
     * Alle gespeicherten Regeln, alphabetisch sortiert.
     */
    fun list(): List<Rule> {
        val d = dir
        // A missing directory is the normal state before the first save, so this returns early
        // without a warning.
        if (!Files.isDirectory(d)) return emptyList()
        return try {
            Files.list(d).use { stream ->
                stream.toList()
                    .filter { it.fileName.toString().endsWith(".json") }
                    .mapNotNull { loadFile(it) }
                    .sortedBy { it.name.lowercase() }
            }
        } catch (e: Exception) {
            log.warn("Regeln konnten nicht gelistet werden: {}", e.message)
            emptyList()
        }
    }

    private fun loadFile(path: Path): Rule? = try {
        json.decodeFromString(Rule.serializer(), Files.readString(path))
    } catch (e: Exception) {
        log.warn("Regel konnte nicht geladen werden ({}): {}", path, e.message)
        null
    }

    /**
     * Speichert eine Regel (überschreibt vorhandene Datei bei gleicher ID und
     * setzt `updatedAt` automatisch).
     */
    fun save(rule: Rule) {
        try {
            Files.createDirectories(dir)
            // Only the stored copy gets the current time; the caller's rule object keeps its old
            // timestamp.
            val withTs = rule.copy(updatedAt = System.currentTimeMillis())
            Files.writeString(fileFor(rule.id), json.encodeToString(Rule.serializer(), withTs))
        } catch (e: Exception) {
            log.error("Regel konnte nicht gespeichert werden: {}", e.message)
        }
    }

    /** Löscht eine Regel anhand ihrer ID. */
    fun delete(id: String) {
        try {
            Files.deleteIfExists(fileFor(id))
        } catch (e: Exception) {
            log.warn("Regel '{}' konnte nicht gelöscht werden: {}", id, e.message)
        }
    }
}
