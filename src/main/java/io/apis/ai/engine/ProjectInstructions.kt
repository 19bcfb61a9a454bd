package io.apis.ai.engine

import io.apis.ai.util.expandLeadingTilde
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.LoggerFactory

/**
 * Loads `AGENTS.md` project instruction files from a directory and its ancestors.
 */
object ProjectInstructions {

    const val FILE_NAME = "AGENTS.md"

    /** Files larger than this are ignored. */
    private const val MAX_BYTES = 64 * 1024L

    /** Maximum number of directories visited on the walk up. */
    private const val MAX_ANCESTORS = 20

    /**
     * Walks from [pathStr] (or its parent directory if it is a file) upwards, collecting every
     * `AGENTS.md` on the way. The walk stops after the first allowed root that is reached, or
     * after [MAX_ANCESTORS] directories. The result lists the most distant file first and the
     * nearest last.
     */
    fun candidateFiles(pathStr: String, allowedRoots: List<String>): List<Path> {
        val home = System.getProperty("user.home")
        val start = runCatching {
            // Only a leading '~' is replaced. A path that cannot be parsed yields
            // no files.
            Paths.get(expandLeadingTilde(pathStr, home)).toAbsolutePath().normalize()
        }.getOrNull() ?: return emptyList()
        // A path that does not exist is not a directory, so the walk starts at its parent.
        val startDir = if (Files.isDirectory(start)) start else start.parent ?: return emptyList()
        val roots = allowedRoots.mapNotNull {
            runCatching { Paths.get(expandLeadingTilde(it, home)).toAbsolutePath().normalize() }.getOrNull()
        }

        val found = mutableSetOf<Path>()
        var dir: Path? = startDir
        var hops = 0
        while (dir != null && hops < MAX_ANCESTORS) {
            val candidate = dir.resolve(FILE_NAME)
            if (Files.isRegularFile(candidate)) found.add(candidate)
            // The root's own AGENTS.md is collected before stopping. Roots are compared as
            // normalized paths, without resolving links.
            if (roots.any { it == dir }) break // allowed root reached - stop
            dir = dir.parent
            hops++
        }
        // The set holds nearest first, so reversing puts the most distant first and nearer
        // instructions later.
        return found.toList().asReversed()
    }

    /** The file content, or null when it does not exist, is blank, is too big or cannot be read. */
    fun read(file: Path): String? = try {
        // Files over 65536 bytes are skipped without being read.
        if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) null
        else Files.readString(file).trim().ifEmpty { null }
    } catch (e: Exception) {
        log.warn("AGENTS.md konnte nicht gelesen werden ({}): {}", file, e.message)
        null
    }
}

private val log = LoggerFactory.getLogger("Apis.ProjectInstructions")
