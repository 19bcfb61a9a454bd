package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Metadaten eines Skills (`meta.json` neben der `SKILL.md`). Genau eines der Flags
 * always/tool/trigger/manual legt die Aktivierung fest (siehe [SkillActivation.of]).
 */
@Serializable
data class SkillMeta(
    val id: String,
    val enabled: Boolean = true,
    val always: Boolean = false,
    val tool: Boolean = true,
    val trigger: Boolean = false,
    val manual: Boolean = false,
    val triggers: SkillTriggers = SkillTriggers(),
    /** Woher der Skill importiert wurde (URL oder owner/repo), sonst null. */
    val origin: String? = null,
    val updatedAt: Long = 0L,
)
