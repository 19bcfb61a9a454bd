package io.apis.ai.llm

/**
 * The model selection resolved from `llama-server` arguments: a file path or a name,
 * and an optional warning.
 */
data class LlamaModelResolution(
    /** Model file path or null. */
    val path: String?,
    /** Model name or null. */
    val name: String?,
    /** Key for the warning, or null when there is none. */
    val warning: String? = null,
)
