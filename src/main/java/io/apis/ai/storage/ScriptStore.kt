/*
 * Keeps custom scripts as one pretty-printed JSON file per script in a "scripts" folder under the
 * config directory, in the same layout as the run store. save overwrites the file named by the
 * script id and returns whether the write succeeded. load and list decode files, and both skip or
 * null out any file that fails to parse. delete removes a single file. Failures are caught and
 * logged rather than thrown.
 */
package io.apis.ai.storage

import io.apis.ai.model.CustomScript
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Schreibt eigene Skripte als JSON-Dateien (eine Datei pro Skript,
 * `<configDir>/scripts/<id>.json`).
 */
object ScriptStore {

    private val log = LoggerFactory.getLogger("Apis.ScriptStore")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }
    private val dir: Path = AppPaths.configDir.resolve("scripts")

    init {
        try {
            Files.createDirectories(dir)
        } catch (e: Exception) {
            log.error("Skript-Verzeichnis konnte nicht erstellt werden: {}", e.message)
        }
    }

    /**
     * The script id becomes the file name exactly as given.
     */
    private fun fileFor(id: String): Path = dir.resolve("$id.json")

    fun list(): List<CustomScript> = try {
        Files.list(dir).use { stream ->
            stream.toList()
                .filter { it.fileName.toString().endsWith(".json") }
                .mapNotNull { loadFile(it) }
                .sortedByDescending { it.updatedAt }
        }
    } catch (e: Exception) {
        // A listing failure, such as a missing folder, gives an empty list without a log entry.
        emptyList()
    }

    fun load(id: String): CustomScript? {
        val file = fileFor(id)
        // An unknown id gives null quietly, while a corrupt file is logged by loadFile.
        return if (Files.exists(file)) loadFile(file) else null
    }

    private fun loadFile(file: Path): CustomScript? = try {
        json.decodeFromString(CustomScript.serializer(), Files.readString(file))
    } catch (e: Exception) {
        log.warn("Skript konnte nicht geladen werden ({}): {}", file, e.message)
        null
    }

    fun save(script: CustomScript): Boolean {
        return try {
            // Recreates the folder in case it vanished after init.
            Files.createDirectories(dir)
            Files.writeString(fileFor(script.id), json.encodeToString(CustomScript.serializer(), script))
            true
        } catch (e: Exception) {
            // The error is logged, and false tells the caller the script was not saved.
            log.error("Skript konnte nicht gespeichert werden: {}", e.message)
            false
        }
    }

    fun delete(id: String) {
        try {
            // A missing file is not an error here; only I/O failures reach the warning.
            Files.deleteIfExists(fileFor(id))
        } catch (e: Exception) {
            log.warn("Skript konnte nicht gelöscht werden: {}", e.message)
        }
    }
}
