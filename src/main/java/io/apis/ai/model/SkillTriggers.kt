package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Persisted trigger hints for one skill.
 */
@Serializable
data class SkillTriggers(
    val globs: List<String> = emptyList(),
    val keywords: List<String> = emptyList()
)
