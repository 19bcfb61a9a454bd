/*
 * Exposes file-system tools to a tool-calling model. definitions() builds each tool's name,
 * description and JSON input schema. call() parses the JSON arguments, requires and resolves
 * 'path', then hands off to one private handler per action; every handler returns a Result holding
 * text and an error flag. In sandboxed mode resolveAllowed accepts only paths under a folder from
 * the allowedFolders supplier or the per-call chat folders, and otherwise resolveUnrestricted
 * makes any path absolute. Reading and range editing both split text at '\n' through splitLines,
 * so the numbers read_file prints are the ones range edits expect, while find_files and grep walk
 * folders depth-first in sorted order and share counters that stop the walk at their caps.
 */
package io.apis.ai.tools

import io.apis.ai.llm.ToolDefinition
import io.apis.ai.util.expandLeadingTilde
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

/**
 * The logger has a fixed name rather than the class, so every log call in this class appears under
 * that one name.
 */
private val log = LoggerFactory.getLogger("Apis.LocalFolderTools")

// Obergrenzen für gelesene Dateien und Tool-Ausgaben.
private const val MAX_READ_BYTES = 1_000_000L
/**
 * Line count for read_file when no limit is given; the same 400 is also written literally in
 * call() and in the schema text, so those must be changed together with this value.
 */
private const val DEFAULT_READ_LINES = 400
/**
 * Upper clamp for limit: a request for 5000 lines returns at most 2000, and a limit of 0 or below
 * becomes 1.
 */
private const val MAX_READ_LINES = 2000
// Obergrenze der Ausgabezeilen von local_grep.
private const val NUMBERED_MATCH_LIMIT = 400
// Höchstzahl entfernter bzw. neuer Zeilen, die im Diff gezeigt werden.
private const val MAX_DIFF_LINES = 200

// Versteckte/technische Ordner, die find_files und grep nicht betreten.
private val SKIP_DIR_NAMES = setOf(
    ".git", ".svn", ".hg", ".idea", ".gradle", ".vscode", ".venv", "venv", "__pycache__",
    "node_modules", "build", "dist", "target", "out",
)

/** Zähler der local_grep-Trefferzeilen über alle Dateien einer Suche. */
private class GrepHits(var count: Int = 0)

/**
 * Lese-/Schreib-Tools rund um "freigegebene Ordner" (folder-sharing).
 *
 * Im Sandbox-Modus wird jeder Pfad gegen die freigegebenen Ordner geprüft;
 * ohne Sandbox ist das gesamte Dateisystem erreichbar.
 */
class LocalFolderTools(private val allowedFolders: () -> List<String>) {

    // Every tool name built in definitions() starts with this prefix and an underscore, and call()
    // strips the same prefix, so changing it renames all tools at once.
    val toolPrefix: String = "local"

    // The sandboxed flag changes only the description texts here, not the schemas; the actual
    // enforcement happens in call() with the flag passed there, so both should be given the same
    // value.
    fun definitions(sandboxed: Boolean = true): List<ToolDefinition> {
        // Appended to most tool descriptions so the model learns the path rule that call() will
        // apply.
        val pathRule = if (sandboxed)
            "Path muss innerhalb eines freigegebenen Ordners liegen."
        else
            "Die Sandbox ist deaktiviert: Path darf überall im Dateisystem liegen (voller Zugriff)."

        // Only this description changes its whole wording between modes; in unsandboxed mode the
        // tool still exists and call() answers it with a fixed text.
        val listAllowedDesc = if (sandboxed)
            "Listet alle Ordner auf, auf die du Zugriff hast (freigegebene Ordner). " +
            "Rufe dieses Tool zuerst auf, um zu sehen, welche Verzeichnisse du lesen darfst, " +
            "bevor du local_list_dir/local_read_file/local_write_file/local_tree verwendest."
        else
            "Die Sandbox ist deaktiviert: Du hast vollen Zugriff auf das gesamte Dateisystem " +
            "(keine Ordner-Freigabe nötig)."

        // Each inputSchema is a JSON Schema object: type 'object', a 'properties' map from
        // argument names to their types and descriptions, and a 'required' array listing the
        // arguments the model is told to always send.
        return listOf(
            ToolDefinition(
                name = "${toolPrefix}_list_allowed_folders",
                description = listAllowedDesc,
                inputSchema = buildJsonObject {
                    // No properties and no required list: call() answers list_allowed_folders
                    // before it parses the arguments, so any argument text is accepted.
                    put("type", "object")
                    put("properties", buildJsonObject {})
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_list_dir",
                description = "Listet den Inhalt eines Verzeichnisses auf (Dateien und Unterordner). $pathRule",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject { put("type", "string") })
                    })
                    // JsonPrimitive is written fully qualified because only the builder functions
                    // are imported.
                    put("required", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("path")) })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_read_file",
                description = "Liest den Inhalt einer Textdatei. $pathRule " +
                    "Mit offset/limit liest du einen Zeilenbereich (offset ist 1-basiert) – nutze das " +
                    "für große Dateien statt sie komplett zu lesen. " +
                    "Mit numbered=true werden die Zeilen mit ihren ECHTEN Zeilennummern ausgegeben; " +
                    "die brauchst du für local_edit_file (Zeilenbereich) und sie stimmen auch bei einem Ausschnitt mit offset.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject { put("type", "string") })
                        put("numbered", buildJsonObject {
                            put("type", "boolean")
                            put("description", "Optional: Zeilen mit Nummern ausgeben (Standard: false).")
                        })
                        put("offset", buildJsonObject {
                            put("type", "integer")
                            put("description", "Optional: erste Zeile, 1-basiert (Standard: 1).")
                        })
                        put("limit", buildJsonObject {
                            put("type", "integer")
                            put("description", "Optional: maximale Anzahl Zeilen (Standard: 400, maximal 2000).")
                        })
                    })
                    put("required", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("path")) })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_write_file",
                description = "Schreibt Inhalt in eine Datei (legt sie an oder überschreibt eine ganze Datei). $pathRule " +
                    "Nutze dies NUR zum Anlegen neuer Dateien oder zum vollständigen Überschreiben. " +
                    "Zum Ändern eines Teils einer bestehenden Datei nutze stattdessen local_edit_file.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject { put("type", "string") })
                        put("content", buildJsonObject { put("type", "string") })
                    })
                    put("required", buildJsonArray {
                        add(kotlinx.serialization.json.JsonPrimitive("path"))
                        add(kotlinx.serialization.json.JsonPrimitive("content"))
                    })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_edit_file",
                description = "Ändert eine bestehende Textdatei und gibt die Änderung als Git-Diff zurück (- entfernte, + neue Zeilen). $pathRule " +
                    "BEVORZUGT: oldText + newText. oldText ist der exakte, unveränderte " +
                    "Ausschnitt aus der Datei (so wie local_read_file ihn ausgibt, ohne " +
                    "Zeilennummern) und muss GENAU EINMAL vorkommen – dann kann kein " +
                    "Zeilenbereich verrutschen. Bei 0 oder mehreren Treffern bricht das Tool ab " +
                    "und sagt es dir; nimm dann mehr umgebende Zeilen in oldText auf. " +
                    "Alternativ startLine/endLine/newContent (1-basiert, inklusiv) für einen " +
                    "Zeilenbereich; lies dafür vorher mit local_read_file (numbered=true), weil " +
                    "sich Zeilennummern nach jedem Edit verschieben. " +
                    "Die Antwort nennt die neuen Zeilennummern des geänderten Bereichs.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject { put("type", "string") })
                        put("oldText", buildJsonObject {
                            put("type", "string")
                            put("description", "Exakter Text-Ausschnitt, der ersetzt wird (ohne Zeilennummern). Muss genau einmal in der Datei vorkommen.")
                        })
                        put("newText", buildJsonObject {
                            put("type", "string")
                            put("description", "Ersatz für oldText. Leer = Ausschnitt löschen.")
                        })
                        put("startLine", buildJsonObject {
                            put("type", "integer")
                            put("description", "Nur Zeilenbereich-Modus: erste zu ersetzende Zeile (1-basiert).")
                        })
                        put("endLine", buildJsonObject {
                            put("type", "integer")
                            put("description", "Nur Zeilenbereich-Modus: letzte zu ersetzende Zeile (1-basiert, inklusiv, >= startLine).")
                        })
                        put("newContent", buildJsonObject {
                            put("type", "string")
                            put("description", "Nur Zeilenbereich-Modus: Text, der die Zeilen startLine bis endLine ersetzt.")
                        })
                    })
                    put("required", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("path")) })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_tree",
                description = "Listet einen Ordner rekursiv auf (mit Dateigrößen). $pathRule",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject { put("type", "string") })
                        put("maxDepth", buildJsonObject { put("type", "integer") })
                    })
                    put("required", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("path")) })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_delete_file",
                description = "Löscht eine Datei. $pathRule " +
                    "WARNUNG: Diese Aktion ist nicht rückgängig zu machen! Je nach Einstellung kann eine " +
                    "Benutzer-Bestätigung erforderlich sein.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject { put("type", "string") })
                    })
                    put("required", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("path")) })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_find_files",
                description = "Findet Dateien und Ordner anhand ihres Namens/Pfads mittels Regular Expression (Regex) unter einem Startordner. " +
                    "$pathRule Gibt die absoluten Pfade aller Treffer zurück (Ordner mit '/' markiert). " +
                    "Rufe zuerst local_list_allowed_folders auf, um den Zugriffsbereich zu sehen. " +
                    "Die Regex wird gegen den Pfad relativ zum Startordner geprüft " +
                    "(Trennzeichen immer '/') – z. B. '.*\\.kt\$' für alles, was auf '.kt' endet, " +
                    "oder '^src/main/' für alles unter 'src/main'. " +
                    "Versteckte und technische Ordner (.git, node_modules, build, dist, target, .idea, .gradle, ...) werden übersprungen.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject {
                            put("type", "string")
                            put("description", "Startordner der Suche. $pathRule")
                        })
                        put("pattern", buildJsonObject {
                            put("type", "string")
                            put("description", "Java-Regular Expression gegen den relativen Pfad (z. B. '.*\\.kt\$').")
                        })
                        put("maxDepth", buildJsonObject {
                            put("type", "integer")
                            put("description", "Maximale Tiefe der Unterordner-Suche (optional, Standard: unbegrenzt).")
                        })
                        put("maxResults", buildJsonObject {
                            put("type", "integer")
                            put("description", "Maximale Anzahl zurückgegebener Treffer (optional, Standard: 500).")
                        })
                    })
                    put("required", buildJsonArray {
                        add(kotlinx.serialization.json.JsonPrimitive("path"))
                        add(kotlinx.serialization.json.JsonPrimitive("pattern"))
                    })
                },
            ),
            ToolDefinition(
                name = "${toolPrefix}_grep",
                description = "Durchsucht den Inhalt von Textdateien (zeilenweise) mittels Regular Expression (Regex) unter einem Startordner. " +
                    "$pathRule Gibt Treffer als 'Pfad:Zeile: Text' mit absoluten Pfaden zurück, " +
                    "sodass anschließend local_read_file genutzt werden kann. " +
                    "Mit before/after kommen Kontextzeilen mit (Ausgabe 'Pfad:Zeile- Text') – das ersetzt 'grep -A/-B' in der Shell. " +
                    "Rufe zuerst local_list_allowed_folders auf. " +
                    "Die Regex matcht gegen die gesamte Zeile (Java-Regex). " +
                    "Optional schränkt fileNamePattern auf Dateien ein, deren Pfad relativ zum Startordner zur Regex passt " +
                    "(z. B. '.*\\.kt\$' nur Kotlin-Dateien). " +
                    "Versteckte/technische Ordner sowie binäre oder sehr große Dateien (>5 MB) werden übersprungen.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("path", buildJsonObject {
                            put("type", "string")
                            put("description", "Startordner der Suche. $pathRule")
                        })
                        put("pattern", buildJsonObject {
                            put("type", "string")
                            put("description", "Java-Regular Expression, die in einer Zeile vorkommen muss (z. B. 'ERROR|Exception').")
                        })
                        put("fileNamePattern", buildJsonObject {
                            put("type", "string")
                            put("description", "Optional: Regex auf den relativen Pfad, um nur bestimmte Dateien zu durchsuchen.")
                        })
                        put("caseSensitive", buildJsonObject {
                            put("type", "boolean")
                            put("description", "Groß-/Kleinschreibung beachten (optional, Standard: true).")
                        })
                        put("maxDepth", buildJsonObject {
                            put("type", "integer")
                            put("description", "Maximale Tiefe der Unterordner-Suche (optional, Standard: unbegrenzt).")
                        })
                        put("maxResults", buildJsonObject {
                            put("type", "integer")
                            put("description", "Maximale Anzahl zurückgegebener Treffer-Zeilen (optional, Standard: 200).")
                        })
                        put("before", buildJsonObject {
                            put("type", "integer")
                            put("description", "Optional: Kontextzeilen VOR jedem Treffer (0–10, Standard: 0).")
                        })
                        put("after", buildJsonObject {
                            put("type", "integer")
                            put("description", "Optional: Kontextzeilen NACH jedem Treffer (0–10, Standard: 0).")
                        })
                    })
                    put("required", buildJsonArray {
                        add(kotlinx.serialization.json.JsonPrimitive("path"))
                        add(kotlinx.serialization.json.JsonPrimitive("pattern"))
                    })
                },
            ),
        )
    }

    // Every handler reports through this pair: content carries either the output or a message for
    // the model, and isError marks failures. Validation failures and caught exceptions both become
    // isError=true results rather than thrown exceptions.
    data class Result(val content: String, val isError: Boolean = false)

    // Steps run in a fixed order: strip the prefix, answer list_allowed_folders before any
    // parsing, parse the JSON, require 'path' and resolve it, then dispatch. As a result, an
    // unknown tool name with a valid path reaches the 'Unbekanntes Tool' branch, but one without
    // 'path' gets the missing-argument message instead.
    suspend fun call(name: String, argumentsJson: String, chatFolders: List<String> = emptyList(), sandboxed: Boolean = true): Result {
        /**
         * removePrefix leaves a name without the prefix unchanged, so both 'local_grep' and 'grep'
         * dispatch to grep.
         */
        val action = name.removePrefix("${toolPrefix}_")
        if (action == "list_allowed_folders") {
            return Result(listAllowedFolders(chatFolders, sandboxed))
        }
        /**
         * The arguments must be a JSON object; valid JSON of another shape, such as an array,
         * makes jsonObject throw and leads to the same error result.
         */
        val args = try {
            Json.parseToJsonElement(argumentsJson).jsonObject
        } catch (e: Exception) {
            // Rohargumente loggen, damit kaputtes JSON nachvollziehbar bleibt.
            log.warn("Ungültige Argumente für {}: raw='{}' -> {}", name, argumentsJson, e.message)
            return Result("Ungültige Argumente: $e", true)
        }

        /**
         * contentOrNull gives null for a JSON null, so an explicit null counts as missing, the
         * same as an absent key.
         */
        val pathStr = args["path"]?.jsonPrimitive?.contentOrNull
            ?: return Result("Fehlendes Argument 'path'", true)

        /**
         * Only InvalidPathException is turned into a message here. A null from resolveAllowed (the
         * path lies outside every shared folder, or no folders are shared) becomes the
         * access-denied result through the elvis after the try.
         */
        val path = try {
            if (sandboxed) resolveAllowed(pathStr, chatFolders) else resolveUnrestricted(pathStr)
        } catch (e: java.nio.file.InvalidPathException) {
            log.warn("Ungültiger Pfad '{}': {}", pathStr, e.message)
            return Result(invalidPathMessage(pathStr), true)
        } ?: return Result("Zugriff verweigert: '$pathStr' liegt nicht in einem freigegebenen Ordner.", true)

        /**
         * Any exception from a handler, such as an IOException or a decoding error from reading a
         * file that is not valid UTF-8, ends up as a 'Fehler' result with isError set instead of
         * escaping call().
         */
        return try {
            // delete_file deletes nothing here. It answers with a non-error
            // 'REQUIRES_APPROVAL:delete_file:' marker followed by the resolved absolute path, and
            // the deletion itself happens only in deleteFile, which resolves the path again. tree
            // uses depth 3 when maxDepth is missing or not an integer.
            when (action) {
                "list_dir" -> listDir(path)
                // Offset/Limit aus den Argumenten; readFile klemmt sie selbst (1..2000).
                "read_file" -> readFile(
                    path,
                    numbered = boolArg(args, "numbered", false),
                    offset = intArg(args, "offset") ?: 1,
                    limit = intArg(args, "limit") ?: 400,
                )
                "write_file" -> writeFile(path, args["content"]?.jsonPrimitive?.contentOrNull ?: "")
                "edit_file" -> editFile(path, args)
                "tree" -> tree(path, args["maxDepth"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 3)
                "find_files" -> findFiles(path, args)
                "grep" -> grepFiles(path, args)
                "delete_file" -> Result("REQUIRES_APPROVAL:delete_file:$path", false)
                else -> Result("Unbekanntes Tool: $name", true)
            }
        } catch (e: Exception) {
            // A null exception message shows up as the text 'null' in this template.
            Result("Fehler: ${e.message}", true)
        }
    }

    // When unsandboxed, the method returns a fixed text and never calls the allowedFolders
    // supplier.
    private fun listAllowedFolders(chatFolders: List<String>, sandboxed: Boolean = true): String {
        if (!sandboxed) {
            return "Die Sandbox ist deaktiviert: Voller Dateisystem-Zugriff (keine Ordner-Freigabe nötig)."
        }
        // The supplier is read on every call, so changes to the shared folders take effect on the
        // next tool call without rebuilding this object. An entry that cannot be parsed is shown
        // as a note instead of aborting the listing.
        val global = allowedFolders().map { expandForListing(it) }
        val chat = chatFolders.map { expandForListing(it) }

        // The header is written whenever at least one list is non-empty, so with no global folders
        // but some chat folders it is followed directly by the 'Chat-spezifisch' section.
        return buildString {
            if (global.isEmpty() && chat.isEmpty()) {
                append("Keine Ordner freigegeben. Bitte in den Einstellungen unter 'Freigegebene Ordner' Ordner hinzufügen.")
            } else {
                appendLine("Freigegebene Ordner (du darfst nur innerhalb dieser zugreifen):")
                global.forEach { appendLine("  - $it") }
                if (chat.isNotEmpty()) {
                    appendLine("Chat-spezifisch:")
                    chat.forEach { appendLine("  - $it") }
                }
            }
        }
    }

    /** Löst einen Pfad gegen die Allowlist auf. Erlaubt auch relative Pfade, wenn unter einem freigegebenen Ordner vorhanden. */
    private fun resolveAllowed(raw: String, chatFolders: List<String> = emptyList()): Path? {
        // Tilde expansion runs first, then normalize() folds '.' and '..' segments, so '/a/b/../c'
        // becomes '/a/c' before the containment test. The result is not made absolute here;
        // relative requests are handled below.
        val requested = Paths.get(expandLeadingTilde(raw)).normalize()
        // Global and chat folders form one list. Each is made absolute and normalized so that
        // startsWith in isWithin compares paths of the same form, and the list order decides which
        // folder a relative path is tried against first.
        val allowed = (allowedFolders() + chatFolders).map { expand(it).toAbsolutePath().normalize() }
        // With nothing shared, sandboxed mode denies every path, relative ones included.
        if (allowed.isEmpty()) return null

        // Example with shared folders /a and /b. 'src/x.kt' becomes /b/src/x.kt if only that file
        // exists, and /a/src/x.kt if both exist. It also becomes /a/src/x.kt when neither exists,
        // so write_file can create it. '../etc' normalizes to a path outside both folders and
        // returns null.
        return if (requested.isAbsolute) {
            if (isWithin(requested, allowed)) requested else null
        } else {
            // Relativ: Suche unter jedem freigegebenen Ordner
            allowed.map { it.resolve(requested).normalize() }
                .firstOrNull { Files.exists(it) && isWithin(it, allowed) }
                ?: allowed.first().resolve(requested).normalize()
                   .takeIf { isWithin(it, allowed) }
        }
    }

    /**
     * Löst einen Pfad ohne Allowlist auf (volle Sandbox-Deaktivierung).
     * Akzeptiert absolute und relative Pfade und ist tilde-aware.
     */
    private fun resolveUnrestricted(raw: String): Path {
        // Nothing is checked against the shared folders; the only failure is InvalidPathException
        // from Paths.get, which the callers catch.
        val expanded = expandLeadingTilde(raw)
        val p = Paths.get(expanded)
        // Relative paths resolve against the JVM's user.dir property, the process working
        // directory: with user.dir /work, 'notes.txt' becomes /work/notes.txt.
        val abs = if (p.isAbsolute) p else Paths.get(System.getProperty("user.dir")).resolve(p)
        return abs.toAbsolutePath().normalize()
    }

    /**
     * Benutzerfreundliche Fehlermeldung für einen ungültigen Pfad.
     * Enthält der Pfad Platzhalter (* oder ?), wird direkt auf die passenden
     * Such-Tools verwiesen.
     */
    internal fun invalidPathMessage(raw: String): String {
        // Only '*' and '?' select the glob wording; any other rejected character, such as '<',
        // gets the general message.
        val looksLikeGlob = raw.any { it == '*' || it == '?' }
        return if (looksLikeGlob) {
            "Ungültiger Pfad: '$raw' enthält Platzhalter (* oder ?). " +
                "Pfade müssen konkrete Datei- oder Ordnerpfade sein. " +
                "Für Muster nutze stattdessen local_find_files (Pattern, z. B. '.*\\.kt\$') " +
                "oder local_grep (fileNamePattern)."
        } else {
            "Ungültiger Pfad: '$raw' enthält Zeichen, die dieses Dateisystem nicht erlaubt " +
                "(z. B. : * ? \" < > |). Bitte einen normalen Datei- oder Ordnerpfad angeben."
        }
    }

    /**
     * Wandelt einen eingetragenen Ordner für die Anzeige in list_allowed_folders um.
     * Ein ungültiger Eintrag in den Einstellungen bricht die Auflistung nicht ab,
     * sondern erscheint mit einem Hinweis.
     */
    private fun expandForListing(raw: String): String =
        runCatching { expand(raw).toString() }
            .getOrElse { "Ungültiger Ordner in den Einstellungen: '$raw'" }

    // Relative settings entries are anchored at the working directory, and Paths.get may throw
    // InvalidPathException for an entry it cannot parse.
    private fun expand(p: String): Path = Paths.get(expandLeadingTilde(p)).toAbsolutePath().normalize()

    // Path.startsWith compares whole name elements, not characters: /a/bc is not within /a/b,
    // while /a/b itself and /a/b/c are.
    private fun isWithin(path: Path, allowed: List<Path>): Boolean =
        allowed.any { path.startsWith(it) }

    // Lists direct children only, sorted by Path natural order, which for children of one folder
    // is their name order.
    private fun listDir(path: Path): Result {
        if (!Files.isDirectory(path)) return Result("Kein Verzeichnis: $path", true)
        val sb = StringBuilder()
        // Files.list holds an open directory handle; use closes it even if readAttributes throws
        // part way through.
        Files.list(path).use { stream ->
            stream.sorted().forEach { p ->
                val attrs = Files.readAttributes(p, java.nio.file.attribute.BasicFileAttributes::class.java)
                // readAttributes follows symbolic links by default, so a link to a folder shows as
                // [DIR ] and a link to a file reports the target's size.
                if (attrs.isDirectory) sb.append("[DIR ]  ${p.fileName}/\n")
                else sb.append("[FILE] ${p.fileName}  (${attrs.size()} bytes)\n")
            }
        }
        // An empty folder leaves the builder empty, and that becomes '(leer)', so the answer is
        // never an empty string.
        return Result(sb.toString().ifBlank { "(leer)" })
    }

    /** Text in Zeilen zerlegen (ohne das abschließende Leerzeilen-Artefakt beim Lesen). */
    private fun splitLines(text: String): MutableList<String> {
        // Splits only at '\n', so a '\r' from Windows line endings stays at the end of each line
        // and is kept as part of that line in edits.
        if (text.isEmpty()) return mutableListOf()
        // Dropping one trailing '\n' keeps a final newline from producing an extra empty line:
        // 'a\nb\n' gives [a, b], but 'a\n\n' gives [a, ''] and a lone '\n' gives one empty line.
        val stripped = if (text.endsWith("\n")) text.dropLast(1) else text
        return stripped.split("\n").toMutableList()
    }

    /**
     * Liest eine Textdatei – gesamt oder als Zeilenbereich.
     *  - numbered=true: Zeilen als "  42 | code" (1-basierte Zeilennummern wie
     *    in einer IDE) – direkt als startLine/endLine für local_edit_file nutzbar.
     *  - offset/limit: Seitenweises Lesen großer Dateien (offset 1-basiert).
     *    Die Seite endet nach limit Zeilen; im numbered-Modus wird gemeldet,
     *    wo fortgesetzt werden kann.
     *  - Ohne offset/limit: maximal DEFAULT_READ_LINES Zeilen.
     * (limit wird auf 1..MAX_READ_LINES geklemmt, offset auf >= 1.)
     */
    private fun readFile(path: Path, numbered: Boolean, offset: Int = 1, limit: Int = DEFAULT_READ_LINES): Result {
        // The size is checked in bytes before reading, so a file over 1,000,000 bytes is refused
        // even when only a few lines are requested.
        if (!Files.isRegularFile(path)) return Result("Keine Datei: $path", true)
        if (Files.size(path) > MAX_READ_BYTES) return Result("Datei zu groß (>${MAX_READ_BYTES / 1_000_000} MB): $path", true)

        // readString decodes as UTF-8 and throws on invalid bytes, which call() turns into an
        // error result.
        val content = Files.readString(path)
        val lines = splitLines(content)
        if (lines.isEmpty()) return Result("(leere Datei)")

        val start = offset.coerceAtLeast(1)
        val count = limit.coerceIn(1, MAX_READ_LINES)
        if (start > lines.size) return Result(
            "offset=$start liegt hinter dem Dateiende: die Datei hat ${lines.size} Zeile(n).",
            true,
        )
        // start - 1 turns the 1-based offset into a list index. Since subList's end is exclusive,
        // endExclusive also equals the 1-based number of the last line shown.
        val endExclusive = minOf(start - 1 + count, lines.size)
        val slice = lines.subList(start - 1, endExclusive)
        // True only when the page covers every line; this decides both whether the final newline
        // is restored and which footer is written.
        val wholeFile = start == 1 && endExclusive == lines.size

        if (!numbered) {
            // Bei der ganzen Datei bleibt der abschließende Zeilenumbruch erhalten.
            val text = slice.joinToString("\n")
            // A partial page is returned without a trailing newline, even if the file has one.
            return Result(if (wholeFile && content.endsWith("\n")) text + "\n" else text)
        }

        // Each line carries its real file number, right-aligned to four columns. %n inserts the
        // platform line separator, which need not be '\n'.
        val sb = StringBuilder()
        slice.forEachIndexed { i, line ->
            sb.append("%4d | %s%n".format(start + i, line))
        }
        // The whole-file footer gives the total line count and a partial one gives the range
        // shown; the offset hint appears only when lines remain after the page.
        if (wholeFile) {
            sb.append("--- Ende (${lines.size} Zeilen) ---")
        } else {
            sb.append("--- Zeilen $start–${endExclusive} von ${lines.size} ---")
            if (endExclusive < lines.size) {
                sb.append("\n(weitere Zeilen: offset=${endExclusive + 1})")
            }
        }
        return Result(sb.toString())
    }

    private fun writeFile(path: Path, content: String): Result {
        // Missing parent folders are created first, so writing /a/new/dir/x.txt works even if
        // /a/new does not exist yet.
        Files.createDirectories(path.parent)
        // TRUNCATE_EXISTING + CREATE: vorhandene Datei wird vollständig
        // überschrieben, nicht um den alten Rest verlängert.
        Files.writeString(
            path, content,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
        )
        // length counts UTF-16 chars, not bytes. An absent 'content' argument reaches here as an
        // empty string and leaves an empty file.
        return Result("Datei geschrieben: $path (${content.length} Zeichen)")
    }

    /**
     * Wendet eine Änderung an und liefert sie als Git-Diff zurück.
     *
     * Zwei Modi:
     *  - Text-Modus (bevorzugt): oldText + newText. oldText muss genau einmal
     *    als Textausschnitt vorkommen – kann ein Zeilenbereich nicht verrutschen,
     *    weil kein Bereich angegeben wird. Bei 0 oder mehreren Treffern bricht
     *    editFileByText() ab und verlangt einen eindeutigen Ausschnitt.
     *  - Zeilenbereich-Modus: startLine/endLine/newContent, 1-basiert, inklusiv.
     *
     * Entfernte und neue Zeilen werden im Diff auf je MAX_DIFF_LINES begrenzt.
     */
    private fun editFile(path: Path, args: kotlinx.serialization.json.JsonObject): Result {
        // Fehlen oldText und newText beide, gilt der Zeilenbereich-Modus; den
        // prüft editFileRange() selbst. Ein leeres oldText wird abgelehnt.
        val oldText = args["oldText"]?.jsonPrimitive?.contentOrNull
        val newText = args["newText"]?.jsonPrimitive?.contentOrNull
        if (oldText == null && newText == null) {
            return editFileRange(path, args)
        }
        // Sending newText without oldText ends here as an error and is not treated as a range
        // edit.
        if (oldText.isNullOrEmpty()) return Result("Text-Modus: 'oldText' fehlt oder ist leer.", true)
        // An absent newText becomes an empty replacement, so sending only oldText deletes that
        // snippet.
        return editFileByText(path, oldText, newText ?: "")
    }

    // Refuses non-files and files over the read limit before loading anything, the same way
    // readFile does.
    private fun editFileByText(path: Path, oldText: String, newText: String): Result {
        if (!Files.isRegularFile(path)) return Result("Keine Datei: $path", true)
        if (Files.size(path) > MAX_READ_BYTES) return Result("Datei zu groß (>${MAX_READ_BYTES / 1_000_000} MB): $path", true)

        val content = Files.readString(path)
        // Occurrences are counted without overlap, and the edit goes ahead only if oldText appears
        // exactly once. Matching is exact, with no tolerance for differing whitespace.
        val occurrences = countOccurrences(content, oldText)
        if (occurrences == 0) {
            return Result(
                "'oldText' wurde nicht gefunden. Lies die Stelle mit local_read_file " +
                "erneut und übernimm den Ausschnitt exakt (ohne Zeilennummern, ohne '…').",
                true,
            )
        }
        if (occurrences > 1) {
            return Result(
                "'oldText' kommt $occurrences Mal vor – er ist nicht eindeutig. " +
                "Nimm mehr umgebende Zeilen in 'oldText' auf, damit genau eine Stelle getroffen wird.",
                true,
            )
        }

        // The start line is the number of newlines before the match plus one. Example: content
        // 'a\nb\nc\n' with oldText 'b\n' matches at index 2, 'a\n' holds one newline, so startLine
        // is 2. A match that begins mid-line reports that line.
        val startLine = content.take(content.indexOf(oldText)).count { it == '\n' } + 1
        // indexOf finds the single occurrence confirmed above, and replaceRange swaps exactly
        // those characters; the rest of the file, line endings included, stays as it was.
        val updated = content.replaceRange(content.indexOf(oldText), content.indexOf(oldText) + oldText.length, newText)
        // Written with CREATE and TRUNCATE_EXISTING as in writeFile, so a shorter result leaves no
        // old tail behind.
        Files.writeString(path, updated, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        log.info("Datei editiert (Text-Modus): {} (Zeile {}, {} -> {} Zeichen)", path, startLine, oldText.length, newText.length)

        // The diff shows the snippets themselves, not whole file lines: replacing 'foo' inside
        // 'val foo = 1' with 'bar' prints '- foo' and '+ bar'. Line counts come from splitLines,
        // so 'b\n' counts as one line.
        val removedLines = splitLines(oldText)
        val addedLines = splitLines(newText)
        // newEnd is the last line the new text occupies. An empty newText gives no added lines and
        // newEnd = startLine - 1, and the header then reports a removal.
        val newEnd = startLine + addedLines.size - 1
        return Result(buildDiffText(path, startLine, startLine + removedLines.size - 1, addedLines, removedLines, addedLines.size, newEnd))
    }

    // The search resumes after the end of each match, so matches never overlap: 'aa' occurs once
    // in 'aaa', not twice. An empty needle returns 0; without that check idx would never advance
    // and the loop would not end.
    private fun countOccurrences(haystack: String, needle: String): Int {
        if (needle.isEmpty()) return 0
        var count = 0; var idx = haystack.indexOf(needle)
        while (idx >= 0) { count++; idx = haystack.indexOf(needle, idx + needle.length) }
        return count
    }

    // content is used rather than contentOrNull, so a JSON null becomes the text 'null', which
    // toIntOrNull rejects; both cases give the same missing-or-invalid message. A JSON string such
    // as "12" parses just as a number does.
    private fun editFileRange(path: Path, args: kotlinx.serialization.json.JsonObject): Result {
        val startLine = args["startLine"]?.jsonPrimitive?.content?.toIntOrNull()
            ?: return Result("Fehlendes oder ungültiges Argument 'startLine'", true)
        val endLine = args["endLine"]?.jsonPrimitive?.content?.toIntOrNull()
            ?: return Result("Fehlendes oder ungültiges Argument 'endLine'", true)
        val newContent = args["newContent"]?.jsonPrimitive?.contentOrNull
            ?: return Result("Fehlendes Argument 'newContent'", true)
        if (!Files.isRegularFile(path)) return Result("Keine Datei: $path", true)
        if (Files.size(path) > MAX_READ_BYTES) return Result("Datei zu groß (>${MAX_READ_BYTES / 1_000_000} MB): $path", true)
        // The range is checked only after the file checks. Together with endLine <= size below,
        // this means startLine can never lie past the file end.
        if (startLine < 1 || endLine < startLine) {
            return Result("Ungültiger Zeilenbereich: startLine=$startLine, endLine=$endLine (es muss gelten: 1 <= startLine <= endLine).", true)
        }

        val content = Files.readString(path)
        val lines = splitLines(content)
        // An empty file has no lines to address, so range mode refuses it and points to write_file
        // instead.
        if (lines.isEmpty()) {
            return Result("Datei ist leer – verwende local_write_file zum Anlegen von Inhalt.", true)
        }
        if (endLine > lines.size) {
            return Result(
                "Ungültiger Zeilenbereich: endLine=$endLine, aber die Datei hat nur " +
                "${lines.size} Zeile(n) (startLine=$startLine). " +
                "Lies zuerst mit local_read_file (numbered=true) neu.",
                true,
            )
        }

        // removedLines is a view into lines; lines is not changed afterwards, so the view stays
        // valid for the diff.
        val removedLines = lines.subList(startLine - 1, endLine)
        val addedLines = splitLines(newContent)
        val newLines = lines.subList(0, startLine - 1) + addedLines + lines.subList(endLine, lines.size)
        // Abschließenden Zeilenumbruch der Originaldatei beibehalten.
        val endsWithNewline = content.endsWith("\n")
        // The trailing newline always follows the original file, never newContent: a trailing '\n'
        // in newContent is already dropped by splitLines and changes nothing at the file end.
        val newFileContent = newLines.joinToString("\n") + if (endsWithNewline) "\n" else ""
        Files.writeString(path, newFileContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        log.info("Datei editiert: {} (Zeilen {}-{} ersetzt durch {} Zeile(n))", path, startLine, endLine, addedLines.size)

        // With 3 added lines from startLine 3, newEnd is 5; these are the numbers to use for a
        // follow-up range edit.
        val newEnd = startLine + addedLines.size - 1
        val diffText = buildDiffText(path, startLine, endLine, addedLines, removedLines, addedLines.size, newEnd)
        return Result(diffText)
    }

    /**
     * Baut den Antworttext: Kopfzeile, danach die entfernten Zeilen mit '-'
     * und die neuen Zeilen mit '+' (je höchstens MAX_DIFF_LINES).
     */
    private fun buildDiffText(path: Path, startLine: Int, endLine: Int, addedLines: List<String>, removedLines: List<String>, addedCount: Int, newEnd: Int): String {
        // The header depends on addedCount. Zero added lines reports the old range as removed;
        // otherwise both the old range and the new range startLine–newEnd are given.
        return buildString {
            if (removedLines.isEmpty() && addedCount > 0) {
                appendLine("Datei editiert: $path (Zeilen $startLine–$endLine durch $addedCount Zeile(n) ersetzt, neu bei $startLine–$newEnd)")
            } else if (addedCount == 0) {
                appendLine("Datei editiert: $path (Zeilen $startLine–$endLine entfernt)")
            } else {
                appendLine("Datei editiert: $path (Zeilen $startLine–$endLine durch $addedCount Zeile(n) ersetzt, neu bei $startLine–$newEnd)")
            }
            // A blank line separates the header from the '-' and '+' lines. All removed lines come
            // before all added ones rather than being interleaved.
            appendLine()
            // Each side is cut at 200 lines plus a count of the rest: 250 removed lines print 200
            // '-' lines and a note of 50 more.
            removedLines.take(MAX_DIFF_LINES).forEach { appendLine("- $it") }
            if (removedLines.size > MAX_DIFF_LINES) {
                appendLine("- … (${removedLines.size - MAX_DIFF_LINES} weitere entfernte Zeilen)")
            }
            addedLines.take(MAX_DIFF_LINES).forEach { appendLine("+ $it") }
            if (addedLines.size > MAX_DIFF_LINES) {
                appendLine("+ … (${addedLines.size - MAX_DIFF_LINES} weitere neue Zeilen)")
            }
        }
    }

    // An empty result, as for a file, a missing path or a negative maxDepth, becomes '(leer)'.
    private fun tree(path: Path, maxDepth: Int): Result {
        val sb = StringBuilder()
        walk(path, 0, maxDepth, sb)
        return Result(sb.toString().ifBlank { "(leer)" })
    }

    // Recursive depth-first walk. The start folder has depth 0 and is not printed; its children
    // have depth 1 and no indent, and each deeper level adds two spaces. Unlike find_files and
    // grep, nothing is skipped and there is no entry cap beyond maxDepth.
    private fun walk(path: Path, depth: Int, maxDepth: Int, sb: StringBuilder) {
        // With maxDepth 3, entries up to three levels below the start are printed. A folder at
        // level 3 is still listed, but its children return here at once.
        if (depth > maxDepth) return
        if (!Files.exists(path)) return
        if (depth > 0) {
            val attrs = Files.readAttributes(path, java.nio.file.attribute.BasicFileAttributes::class.java)
            val indent = "  ".repeat(depth - 1)
            if (attrs.isDirectory) sb.append("$indent${path.fileName}/\n")
            else sb.append("$indent${path.fileName}  (${attrs.size()} bytes)\n")
        }
        // Files.isDirectory follows symbolic links, so a linked folder is descended into as well;
        // maxDepth still bounds the walk.
        if (Files.isDirectory(path)) {
            Files.list(path).use { stream ->
                stream.sorted().forEach { child -> walk(child, depth + 1, maxDepth, sb) }
            }
        }
    }

    /**
     * Findet Dateien und Ordner unter [root], deren relativer Pfad (Trennzeichen
     * immer '/') zur angegebenen Regular Expression passt. Begrenzt wird die Suche
     * über maxDepth (Tiefe unter dem Startordner) und maxResults (Trefferanzahl).
     * Ordner aus SKIP_DIR_NAMES werden nicht betreten. Treffer sind absolute
     * Pfade; Ordner tragen ein Anhängsel '/'.
     */
    private fun findFiles(root: Path, args: kotlinx.serialization.json.JsonObject): Result {
        // The start must be a directory; giving a file returns an error rather than matching that
        // file.
        if (!Files.isDirectory(root)) return Result("Kein Verzeichnis: $root", true)
        val pattern = args["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return Result("Fehlendes Argument 'pattern'", true)
        // An invalid pattern gets its own error result here, carrying the regex parser's message,
        // instead of falling through to call()'s generic handler.
        val regex = try {
            Regex(pattern)
        } catch (e: Exception) {
            log.warn("Ungültige Regex für local_find_files: '{}' -> {}", pattern, e.message)
            return Result("Ungültige Regular Expression '$pattern': ${e.message}", true)
        }
        // An absent maxDepth means unlimited depth, and maxResults defaults to 500. A maxResults
        // of 0 or less still admits the first hit, because the limit is tested only after a hit is
        // added.
        val maxDepth = intArg(args, "maxDepth")
        val maxResults = intArg(args, "maxResults") ?: 500

        // truncated is shared by two limits, the hit limit and the 50,000-entry visit cap, and
        // either one stops all further visits.
        val hits = mutableListOf<String>()
        var truncated = false
        var skippedDirs = 0
        var ioErrors = 0
        // Sicherheitsnetz: Halt nach 50000 besuchten Einträgen.
        var visited = 0

        // Pfad relativ zum Startordner mit '/' als Trennzeichen.
        fun rel(p: Path): String = root.relativize(p).toString().replace('\\', '/')

        // A local recursive function that closes over the counters above, so every level updates
        // one shared set of totals.
        fun visit(dir: Path, depth: Int) {
            if (truncated) return
            // Children of the root have depth 1, so maxDepth 1 returns only direct children of the
            // start folder and maxDepth 0 returns nothing.
            if (maxDepth != null && depth > maxDepth) return
            // Each folder's listing is collected and sorted, so the output order is stable. An
            // unreadable folder only increments ioErrors; if that folder is the start folder, no
            // hits result.
            val children = try {
                Files.list(dir).use { it.sorted().toList() }
            } catch (e: Exception) {
                // Fehlende Berechtigungen o. Ä. in einem Unterordner überspringen
                ioErrors++
                return
            }
            for (child in children) {
                if (truncated) break
                // Every listed entry counts toward the cap, skipped folders and non-matching files
                // included, so a very wide tree can stop before maxResults is reached.
                if (++visited > 50_000) {
                    truncated = true
                    break
                }
                val isDir = Files.isDirectory(child)
                // Skipped folders are neither matched nor entered, so a pattern like '^build/'
                // finds nothing under a folder named build.
                if (isDir && child.fileName.toString() in SKIP_DIR_NAMES) {
                    skippedDirs++
                    continue
                }
                // containsMatchIn is unanchored: '\.kt' matches anywhere in the relative path, so
                // 'src/a.kts' matches too unless the pattern ends with '$'. The separator is '/'
                // on every platform because rel replaces backslashes.
                if (regex.containsMatchIn(rel(child))) {
                    val abs = child.toAbsolutePath().normalize()
                    hits.add(if (isDir) "$abs/" else abs.toString())
                    if (hits.size >= maxResults) {
                        truncated = true
                        break
                    }
                }
                // A matching folder is also descended into, so both the folder and entries inside
                // it can appear.
                if (isDir) visit(child, depth + 1)
            }
        }

        // Starting at depth 1 makes maxDepth count levels of entries below the root.
        visit(root, 1)

        val sb = StringBuilder()
        if (hits.isEmpty()) {
            sb.append("Keine Treffer für Muster '$pattern' unter ${root.toAbsolutePath().normalize()}.")
        } else {
            sb.append("${hits.size} Treffer für Muster '$pattern' unter ${root.toAbsolutePath().normalize()}:\n")
            sb.append(hits.joinToString("\n"))
        }
        // ioErrors is passed by name because skippedFiles, the parameter before it, does not apply
        // to find_files.
        appendSearchNotes(sb, truncated, skippedDirs, maxResults, ioErrors = ioErrors)
        return Result(sb.toString())
    }

    /**
     * Durchsucht den Inhalt von Textdateien unter [root] zeilenweise nach der
     * angegebenen Regular Expression. Treffer werden als 'absoluterPfad:Zeile: Text'
     * zurückgegeben und lassen sich direkt mit local_read_file öffnen. Optional
     * schränkt 'fileNamePattern' die zu durchsuchenden Dateien über den relativen
     * Pfad ein. Begrenzt wird über maxDepth (Tiefe) und maxResults (Trefferzeilen).
     * Binäre oder sehr große Dateien und bekannte technische Ordner werden übersprungen.
     */
    private fun grepFiles(root: Path, args: kotlinx.serialization.json.JsonObject): Result {
        // The start checks are the same as in find_files. caseSensitive, read below, affects only
        // the content regex; fileNamePattern is always matched case-sensitively.
        if (!Files.isDirectory(root)) return Result("Kein Verzeichnis: $root", true)
        val pattern = args["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return Result("Fehlendes Argument 'pattern'", true)
        // boolArg accepts only an exact 'true' or 'false', so any other value keeps the default
        // true.
        val caseSensitive = boolArg(args, "caseSensitive", true)
        val regexOptions = if (caseSensitive) emptySet<RegexOption>() else setOf(RegexOption.IGNORE_CASE)
        val regex = try {
            Regex(pattern, regexOptions)
        } catch (e: Exception) {
            log.warn("Ungültige Regex für local_grep: '{}' -> {}", pattern, e.message)
            return Result("Ungültige Regular Expression '$pattern': ${e.message}", true)
        }
        val fileNamePattern = args["fileNamePattern"]?.jsonPrimitive?.contentOrNull
        val fileNameRegex = if (fileNamePattern != null) {
            try {
                Regex(fileNamePattern)
            } catch (e: Exception) {
                log.warn("Ungültige fileNamePattern für local_grep: '{}' -> {}", fileNamePattern, e.message)
                return Result("Ungültige Regular Expression '$fileNamePattern': ${e.message}", true)
            }
        } else null
        // maxResults counts matching lines. Separately, NUMBERED_MATCH_LIMIT caps all output lines
        // at 400, so even with maxResults 1000 at most 400 lines are returned, context lines
        // included.
        val maxDepth = intArg(args, "maxDepth")
        val maxResults = intArg(args, "maxResults") ?: 200
        // Kontextzeilen (grep -A/-B): 'before' Zeilen davor, 'after' Zeilen
        // danach, jeweils auf 0..10 geklemmt.
        val before = (intArg(args, "before") ?: 0).coerceIn(0, 10)
        val after = (intArg(args, "after") ?: 0).coerceIn(0, 10)

        // Ausgabezeilen: Treffer im Format 'Pfad:Zeile: Text', Kontextzeilen
        // mit '-' statt ':' nach der Zeilennummer (wie grep).
        val matches = mutableListOf<String>()
        // matchedFiles is a set, so a file with several matches counts once in the 'Datei(en)'
        // total.
        val matchedFiles = mutableSetOf<String>()
        // GrepHits is passed to grepFile as a shared object so its counter carries across files; a
        // plain Int parameter would be copied into each call.
        val hits = GrepHits()
        // Only the stop flag and the visited counter of this SearchBudget are used. grepFile sets
        // stop when a limit is hit, and every visit loop checks the flag to end the walk.
        val budget = SearchBudget()
        var skippedDirs = 0
        var skippedFiles = 0
        var ioErrors = 0

        // Pfad relativ zum Startordner mit '/' als Trennzeichen.
        fun rel(p: Path): String = root.relativize(p).toString().replace('\\', '/')

        // The depth rule is the same as in find_files, with children of the root at depth 1.
        // Unlike find_files, folders themselves are never reported, and only regular files are
        // read.
        fun visit(dir: Path, depth: Int) {
            if (budget.stop) return
            if (maxDepth != null && depth > maxDepth) return
            val children = try {
                Files.list(dir).use { it.sorted().toList() }
            } catch (e: Exception) {
                ioErrors++
                return
            }
            for (child in children) {
                if (budget.stop) break
                // Visited entries include folders and files; at 50,000 the walk stops even if
                // fewer than maxResults lines were found.
                if (++budget.visited > 50_000) { budget.stop = true; break }
                if (Files.isDirectory(child)) {
                    if (child.fileName.toString() in SKIP_DIR_NAMES) { skippedDirs++; continue }
                    visit(child, depth + 1)
                } else if (Files.isRegularFile(child)) {
                    // The file filter is unanchored against the relative path; '\.kt$', for
                    // example, keeps 'src/a.kt' and drops 'src/a.kts'.
                    if (fileNameRegex != null && !fileNameRegex.containsMatchIn(rel(child))) continue
                    // The trailing lambda counts files that grepFile skips for size or binary
                    // content; files that fail to read are not counted there.
                    grepFile(child, regex, maxResults, before, after, matches, hits, matchedFiles, budget) {
                        skippedFiles++
                    }
                }
            }
        }

        visit(root, 1)

        val sb = StringBuilder()
        // hits.count, not matches.size, is the match count, because with context lines matches
        // also holds lines that did not match.
        if (hits.count == 0) {
            sb.append("Keine Treffer für Muster '$pattern' unter ${root.toAbsolutePath().normalize()}.")
        } else {
            sb.append("${hits.count} Treffer in ${matchedFiles.size} Datei(en) für Muster '$pattern' unter ${root.toAbsolutePath().normalize()}:\n")
            sb.append(matches.joinToString("\n"))
        }
        // budget.stop serves as the truncated flag and is set by any of three limits: maxResults,
        // 400 output lines or 50,000 visited entries.
        appendSearchNotes(sb, budget.stop, skippedDirs, maxResults, skippedFiles, ioErrors)
        return Result(sb.toString())
    }

    /**
     * Sucht alle Zeilen einer einzelnen Datei, die auf [regex] passen, und hängt
     * sie an [matches] an (Kontextzeilen nach grep-Manier). Treffer werden in
     * [hits] gegen [maxResults] gezählt; ist ein Limit erreicht, wird [budget]
     * gestoppt. Übergroße (>5 MB) oder binäre Dateien meldet [onSkipped].
     */
    private fun grepFile(
        file: Path,
        regex: Regex,
        maxResults: Int,
        before: Int,
        after: Int,
        matches: MutableList<String>,
        hits: GrepHits,
        matchedFiles: MutableSet<String>,
        budget: SearchBudget,
        onSkipped: () -> Unit,
    ) {
        // Tabs als Leerzeichen, getrimmt und auf 300 Zeichen gekürzt.
        fun shownLine(raw: String): String =
            raw.replace("\t", "    ").trim()
                .let { if (it.length > 300) it.take(300) + "…" else it }

        // Any failure inside is logged at debug level and the file is passed over; lines already
        // added from it stay in matches.
        try {
            // 5_242_880 is 5 × 1024 × 1024 bytes. The size check runs before the binary check, so
            // large files are never opened.
            if (Files.size(file) > 5_242_880L) { onSkipped(); return } // sehr große Dateien überspringen
            if (isProbablyBinary(file)) { onSkipped(); return }
            val absolute = file.toAbsolutePath().normalize().toString()
            // Without context each line is read and then dropped, so memory holds one line at a
            // time. With context the whole file is loaded, because earlier lines must still be
            // printable.
            if (before == 0 && after == 0) {
                // Ohne Kontext: Datei zeilenweise streamen statt vollständig zu laden.
                Files.newBufferedReader(file, Charsets.UTF_8).use { reader ->
                    var lineNo = 0
                    // lineNo is 1-based, counting lines as BufferedReader splits them, at '\n',
                    // '\r' or '\r\n'.
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        lineNo++
                        if (budget.stop) break
                        val text = line!!
                        if (regex.containsMatchIn(text)) {
                            // The limit is checked before counting. With maxResults 200, the 201st
                            // match sets stop and only 200 are kept; if exactly 200 exist, stop is
                            // never set and no truncation note appears.
                            if (hits.count >= maxResults || matches.size >= NUMBERED_MATCH_LIMIT) {
                                budget.stop = true
                                break
                            }
                            hits.count++
                            matches.add("$absolute:$lineNo: ${shownLine(text)}")
                            matchedFiles.add(absolute)
                        }
                    }
                }
                // Returning here keeps the context branch below from reading the file a second
                // time.
                return
            }
            // readAllLines decodes strictly as UTF-8. A malformed byte throws, and the catch below
            // passes the file over without counting it as skipped.
            val lines = Files.readAllLines(file, Charsets.UTF_8)
            // lastPrinted is the highest line number already output for this file, so overlapping
            // context windows print each line only once.
            var lastPrinted = 0
            for (idx in lines.indices) {
                if (budget.stop) return
                if (regex.containsMatchIn(lines[idx])) {
                    if (hits.count >= maxResults || matches.size >= NUMBERED_MATCH_LIMIT) {
                        budget.stop = true; return
                    }
                    hits.count++
                    val lineNo = idx + 1
                    val from = (lineNo - before).coerceAtLeast(1)
                    val to = (lineNo + after).coerceAtMost(lines.size)
                    for (i in from..to) {
                        if (i <= lastPrinted) continue // von einem vorigen Kontext bereits ausgegeben
                        // The output cap is checked again for each line, so a context window can
                        // be cut off part way through.
                        if (matches.size >= NUMBERED_MATCH_LIMIT) { budget.stop = true; break }
                        val sep = if (i == lineNo) ":" else "-"
                        matches.add("$absolute:$i$sep ${shownLine(lines[i - 1])}")
                    }
                    lastPrinted = maxOf(lastPrinted, to)
                    matchedFiles.add(absolute)
                }
            }
        } catch (e: Exception) {
            // Datei nicht lesbar / kein Text — still überspringen.
            log.debug("local_grep überspringt Datei {}: {}", file, e.message)
        }
    }

    // Looks only at the bytes returned by a single read of up to 4096 bytes. One NUL byte among
    // them marks the file as binary, and a NUL after that point goes unnoticed.
    private fun isProbablyBinary(file: Path): Boolean {
        Files.newInputStream(file).use { input ->
            val buf = ByteArray(4096)
            // read returns -1 for an empty file; coerceAtLeast(0) then makes the loop empty, and
            // the file counts as text.
            val n = input.read(buf)
            for (i in 0 until n.coerceAtLeast(0)) {
                if (buf[i] == 0.toByte()) return true // NUL-Byte => binär
            }
            return false
        }
    }

    // Reads the primitive's text, so both 5 and "5" give 5, while 5.5, "abc" or a JSON null give
    // null and the caller's default applies.
    private fun intArg(args: kotlinx.serialization.json.JsonObject, key: String): Int? =
        args[key]?.jsonPrimitive?.content?.toIntOrNull()

    // toBooleanStrictOrNull matches only a lowercase 'true' or 'false' exactly, so 'True' or 1
    // fall back to the default.
    private fun boolArg(args: kotlinx.serialization.json.JsonObject, key: String, default: Boolean): Boolean =
        args[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: default

    // Notes are appended in a fixed order after the results, each on its own line and only when
    // its count or flag is set.
    private fun appendSearchNotes(sb: StringBuilder, truncated: Boolean, skippedDirs: Int, maxResults: Int, skippedFiles: Int = 0, ioErrors: Int = 0) {
        if (skippedFiles > 0) sb.append("\n($skippedFiles übersprungene Dateien: binär oder >5 MB)")
        if (skippedDirs > 0) sb.append("\n($skippedDirs technische/versteckte Ordner übersprungen)")
        if (truncated) sb.append("\n(Treffer limitiert auf $maxResults – verfeinere das Muster oder erhöhe maxResults)")
        if (ioErrors > 0) sb.append("\n($ioErrors Ordner nicht lesbar, übersprungen)")
    }

    // Carries out the deletion that call() only announces with its approval marker. The path is
    // resolved by the same rules as in call(), so passing the same chat folders and sandbox flag
    // as the original call resolves to the same file.
    fun deleteFile(pathStr: String, chatFolders: List<String> = emptyList(), sandboxed: Boolean = true): Result {
        val path = try {
            if (sandboxed) resolveAllowed(pathStr, chatFolders) else resolveUnrestricted(pathStr)
        } catch (e: java.nio.file.InvalidPathException) {
            log.warn("Ungültiger Pfad beim Löschen '{}': {}", pathStr, e.message)
            return Result(invalidPathMessage(pathStr), true)
        } ?: return Result("Zugriff verweigert: '$pathStr' liegt nicht in einem freigegebenen Ordner.", true)

        return try {
            // Checks run in order: a missing path and then a folder are refused with isError set,
            // and only an existing non-folder reaches Files.delete. Any exception from the delete,
            // such as missing permission, becomes a 'Fehler beim Löschen' result.
            when {
                !Files.exists(path) -> Result("Datei existiert nicht: $path", true)
                Files.isDirectory(path) -> Result("Verzeichnis können nicht gelöscht werden (nur Dateien): $path", true)
                else -> {
                    Files.delete(path)
                    log.info("Datei gelöscht: {}", path)
                    Result("Datei gelöscht: $path")
                }
            }
        } catch (e: Exception) {
            Result("Fehler beim Löschen: ${e.message}", true)
        }
    }
}
