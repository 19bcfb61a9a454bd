package io.apis.ai.engine

/**
 * Model list cached together with its load time and source.
 */
data class CachedModels(
    val models: List<String>,
    val loadedAt: Long,
    val source: String,
)
