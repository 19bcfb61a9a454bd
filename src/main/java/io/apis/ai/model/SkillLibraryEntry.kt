package io.apis.ai.model

/** Ein importierbarer Skill der Bibliothek. */
data class SkillLibraryEntry(
    val key: String,
    val name: String,
    val description: String,
    /** owner/repo-Quelle, z. B. "anthropics/skills". */
    val source: String,
    /** raw.githubusercontent-URL der SKILL.md. */
    val rawUrl: String,
)
