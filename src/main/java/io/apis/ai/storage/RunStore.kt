/*
 * Keeps workflow run states as one pretty-printed JSON file per run in a "runs" folder under the
 * config directory, which is created when the object is first used. save overwrites whatever file
 * has the same runId, load and list decode files back into run states, and delete removes one
 * file. No method throws: a file that fails to parse is skipped by list and gives null from load,
 * and save gives the caller no sign of failure.
 */
package io.apis.ai.storage

import io.apis.ai.model.WorkflowRunState
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Persistiert WorkflowRunStates als JSON-Dateien (eine Datei pro Lauf,
 * `<configDir>/runs/<runId>.json`).
 */
object RunStore {

    private val log = LoggerFactory.getLogger("Apis.RunStore")
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
     * default-valued fields too.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }
    private val dir: Path = AppPaths.configDir.resolve("runs")

    init {
        try {
            Files.createDirectories(dir)
        } catch (e: Exception) {
            log.error("Runs-Verzeichnis konnte nicht erstellt werden: {}", e.message)
        }
    }

    /**
     * The runId becomes the file name exactly as given.
     */
    private fun fileFor(runId: String): Path = dir.resolve("$runId.json")

    fun list(): List<WorkflowRunState> = try {
        Files.list(dir).use { stream ->
            stream.toList()
                .filter { it.fileName.toString().endsWith(".json") }
                .mapNotNull { loadFile(it) }
                .sortedWith(compareByDescending<WorkflowRunState> {
                    // Sorts newest first: startedAt 2000 comes before 1000. A value outside
                    // Instant's range throws, so it falls back to EPOCH and sorts after every
                    // positive timestamp.
                    try { Instant.ofEpochMilli(it.startedAt) } catch (_: Exception) { Instant.EPOCH }
                })
        }
    } catch (e: Exception) {
        // Any failure here, such as a missing folder, gives an empty list without a log entry.
        emptyList()
    }

    fun load(runId: String): WorkflowRunState? {
        val file = fileFor(runId)
        // An unknown runId gives null with no warning, while an unreadable file is logged by
        // loadFile.
        return if (Files.exists(file)) loadFile(file) else null
    }

    private fun loadFile(file: Path): WorkflowRunState? = try {
        json.decodeFromString(WorkflowRunState.serializer(), Files.readString(file))
    } catch (e: Exception) {
        log.warn("Run konnte nicht geladen werden ({}): {}", file, e.message)
        null
    }

    fun save(runState: WorkflowRunState) {
        try {
            // Recreates the folder in case it was removed after init.
            Files.createDirectories(dir)
            Files.writeString(fileFor(runState.runId), json.encodeToString(WorkflowRunState.serializer(), runState))
        } catch (e: Exception) {
            log.error("Run konnte nicht gespeichert werden: {}", e.message)
        }
    }

    fun delete(runId: String) {
        try {
            Files.deleteIfExists(fileFor(runId))
        } catch (e: Exception) {
            log.warn("Run konnte nicht gelöscht werden: {}", e.message)
        }
    }
}
