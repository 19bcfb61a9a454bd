/*
 * Keeps skills on disk as one folder per id, each holding a SKILL.md parsed by SkillMarkdown and
 * an optional meta.json. load, save and delete resolve ids through folderFor, which accepts only
 * direct children of the skills directory, while list scans every subfolder. Errors are logged and
 * become empty results, null or a plain return rather than exceptions.
 */
package io.apis.ai.storage

import io.apis.ai.model.Skill
import io.apis.ai.model.SkillMarkdown
import io.apis.ai.model.SkillMeta
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlinx.serialization.json.Json

object SkillStore {
    /**
     * ignoreUnknownKeys lets a meta.json with extra fields still decode, and encodeDefaults writes
     * defaulted SkillMeta fields too.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Überschreibt das Skills-Verzeichnis.
     * null = Standardverzeichnis unter dem Konfigurationsverzeichnis.
     */
    internal var dirOverride: Path? = null

    /**
     * Recomputed on each access, so setting dirOverride affects the next call.
     */
    private val dir: Path get() = dirOverride ?: AppPaths.configDir.resolve("skills")

    /** Alle vorhandenen Skills, sortiert nach Anzeigename */
    fun list(): List<Skill> {
        val base = dir
        if (!Files.isDirectory(base)) return emptyList()
        return try {
            // Subfolders without a loadable SKILL.md drop out, and the case-insensitive sort puts
            // "apple" before "Banana".
            Files.list(base).use { stream ->
                stream.toList()
                    .filter { Files.isDirectory(it) }
                    .mapNotNull { loadDir(it) }
                    .sortedBy { it.name.lowercase() }
            }
        } catch (e: Exception) {
            log.warn("Skills konnten nicht gelistet werden: {}", e.message); emptyList()
        }
    }

    fun load(id: String): Skill? = folderFor(id)?.let { loadDir(it) }

    /** Ordner eines Skills; null, wenn die ID nicht auf einen direkten Unterordner verweist. */
    private fun folderFor(id: String): Path? {
        val base = dir.toAbsolutePath().normalize()
        // Example with base /cfg/skills: "a" becomes /cfg/skills/a and is accepted, while "../x"
        // normalizes to /cfg/x and "a/b" to a grandchild, so both are rejected.
        val folder = base.resolve(id).normalize()
        return if (folder.parent == base) folder else null
    }

    private fun loadDir(folder: Path): Skill? {
        val skillFile = folder.resolve("SKILL.md")
        if (!Files.isRegularFile(skillFile)) return null
        return try {
            val parsed = SkillMarkdown.parse(Files.readString(skillFile))
            val id = folder.fileName.toString()
            val meta = readMeta(folder.resolve("meta.json"), id)
            // A blank name from SKILL.md falls back to the folder name.
            Skill(
                id = id,
                name = parsed.name.ifBlank { id },
                description = parsed.description,
                body = parsed.body,
                meta = meta,
            )
        } catch (e: Exception) {
            log.warn("Skill '{}' konnte nicht geladen werden: {}", folder, e.message); null
        }
    }

    private fun readMeta(file: Path, id: String): SkillMeta {
        if (!Files.isRegularFile(file)) return SkillMeta(id = id)
        // A missing or undecodable meta.json yields a default SkillMeta carrying the folder id
        // instead of failing the load.
        return runCatching { json.decodeFromString<SkillMeta>(Files.readString(file)) }.getOrDefault(SkillMeta(id = id))
    }

    fun save(skill: Skill) {
        try {
            val folder = folderFor(skill.id)
            if (folder == null) {
                log.error("Skill konnte nicht gespeichert werden: ungültige ID '{}'", skill.id)
                return
            }
            Files.createDirectories(folder)
            Files.writeString(folder.resolve("SKILL.md"), SkillMarkdown.render(skill.name, skill.description, skill.body))
            // On each save, the stored id is set to the skill's id and updatedAt to the current
            // time.
            Files.writeString(
                folder.resolve("meta.json"),
                json.encodeToString(skill.meta.copy(id = skill.id, updatedAt = System.currentTimeMillis())),
            )
        } catch (e: Exception) {
            log.error("Skill konnte nicht gespeichert werden: {}", e.message)
        }
    }

    fun delete(id: String) {
        val folder = folderFor(id)
        if (folder == null) {
            log.warn("Skill '{}' konnte nicht gelöscht werden: ungültige ID", id)
            return
        }
        try {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            if (Files.isDirectory(folder)) Files.walk(folder).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        } catch (e: Exception) {
            log.warn("Skill '{}' konnte nicht gelöscht werden: {}", id, e.message)
        }
    }
}
