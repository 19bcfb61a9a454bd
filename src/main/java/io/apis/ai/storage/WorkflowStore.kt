/*
 * Stores each Workflow as a pretty-printed JSON file named after its id, in a workflows folder
 * under the config directory. The folder is created when the object is first used and again before
 * every save. All file errors are caught and logged: list then returns an empty list, load returns
 * null, and save or delete only write a log entry. Unknown JSON keys are ignored, so files that
 * carry extra fields still load.
 */
package io.apis.ai.storage

import io.apis.ai.model.Workflow
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Schreibt Workflows als JSON-Dateien (eine Datei pro Workflow,
 * `<configDir>/workflows/<id>.json`).
 */
object WorkflowStore {

    private val log = LoggerFactory.getLogger("Apis.WorkflowStore")
    /**
     * Because encodeDefaults is on, every field is written, even one that equals its default.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }
    private val dir: Path = AppPaths.configDir.resolve("workflows")

    init {
        try {
            Files.createDirectories(dir)
        } catch (e: Exception) {
            log.error("Workflow-Verzeichnis konnte nicht erstellt werden: {}", e.message)
        }
    }

    private fun fileFor(id: String): Path = dir.resolve("$id.json")

    /** Alle gespeicherten Workflows, zuletzt geänderte zuerst. */
    fun list(): List<Workflow> = try {
        // The stream from Files.list is closed by use. A file that fails to parse is skipped and
        // logged, and the other workflows are still listed.
        Files.list(dir).use { stream ->
            stream.toList()
                .filter { it.fileName.toString().endsWith(".json") }
                .mapNotNull { loadFile(it) }
                .sortedByDescending { it.updatedAt }
        }
    } catch (e: Exception) {
        emptyList()
    }

    fun load(id: String): Workflow? {
        val file = fileFor(id)
        return if (Files.exists(file)) loadFile(file) else null
    }

    private fun loadFile(file: Path): Workflow? = try {
        json.decodeFromString(Workflow.serializer(), Files.readString(file))
    } catch (e: Exception) {
        log.warn("Workflow konnte nicht geladen werden ({}): {}", file, e.message)
        null
    }

    fun save(workflow: Workflow) {
        try {
            Files.createDirectories(dir)
            Files.writeString(fileFor(workflow.id), json.encodeToString(Workflow.serializer(), workflow))
        } catch (e: Exception) {
            log.error("Workflow konnte nicht gespeichert werden: {}", e.message)
        }
    }

    fun delete(id: String) {
        try {
            Files.deleteIfExists(fileFor(id))
        } catch (e: Exception) {
            log.warn("Workflow konnte nicht gelöscht werden: {}", e.message)
        }
    }
}
