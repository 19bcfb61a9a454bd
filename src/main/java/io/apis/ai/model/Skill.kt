package io.apis.ai.model

/** Ein Skill: Metadaten ([SkillMeta]) + Body (aus der `SKILL.md`). */
data class Skill(
    val id: String,
    val name: String,
    val description: String,
    val body: String,
    val meta: SkillMeta,
)
