package io.apis.ai.mcp

import io.apis.ai.storage.AppPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-private logger; McpOAuthStore writes through it as Apis.McpOAuthStore.
 */
private val log: Logger = LoggerFactory.getLogger("Apis.McpOAuthStore")

/**
 * Hält erteilte MCP-OAuth-Zugriffe im Speicher und persistiert sie nach
 * `mcp-oauth.json` im Konfigurationsverzeichnis.
 */
object McpOAuthStore {
    /**
     * encodeDefaults writes every record field, including ones still at their default values.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Read on each access, so persist follows a new dirOverride at once, while records() keeps its
     * cached map until clearCacheForTest.
     */
    private val dir: Path get() = dirOverride ?: AppPaths.configDir
    private val file: Path get() = dir.resolve("mcp-oauth.json")

    /** Verzeichnis-Override für Tests (`null` = echte Konfiguration). */
    internal var dirOverride: Path? = null

    /** Nur für Tests: Cache verwerfen, damit ein neues `dirOverride` greift. */
    internal fun clearCacheForTest() { cache = null }

    /**
     * Null until the first successful load; after that the file is never re-read.
     */
    private var cache: MutableMap<String, McpOAuthRecord>? = null

    @Synchronized
    private fun records(): MutableMap<String, McpOAuthRecord> {
        cache?.let { return it }
        val loaded = try {
            if (Files.exists(file)) {
                json.decodeFromString<Map<String, McpOAuthRecord>>(Files.readString(file)).toMutableMap()
            } else {
                mutableMapOf()
            }
        } catch (e: Exception) {
            // An unreadable or malformed file is logged and treated as empty; the empty map is not
            // cached, so the next access reads the file again.
            log.warn("MCP-OAuth-Daten konnten nicht geladen werden: {}", e.message); return mutableMapOf()
        }
        cache = loaded
        return loaded
    }

    @Synchronized fun get(url: String): McpOAuthRecord? = records()[url]

    @Synchronized
    fun put(record: McpOAuthRecord) {
        val map = records()
        // Keyed by resourceUrl, so a second record for the same URL replaces the first.
        map[record.resourceUrl] = record
        persist(map)
    }

    @Synchronized
    fun remove(url: String) {
        val map = records()
        // Writes only when an entry was actually removed.
        if (map.remove(url) != null) persist(map)
    }

    /**
     * Write errors are only logged; the in-memory map keeps the change.
     */
    private fun persist(map: Map<String, McpOAuthRecord>) {
        try {
            Files.createDirectories(dir)
            Files.writeString(file, json.encodeToString<Map<String, McpOAuthRecord>>(map))
            restrictPermissions(file)
        } catch (e: Exception) {
            log.error("MCP-OAuth-Daten konnten nicht gespeichert werden: {}", e.message)
        }
    }

    private fun restrictPermissions(path: Path) {
        try {
            // Owner read/write only; file systems without POSIX permissions keep their defaults.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
        } catch (_: Exception) { /* Dateisystem ohne POSIX-Rechte */ }
    }
}
