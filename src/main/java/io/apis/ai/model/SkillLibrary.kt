/*
 * Holds a fixed catalog of importable skills, each pointing at the raw SKILL.md file in a public
 * GitHub repository. The list is built once when the object initializes and is exposed read-only
 * through entries. Nothing here downloads or parses the files; it only supplies the keys, display
 * texts, owner/repo source and URL. Each rawUrl is one of two base constants, followed by the
 * entry key and /SKILL.md.
 */
package io.apis.ai.model

/**
 * Vorgefertigte Skills aus öffentlichen Repos (anthropics/skills bzw. vercel-labs/agent-skills).
 *
 * Dort liegt jeder Skill als Ordner mit einer `SKILL.md` (YAML-Frontmatter + Markdown-Body).
 */
object SkillLibrary {
    /**
     * Base paths point at the main branch, so the fetched content follows whatever that branch
     * currently holds.
     */
    private const val ANTHROPIC = "https://raw.githubusercontent.com/anthropics/skills/main/skills"
    private const val VERCEL = "https://raw.githubusercontent.com/vercel-labs/agent-skills/main/skills"

    /**
     * Each key is unique and equals the folder segment in its rawUrl; for example, key docx yields
     * "$ANTHROPIC/docx/SKILL.md". When adding a row, keep the key, the source and the base
     * constant consistent by hand, because no code here checks that they match.
     */
    val entries: List<SkillLibraryEntry> = listOf(
        entry("mcp-builder", "MCP Builder", "MCP-Server nach Best Practices entwerfen und implementieren.", "anthropics/skills", "$ANTHROPIC/mcp-builder/SKILL.md"),
        entry("webapp-testing", "Web-App Testing", "Webanwendungen mit Playwright automatisiert testen und Fehler finden.", "anthropics/skills", "$ANTHROPIC/webapp-testing/SKILL.md"),
        entry("web-artifacts-builder", "Web-Artifacts Builder", "Interaktive Web-Artefakte (HTML/JS) für Vorschauen erstellen.", "anthropics/skills", "$ANTHROPIC/web-artifacts-builder/SKILL.md"),
        entry("frontend-design", "Frontend Design", "Hochwertige UI-Designs und Komponenten entwerfen.", "anthropics/skills", "$ANTHROPIC/frontend-design/SKILL.md"),
        entry("canvas-design", "Canvas Design", "Visuelle Designs und Grafiken auf Canvas erstellen.", "anthropics/skills", "$ANTHROPIC/canvas-design/SKILL.md"),
        entry("brand-guidelines", "Brand Guidelines", "Marken-/Corporate-Design-Regeln konsistent anwenden.", "anthropics/skills", "$ANTHROPIC/brand-guidelines/SKILL.md"),
        entry("docx", "Word-Dokumente", "Word-Dokumente (.docx) erstellen und bearbeiten.", "anthropics/skills", "$ANTHROPIC/docx/SKILL.md"),
        entry("pdf", "PDF", "PDFs erstellen, lesen und Formulare verarbeiten.", "anthropics/skills", "$ANTHROPIC/pdf/SKILL.md"),
        entry("pptx", "PowerPoint", "Präsentationen (.pptx) erstellen und bearbeiten.", "anthropics/skills", "$ANTHROPIC/pptx/SKILL.md"),
        entry("xlsx", "Excel", "Tabellen (.xlsx) erstellen und auswerten.", "anthropics/skills", "$ANTHROPIC/xlsx/SKILL.md"),
        entry("skill-creator", "Skill Creator", "Neue Skills im Agent-Skills-Format sauber anlegen.", "anthropics/skills", "$ANTHROPIC/skill-creator/SKILL.md"),
        entry("theme-factory", "Theme Factory", "Themes/Farbschemata für Artefakte generieren.", "anthropics/skills", "$ANTHROPIC/theme-factory/SKILL.md"),
        entry("claude-api", "Claude API", "Die Claude-/Anthropic-API korrekt nutzen.", "anthropics/skills", "$ANTHROPIC/claude-api/SKILL.md"),
        entry("composition-patterns", "React Composition Patterns", "Wiederverwendbare React-Kompositionsmuster.", "vercel-labs/agent-skills", "$VERCEL/composition-patterns/SKILL.md"),
        entry("deploy-to-vercel", "Deploy to Vercel", "Projekte nach Vercel deployen.", "vercel-labs/agent-skills", "$VERCEL/deploy-to-vercel/SKILL.md"),
    )

    /**
     * Positional shorthand that keeps the rows above short. Its arguments map one-to-one, in the
     * same order, onto SkillLibraryEntry's constructor.
     */
    private fun entry(key: String, name: String, description: String, source: String, rawUrl: String) =
        SkillLibraryEntry(key, name, description, source, rawUrl)
}
