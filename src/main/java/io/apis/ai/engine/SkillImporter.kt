package io.apis.ai.engine

import io.apis.ai.model.Skill
import io.apis.ai.model.SkillMarkdown
import io.apis.ai.model.SkillMeta
import io.apis.ai.model.SkillTriggers
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(SkillImporter::class.java)

/**
 * Holt Skills aus externen Quellen — entweder direkt (GitHub-SKILL.md-Datei) oder
 * über [mcp.directory](https://mcp.directory/skills/<slug>), dessen Detailseite
 * auf die GitHub-Quelle des jeweiligen Skills verweist.
 *
 * Schlägt irgendetwas fehl, wird eine Exception geworfen. Die heruntergeladene
 * Datei wird immer mit [SkillMarkdown.parse] gelesen.
 */
object SkillImporter {
    private val json = Json { ignoreUnknownKeys = true }

    /** Overrides der drei Basen per `-Dapis-ai.github.api.url=<url>`, `-Dapis-ai.github.raw.url=<url>` und
     *  `-Dapis-ai.mcp.directory.url=<url>` (z. B. stubs/skill_repo_server.py); ein leerer Override gilt als nicht gesetzt. */
    const val GITHUB_API_URL_PROPERTY = "apis-ai.github.api.url"
    const val GITHUB_RAW_URL_PROPERTY = "apis-ai.github.raw.url"
    const val MCP_DIRECTORY_URL_PROPERTY = "apis-ai.mcp.directory.url"

    internal val githubApiBase get() = base(GITHUB_API_URL_PROPERTY, "https://api.github.com")
    internal val githubRawBase get() = base(GITHUB_RAW_URL_PROPERTY, "https://raw.githubusercontent.com")
    internal val mcpDirectoryBase get() = base(MCP_DIRECTORY_URL_PROPERTY, "https://mcp.directory")

    private fun base(property: String, default: String) =
        System.getProperty(property)?.takeIf { it.isNotBlank() } ?: default

    // One client is shared by all calls and built on first use. Each request has 20 s in total,
    // and 10 s of that for connecting.
    private val http: HttpClient by lazy {
        HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = 20_000
                connectTimeoutMillis = 10_000
            }
        }
    }

    /**
     * Löst `input` in eine direkt ladbare Roh-URL auf:
     *  - `https://mcp.directory/skills/<slug>` → HTTP-Fetch der Seite, GitHub-Quelle herauslesen
     *  - Raw-/GitHub-URLs bleiben erhalten bzw. werden umgeschrieben
     *  - `owner/repo` (ohne Protokoll) → `…/HEAD/<pfad>/SKILL.md`
     */
    suspend fun resolveSource(input: String): String {
        val trimmed = input.trim()
        // The slug stops at '/', '?' or '#', and the page URL is rebuilt on mcpDirectoryBase, so
        // anything after the slug is dropped.
        val mcpSlug = Regex("""^https?://(?:www\.)?mcp\.directory/skills/([^/?#]+)""")
            .find(trimmed)?.groupValues?.get(1)
        if (mcpSlug != null) {
            val pageUrl = "$mcpDirectoryBase/skills/$mcpSlug"
            log.info("Löse mcp.directory-Skill '{}' auf ({})", mcpSlug, pageUrl)
            val response = http.get(pageUrl)
            val html = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw IllegalStateException(
                    "mcp.directory-Seite nicht erreichbar (HTTP ${response.status.value}).",
                )
            }
            val github = extractGithubSource(html, mcpSlug)
                ?: throw IllegalStateException(
                    "Auf der mcp.directory-Seite wurde keine GitHub-Quelle gefunden.",
                )
            return normalizeSource(github)
        }
        return normalizeSource(trimmed)
    }

    /** Normalisiert eine Quelle zur direkt ladbaren URL (inkl. owner/repo-Kurzform). */
    fun normalizeSource(input: String): String {
        val trimmed = input.trim()
        // GitHub page URLs must be rewritten before the generic http check below, which passes
        // every other URL through unchanged.
        githubToRaw(trimmed)?.let { return it }
        // URLs on GitHub's default raw address (e.g. SkillLibrary's entries) follow githubRawBase.
        Regex("""^https?://raw\.githubusercontent\.com/(.+)$""").find(trimmed)?.let { return "$githubRawBase/${it.groupValues[1]}" }
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        // Kurzform owner/repo/[pfad] → Standard-Branch, SKILL.md im angegebenen Ordner.
        val segments = trimmed.split("/").filter { it.isNotBlank() }
        if (segments.size < 2) {
            throw IllegalArgumentException(
                "Ungültige Quelle: '$input' (erwartet Raw-URL, GitHub-URL, owner/repo oder mcp.directory-Link)",
            )
        }
        val owner = segments[0]
        val repo = segments[1]
        // Examples: "o/r" → "HEAD/SKILL.md"; "o/r/skills/pdf" → "HEAD/skills/pdf/SKILL.md";
        // "o/r/docs/x.md" stays "HEAD/docs/x.md".
        val path = if (segments.size >= 3) segments.drop(2).joinToString("/") else "SKILL.md"
        val file = if (path.endsWith(".md")) path else "$path/SKILL.md"
        return "$githubRawBase/$owner/$repo/HEAD/$file"
    }

    /** `github.com/<owner>/<repo>` bzw. `…/tree/<branch>/<pfad>` → Raw-URL. */
    private fun githubToRaw(url: String): String? {
        // tree/blob-URL mit Pfad → konkrete SKILL.md ansteuern
        Regex("""^https?://github\.com/([^/]+)/([^/]+)/(?:tree|blob)/([^/]+)/(.+?)/?$""")
            .find(url)?.let { m ->
                val (owner, repo, branch, rest) = m.destructured
                val path = rest.trimEnd('/')
                val file = if (path.endsWith(".md")) path else "$path/SKILL.md"
                return "$githubRawBase/$owner/$repo/$branch/$file"
            }
        // reine Repo-URL → Standard-Branch, SKILL.md im Root
        Regex("""^https?://github\.com/([^/]+)/([^/]+?)(?:\.git)?/?$""")
            .find(url)?.let { m ->
                val (owner, repo) = m.destructured
                return "$githubRawBase/$owner/$repo/HEAD/SKILL.md"
            }
        return null
    }

    /** Sucht auf mcp.directory-HTML nach einer GitHub-Quell-URL zum Skill. */
    private fun extractGithubSource(html: String, slug: String): String? {
        val treeUrls = Regex("""https://github\.com/[^/"'\s<>]+/[^/"'\s<>]+/tree/[^/"'\s<>]+/[^"'\s<>]+""")
            .findAll(html).map { it.value }.toList()
        // Bevorzugt einen tree-Link, dessen Pfad den Slug enthält; sonst den ersten.
        treeUrls.firstOrNull { it.contains(slug, ignoreCase = true) }?.let { return it }
        treeUrls.firstOrNull()?.let { return it }
        // Rückfall: schlichter GitHub-Repo-Link
        return Regex("""https://github\.com/[^/"'\s<>]+/[^/"'\s<>]+(?:\.git)?""")
            .findAll(html).map { it.value }.firstOrNull()
    }

    /**
     * Importiert einen Skill von [input] (siehe [resolveSource]).
     * Wirft bei jedem Fehler — nur erfolgreich geparste Skills werden zurückgegeben.
     */
    suspend fun importFromSource(input: String): Skill {
        val url = resolveSource(input)
        log.info("Importiere Skill von {}", url)
        val response = http.get(url)
        // The body is read before the status check so that its first 200 characters can go into
        // the error message.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw IllegalStateException(
                "Skill-Download fehlgeschlagen (HTTP ${response.status.value}): ${text.take(200)}",
            )
        }
        val parsed = SkillMarkdown.parse(text)
        // The last URL segment before its first dot, so ".../skills/pdf/SKILL.md" gives "SKILL".
        // This is only used when the file itself yields no name.
        val fallbackName = url.substringAfterLast('/').substringBefore('.').ifBlank { "skill" }
        val name = parsed.name.ifBlank { fallbackName }
        // Skill.id and meta.id share this slug, so both change together with the name.
        val id = slug(name)
        return Skill(
            id = id,
            name = name,
            description = parsed.description,
            body = parsed.body,
            meta = SkillMeta(
                id = id,
                enabled = true,
                triggers = SkillTriggers(keywords = deriveKeywords(name)),
                origin = input.trim(),
            ),
        )
    }

    // These are lowercase only, since keywords are lowercased before this filter.
    private val KEYWORD_STOPWORDS = setOf(
        "the", "and", "for", "with", "skill", "skills", "mcp", "ai", "app", "apps", "tool", "tools", "pro",
    )

    /**
     * Listet alle `SKILL.md`-Dateien eines GitHub-Repos (`owner/repo` oder volle
     * GitHub-URL) über die Git-Tree-API von `HEAD`. Skills liegen üblicherweise je
     * Ordner als `<ordner>/SKILL.md`.
     */
    suspend fun listRepoSkills(repo: String): List<RepoSkill> {
        val clean = repo.trim()
            .removePrefix("https://github.com/")
            .removePrefix("http://github.com/")
            .removeSuffix(".git")
            .trim('/')
        // At least owner and repo are required; deeper paths are passed into the API URL as they
        // stand.
        if (clean.split("/").size < 2) {
            throw IllegalArgumentException("Ungültiges Repo: '$repo' (erwartet owner/repo)")
        }
        // recursive=1 returns the whole HEAD tree in a single request.
        val url = "$githubApiBase/repos/$clean/git/trees/HEAD?recursive=1"
        log.info("Liste Skills aus Repo {} ({})", clean, url)
        val response = http.get(url) {
            headers {
                append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                // GitHub's REST API rejects requests without a User-Agent header.
                append(HttpHeaders.UserAgent, "ApisAI")
            }
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw IllegalStateException(
                "Repo konnte nicht gelesen werden (HTTP ${response.status.value}): ${body.take(200)}",
            )
        }
        // A response without a "tree" array yields an empty list, not an error.
        val tree = (json.parseToJsonElement(body).jsonObject["tree"] as? JsonArray) ?: return emptyList()
        return tree.mapNotNull { entry ->
            val obj = entry as? JsonObject ?: return@mapNotNull null
            val path = obj["path"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // The suffix test also accepts names such as "MYSKILL.md". The folder for
            // "skills/pdf/SKILL.md" is "pdf", but a root "SKILL.md" keeps the whole file name,
            // because the "/SKILL.md" suffix is absent.
            if (!path.endsWith("SKILL.md")) return@mapNotNull null
            // Ordnername = Verzeichnis der SKILL.md.
            val folder = path.removeSuffix("/SKILL.md").substringAfterLast('/')
            RepoSkill(name = folder, rawUrl = "$githubRawBase/$clean/HEAD/$path")
        }.sortedBy { it.name.lowercase() }
    }

    /**
     * Leitet aus dem Skill-Namen Trigger-Schlagworte ab (Wörter ≥ 3 Zeichen,
     * ohne Stoppwörter).
     */
    fun deriveKeywords(name: String): List<String> = name
        .lowercase()
        .split(Regex("[^a-z0-9äöüß]+"))
        .filter { it.length >= 3 && it !in KEYWORD_STOPWORDS }
        .distinct()

    fun slug(name: String): String {
        // isLetterOrDigit keeps non-ASCII letters; "PDF Tools!" becomes "pdf-tools".
        val s = name.lowercase()
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim('-')
        // The fallback uses the current time, so a blank slug differs on every call and is not
        // stable.
        return s.ifBlank { "skill-${System.currentTimeMillis()}" }
    }
}
