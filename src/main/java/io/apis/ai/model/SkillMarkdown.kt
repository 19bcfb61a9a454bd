package io.apis.ai.model

/**
 * Parser/Serialisierer für das „Agent Skills"-Dateiformat (SKILL.md):
 *
 * ```
 * ---
 * name: my-skill
 * description: Was der Skill tut und wann er genutzt werden soll.
 * ---
 * (Markdown-Body mit den eigentlichen Anweisungen)
 * ```
 */
object SkillMarkdown {
    data class Parsed(val name: String, val description: String, val body: String)

    /** Erzeugt eine SKILL.md aus Name, Beschreibung und Body. */
    fun render(name: String, description: String, body: String): String = buildString {
        appendLine("---")
        appendLine("name: $name")
        /**
         * Kept on one line because parse reads each key from a single line.
         */
        appendLine("description: ${description.replace("\n", " ").trim()}")
        appendLine("---")
        appendLine()
        appendLine(body.trim())
    }

    /** Parst die SKILL.md. Ohne Frontmatter wird der gesamte Text als Body behandelt. */
    fun parse(text: String): Parsed {
        val normalized = text.replace("\r\n", "\n")
        if (!normalized.startsWith("---")) return Parsed("", "", normalized.trim())
        // The search starts past the opening "---", so the closing marker is the first "\n---"
        // after it; end + 4 skips those four characters.
        val end = normalized.indexOf("\n---", startIndex = 3)
        if (end < 0) return Parsed("", "", normalized.trim())
        val frontmatter = normalized.substring(3, end).trim('\n')
        val body = normalized.substring(end + 4).trimStart('\n')
        var name = ""
        var description = ""
        frontmatter.lineSequence().forEach { line ->
            val idx = line.indexOf(':')
            // Skips lines without a colon or with an empty key; the value splits at the first
            // colon only.
            if (idx <= 0) return@forEach
            val key = line.substring(0, idx).trim().lowercase()
            val value = line.substring(idx + 1).trim().trim('"', '\'')
            when (key) {
                "name" -> name = value
                "description" -> description = value
            }
        }
        return Parsed(name, description, body)
    }
}
