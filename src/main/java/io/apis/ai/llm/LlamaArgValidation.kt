package io.apis.ai.llm

/**
 * Only level and normalizedName are required; a plain result carries no message.
 */
data class LlamaArgValidation(
    val level: LlamaArgLevel,
    val normalizedName: String,
    /** Key for the warning/block message, or null when there is none. */
    val messageKey: String? = null,
    val messageArgs: List<Any> = emptyList(),
)
