package io.apis.ai.mcp

import io.apis.ai.util.ExecutableResolver
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-private logger named "Apis.McpWarmup"; each file of the package keeps its own.
 */
private val log: Logger = LoggerFactory.getLogger("Apis.McpWarmup")

object NpmPackageWarmup {

    private const val WARMUP_TIMEOUT_SECONDS = 180L

    // Nur diese Runner nutzen einen npm-Cache und sind deshalb vorwärmbar.
    private val npmRunners = setOf("npx", "npm")

    // Pfad-Endungen, die auf eine lokal mitgelieferte Datei hindeuten, nicht auf ein npm-Paket.
    private val localArtifactSuffixes = listOf(
        ".js", ".mjs", ".cjs", ".ts", ".mts", ".cts", ".py", ".sh", ".cmd", ".bat", ".ps1", ".exe", ".jar",
    )

    // Spezifikationen, die in dieser Sitzung bereits vorgewärmt werden oder wurden.
    // Doppelte npm-Prozesse für dasselbe Paket vermeiden.
    private val warmedSpecs = ConcurrentHashMap.newKeySet<String>()

    /**
     * Erkennt den Paketnamen (inkl. Version, z.B. `@modelcontextprotocol/server-filesystem@1.2.3`)
     * in einem npm-Runner-Aufruf. Gibt null zurück, wenn der Befehl kein npm-Runner
     * ist, kein Paket erkennbar ist oder auf ein lokal mitgeliefertes Artefakt zeigt.
     */
    fun packageSpec(command: String, args: List<String>): String? {
        // Drops only the last extension and lowercases, so "NPX.cmd" and "npm.exe" count as
        // runners; a name without a dot is kept whole.
        val runner = File(command).name.substringBeforeLast('.', File(command).name).lowercase()

        if (runner !in npmRunners) return null

        val positional = args.map { it.trim() }.filter { it.isNotEmpty() }

        // npx <pkg> ...          bzw.   npm exec|x <pkg> ...
        val candidates = if (runner == "npm") {
            val sub = positional.firstOrNull()?.lowercase()

            if (sub != "exec" && sub != "x") return null

            positional.drop(1)

        } else positional

        // Flags überspringen und das erste übrige Token als Paket nehmen;
        // -p/--package geben das Paket ausdrücklich an.
        for (i in candidates.indices) {
            val token = candidates[i]
            // A trailing -p with no value gives null rather than falling back to a later token.
            if (token == "-p" || token == "--package") return sanitizeSpec(candidates.getOrNull(i + 1) ?: return null)
            if (token.startsWith("--package=")) return sanitizeSpec(token.removePrefix("--package="))
            if (token.startsWith("-")) continue
            return sanitizeSpec(token)
        }

        return null
    }

    fun sanitizeSpec(raw: String): String? {
        val spec = raw.trim()

        if (spec.isEmpty() || spec.startsWith("-")) return null
        // Matches "\\" (two backslashes), the start of a UNC path.
        if (spec.startsWith(".") || spec.startsWith("/") || spec.startsWith("\\\\")) return null
        // Rejects drive paths such as "C:\x" and URLs.
        if (spec.contains(":\\") || spec.contains("://")) return null
        if (spec.lowercase().startsWith("file:")) return null
        if (localArtifactSuffixes.any { spec.lowercase().endsWith(it) }) return null

        // Nur scoped Pakete (@scope/name) dürfen genau einen '/' enthalten;
        // weitere '/' deuten auf einen lokalen Pfad.
        val slashes = spec.count { it == '/' }

        if (slashes > 1) return null

        // "a/b" without "@" is treated as a path; "@scope/name" passes.
        if (slashes == 1 && !spec.startsWith("@")) return null

        // Existiert die Angabe als lokale Datei, ist sie kein Paketname.
        if (runCatching { File(spec).exists() }.getOrDefault(false)) return null
        return spec
    }

    suspend fun warmUp(command: String, args: List<String>, basePath: String?): Boolean {
        val spec = packageSpec(command, args) ?: return false

        // add() is atomic, so concurrent callers with the same spec return true at once, even
        // while the first run is still going and could still fail.
        if (!warmedSpecs.add(spec)) {
            log.debug("npm-Cache für '{}' ist in dieser Sitzung bereits vorgewärmt", spec)

            return true
        }

        val npm = ExecutableResolver.resolve("npm", basePath) ?: run {
            log.debug("npm nicht gefunden - '{}' wird nicht vorgewärmt", spec)

            // Released so a later call can retry once npm is found.
            warmedSpecs.remove(spec)

            return false
        }

        val exec = ExecutableResolver.processCommand(npm, listOf("cache", "add", spec))
        val builder = ProcessBuilder(exec).apply {
            redirectOutput(ProcessBuilder.Redirect.DISCARD)
            redirectError(ProcessBuilder.Redirect.DISCARD)
            // Verzeichnis von npm dem PATH hinzufügen.
            environment()["PATH"] = ExecutableResolver.augmentedPath(
                basePath,
                extra = listOfNotNull(File(npm).parent),
            )
        }

        log.info("Wärme npm-Cache für '{}' vor: {}", spec, exec.joinToString(" "))

        val startedNs = System.nanoTime()

        // The blocking start and wait run on the IO pool, not the caller's thread.
        val ok = withContext(Dispatchers.IO) {
            val process = try {
                builder.start()
            }
            catch (e: Exception) {
                log.warn("npm cache add für '{}' konnte nicht gestartet werden: {}", spec, e.message)

                return@withContext false
            }

            // An interrupted wait counts as a timeout, so the process tree is killed.
            val finished = runCatching { process.waitFor(WARMUP_TIMEOUT_SECONDS, TimeUnit.SECONDS) }.getOrDefault(false)

            if (!finished) {
                log.warn("npm cache add für '{}' nach {}s abgebrochen - der Handshake läuft ohne Vorwärmen", spec, WARMUP_TIMEOUT_SECONDS)

                destroyTree(process)

                return@withContext false
            }

            // A nonzero exit code counts as failure and frees the spec below.
            process.exitValue() == 0
        }

        // For example, 2,500,000,000 ns gives 2.5 s, logged as "2.5".
        val seconds = (System.nanoTime() - startedNs) / 1e9

        if (ok) {
            val s = "%.1f".format(seconds)
            log.info("npm-Cache für '{}' vorgewärmt ({}s)", spec, s)
        }
        else {
            log.warn("npm cache add für '{}' fehlgeschlagen - der Handshake läuft ohne Vorwärmen", spec)

            // Entfernen, damit ein späterer Aufruf es erneut versucht.
            warmedSpecs.remove(spec)
        }

        return ok
    }

    // Beendet den Prozess samt Nachkommen, damit kein verwaister Prozess weiterläuft.
    internal fun destroyTree(process: Process) {
        runCatching {
            // Children are collected while the parent still runs; once it exits they may no longer
            // be listed as its descendants.
            val children = process.descendants().toList()
            children.forEach { it.destroy() }
            process.destroy()

            // Nach kurzer Schonfrist hart beenden, falls der Prozess noch läuft.
            val exited = process.waitFor(2, TimeUnit.SECONDS)

            if (!exited) {
                process.descendants().forEach { it.destroyForcibly() }

                process.destroyForcibly()
            }

            children.filter { it.isAlive }.forEach { it.destroyForcibly() }
        }
    }

}
