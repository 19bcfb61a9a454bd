package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Eine Regel: Text, der dem System-Prompt beigefügt wird – immer, oder (mit [triggers])
 * nur, wenn Pfade oder Text eines Turns passen.
 */
@Serializable
data class Rule(
    val id: String,
    val name: String,
    val content: String = "",
    val enabled: Boolean = true,
    val triggers: SkillTriggers = SkillTriggers(),
    val updatedAt: Long = 0L,
)
