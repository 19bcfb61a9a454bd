package io.apis.ai.ui

import io.apis.ai.model.FileAttachment
import io.apis.ai.util.expandLeadingTilde
import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import kotlin.io.path.name

object MentionSearch {
    data class Suggestion(
        val attachment: FileAttachment,
        val label: String,
        val subtitle: String? = null,
        val outsideSharedFolders: Boolean = false
    )

    // Scans back from the cursor to the nearest '@' within the current whitespace-free token.
    fun findMention(text: String, cursorPosition: Int): Pair<Int, String>? {
        if (cursorPosition <= 0 || cursorPosition > text.length) return null
        var mentionStart = cursorPosition - 1
        while (mentionStart >= 0 && !text[mentionStart].isWhitespace()) {
            if (text[mentionStart] == '@') {
                val query = text.substring(mentionStart + 1, cursorPosition)
                return if (query.any { it == '@' }) null else mentionStart to query
            }
            mentionStart--
        }
        return null
    }

    fun search(query: String, allowedFolders: List<String>, chatFolders: List<String> = emptyList(), maxResults: Int = 50, homeFolder: String = System.getProperty("user.home")): List<Suggestion> {
        // Leading spaces are dropped, so "@ " behaves like a bare "@".
        val q = query.trimStart()
        val home = expand(homeFolder)
        // Shared scope is the union of the global allowed folders and any folders
        // picked for this chat. Both the bare-mention listing and name search walk
        // this union, and a match under either is not labelled as outside.
        val shared = sharedFolders(allowedFolders, chatFolders)
        return try {
            when {
                // The path check runs first, and a blank query is never path-like, so blank falls
                // through to the listing.
                isPathQuery(q) -> pathSuggestions(q, home, shared, maxResults)
                q.isBlank() -> listingSuggestions(shared, home, maxResults)
                else -> nameSuggestions(q, shared, home, maxResults)
            }
        } catch (_: Exception) {
            // Any failure during lookup yields no suggestions rather than propagating.
            emptyList()
        }
    }

    /**
     * Resolves every path-like token preceded by `@` in [text] into a [FileAttachment].
     * Tokens that are not path-like (names without a separator or path prefix) and paths
     * that don't exist are left untouched.
     */
    fun parseMentionAttachments(text: String, allowedFolders: List<String>, chatFolders: List<String> = emptyList()): List<FileAttachment> {
        if (text.isBlank()) return emptyList()
        // Whitespace-delimited: spaces in file/folder names aren't supported on the @ form.
        val pathTokenPattern = Regex("@([^\\s@]+)")
        // A relative token resolves against the shared and chat folders, then home. They are looked
        // up once, on the first path token.
        val shared by lazy { sharedFolders(allowedFolders, chatFolders) }
        return buildList {
            pathTokenPattern.findAll(text).forEach { match ->
                val raw = match.groupValues[1].trim().trimEnd(',', '.', ';', ':', '!', '?', ')', ']', '}', '"', '\'')
                if (raw.isBlank() || !isPathQuery(raw)) return@forEach
                val path = resolvePath(raw, expand(System.getProperty("user.home")), shared).toAbsolutePath().normalize()
                if (!Files.exists(path)) return@forEach
                add(FileAttachment(path.toString(), path.fileName?.toString() ?: path.toString(), Files.isDirectory(path)))
            }
        }.distinctBy { it.path }
    }

    // A query is a path lookup when it names the filesystem directly (absolute, home, Windows
    // drive/UNC) or contains a separator. Anything else is matched by filename.
    private fun isPathQuery(query: String): Boolean {
        if (query.isEmpty()) return false
        if (query.startsWith("/") || query.startsWith("~") || query.startsWith("\\")) return true
        if (WINDOWS_DRIVE.matches(query)) return true
        return query.contains('/') || query.contains('\\')
    }

    // Bare "@" (or "@ "): browse each shared folder, delegating to the shared path listing.
    private fun listingSuggestions(shared: List<Path>, home: Path, maxResults: Int): List<Suggestion> {
        // With no usable shared folder, the listing falls back to home.
        val roots = if (shared.isNotEmpty()) shared else listOf(home)
        val out = mutableListOf<Suggestion>()
        for (root in roots) {
            // The result budget shrinks across roots, so earlier folders can use it all.
            val remaining = maxResults - out.size
            if (remaining <= 0) break
            out += listEntries(root, "", remaining, shared)
        }
        return out.take(maxResults)
    }

    // "@name": walk for a file/folder whose name contains [query].
    // Shared folders are searched exhaustively (subtree + excluded dirs); home is a capped fallback.
    private fun nameSuggestions(query: String, shared: List<Path>, home: Path, maxResults: Int): List<Suggestion> {
        val lower = query.lowercase(java.util.Locale.ROOT)
        val out = mutableListOf<Suggestion>()
        for (root in shared) {
            val remaining = maxResults - out.size
            if (remaining <= 0) break
            out += collectNameMatches(root, lower, remaining, bounded = false, shared = shared)
        }
        // The home fallback is skipped when home already lies inside a shared folder, because that
        // subtree was walked exhaustively. A shared folder inside home is walked twice, and
        // distinctBy below drops the repeats.
        if (out.size < maxResults && Files.isDirectory(home) && shared.none { home.startsWith(it) }) {
            out += collectNameMatches(home, lower, maxResults - out.size, bounded = true, shared = shared)
        }
        return out.distinctBy { it.attachment.path }.take(maxResults)
    }

    // Walks [root] for paths whose filename contains [query] (case-insensitive), stopping once
    // [limit] matches are found. With bounded=false (shared folders) the subtree is explored
    // exhaustively — no generated-dir exclusion, no depth/visit cap, so even deep paths under
    // build/, target/, .venv/ etc. are found. With bounded=true (the home fallback) control
    // directories are skipped up-front (avoiding recursion into them) and the walk is capped by
    // depth and visit count. Directories with no matching name are still descended into. Files and
    // directories are both candidates; exact matches rank first, then directories, then by path.
    private fun collectNameMatches(root: Path, lower: String, limit: Int, bounded: Boolean, shared: List<Path>): List<Suggestion> {
        val matches = mutableListOf<Path>()
        var visited = 0
        // At the depth cap, walkFileTree reports directories through visitFile, so a directory at
        // depth 4 can still match by name but is not descended into.
        val maxDepth = if (bounded) FALLBACK_MAX_DEPTH else Int.MAX_VALUE
        try {
            Files.walkFileTree(root, java.util.EnumSet.noneOf(FileVisitOption::class.java), maxDepth, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: java.nio.file.attribute.BasicFileAttributes): FileVisitResult {
                    // Directories and files both count toward FALLBACK_MAX_VISITED, so the cap is
                    // 10,000 entries in total.
                    visited++
                    if (bounded && visited > FALLBACK_MAX_VISITED) return FileVisitResult.TERMINATE
                    // The root is never skipped, even when its own name is dotted or listed. Only
                    // its descendants are filtered.
                    if (dir != root && bounded && MentionSearch.isSkippedDirectory(dir)) return FileVisitResult.SKIP_SUBTREE
                    if (dir.name.lowercase(java.util.Locale.ROOT).contains(lower)) matches.add(dir)
                    // Sorting runs only after the walk stops, so ranking covers just the first
                    // [limit] matches in walk order. A deeper exact match found after the limit is
                    // reached never appears.
                    if (matches.size >= limit) return FileVisitResult.TERMINATE
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: java.nio.file.attribute.BasicFileAttributes): FileVisitResult {
                    visited++
                    if (bounded && visited > FALLBACK_MAX_VISITED) return FileVisitResult.TERMINATE
                    if (file.name.lowercase(java.util.Locale.ROOT).contains(lower)) matches.add(file)
                    if (matches.size >= limit) return FileVisitResult.TERMINATE
                    return FileVisitResult.CONTINUE
                }

                // Unreadable entries are passed over so the rest of the walk continues.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE
            })
        } catch (_: IOException) {
            // A broken subtree shouldn't abort the whole search.
        }
        return matches
            .sortedWith(compareBy({ it.name.lowercase(java.util.Locale.ROOT) != lower }, { !Files.isDirectory(it) }, { it }))
            .take(limit)
            .map { toSuggestion(it, root, shared) }
    }

    // Control/generated directories whose subtrees are never worth walking. isSkippedDirectory also
    // skips any dotted name; this set adds the notable non-dotted ones (Python venv,
    // node_modules, build outputs, caches).
    private val SKIPPED_DIRECTORIES = setOf(
        ".git", ".gradle", ".idea", ".cache", ".venv", "node_modules",
        "build", "target", "dist", "__pycache__", "venv"
    )

    fun isSkippedDirectory(dir: Path): Boolean {
        val name = dir.name
        return name.startsWith(".") || name in SKIPPED_DIRECTORIES
    }

    private fun pathSuggestions(query: String, home: Path, shared: List<Path>, maxResults: Int): List<Suggestion> {
        val raw = resolvePath(query, home, shared)
        val autocompleteDir = Files.isDirectory(raw)
        // "src/ma", where src/ma is not a directory, lists src filtered by prefix "ma". "src/"
        // drops the trailing separator in Paths.get and lists all of src.
        val directory = if (autocompleteDir) raw else raw.parent
        val prefix = if (autocompleteDir) "" else raw.fileName?.toString().orEmpty()
        return if (directory != null && Files.isDirectory(directory)) listEntries(directory, prefix, maxResults, shared) else emptyList()
    }

    // Shared by path autocomplete and attachment parsing. A relative path is tried against each
    // shared folder and then home; if it exists under none of them it resolves against home.
    private fun resolvePath(raw: String, home: Path, shared: List<Path>): Path {
        val replaced = expandLeadingTilde(raw, home.toString())
        // "C:" is a drive-relative form; normalize it to the filesystem root "C:\".
        val normalized = if (WINDOWS_DRIVE.matches(replaced) && replaced.endsWith(":")) "$replaced\\" else replaced
        val path = Paths.get(normalized)
        if (path.isAbsolute) return path.normalize()

        // Shared folders are tried in order, then home, and the first existing candidate wins. A
        // nonexistent path resolves under the first shared folder holding its parent, else under
        // home, so its parent can be listed for prefix completion.
        for (base in shared + home) {
            val candidate = base.resolve(path).normalize()
            if (Files.exists(candidate)) return candidate
        }
        for (base in shared) {
            val candidate = base.resolve(path).normalize()
            if (candidate.parent?.let { Files.isDirectory(it) } == true) return candidate
        }
        return home.resolve(path).normalize()
    }

    private fun listEntries(dir: Path, prefix: String, limit: Int, shared: List<Path>): List<Suggestion> {
        if (limit <= 0) return emptyList()
        return try {
            Files.newDirectoryStream(dir).use { stream ->
                stream.asSequence()
                    .filter { prefix.isBlank() || it.name.lowercase(java.util.Locale.ROOT).startsWith(prefix.lowercase(java.util.Locale.ROOT)) }
                    .sortedWith(compareBy({ !Files.isDirectory(it) }, { it.name.lowercase(java.util.Locale.ROOT) }))
                    .take(limit)
                    .map { toSuggestion(it, shared) }
                    .toList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Outside labeling is always vs the shared folders, regardless of whether a search root is supplied.
    private fun toSuggestion(path: Path, shared: List<Path>): Suggestion {
        val directory = Files.isDirectory(path)
        val normalized = path.toAbsolutePath().normalize()
        // With no shared folders, every suggestion is marked outside.
        val outside = shared.none { normalized.startsWith(it) }
        return Suggestion(FileAttachment(path.toString(), path.name, directory), path.name + if (directory) "/" else "", path.parent?.toString(), outside)
    }

    private fun toSuggestion(path: Path, root: Path, shared: List<Path>): Suggestion {
        val directory = Files.isDirectory(path)
        val normalized = path.toAbsolutePath().normalize()
        val outside = shared.none { normalized.startsWith(it) }
        // For root /p, a match /p/a/b.txt gets subtitle "a". A direct child /p/c.txt has a null
        // relative parent, so the subtitle falls back to "/p".
        val relativeParent = root.relativize(normalized).parent
        val subtitle = relativeParent?.toString()?.takeIf { it.isNotBlank() } ?: root.toString()
        return Suggestion(FileAttachment(path.toString(), path.name, directory), path.name + if (directory) "/" else "", subtitle, outside)
    }
    private fun sharedFolders(allowedFolders: List<String>, chatFolders: List<String>): List<Path> =
        (allowedFolders + chatFolders).map { expand(it) }.filter { Files.exists(it) && Files.isDirectory(it) }

    private fun expand(p: String): Path = Paths.get(expandLeadingTilde(p)).toAbsolutePath().normalize()

    // Depth cap for the "@name" fallback walk under home.
    private const val FALLBACK_MAX_DEPTH = 4
    // Hard cap on visited entries so an enormous home directory can't run away.
    private const val FALLBACK_MAX_VISITED = 10_000
    // A Windows drive-rooted absolute path: "C:" alone, "C:\" / "C:/", or any deeper drive-rooted
    // path. Accepting bare "C:" here prevents "C:" from being misread as a drive-relative path.
    private val WINDOWS_DRIVE = Regex("^[A-Za-z]:(?:[\\\\/].*)?$")
}
