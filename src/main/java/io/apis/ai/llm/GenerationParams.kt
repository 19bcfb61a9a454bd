package io.apis.ai.llm

/**
 * Generierungsparameter für LLM-Anfragen.
 *
 * @param temperature Sampling-Temperatur.
 * @param maxTokens Maximale Anzahl an Token, die das Modell generieren darf.
 * @param thinking Aktiviert den Extended-Thinking- / Reasoning-Modus.
 * @param thinkingBudget Explizites Thinking-Token-Budget, oder null.
 */
data class GenerationParams(
    val temperature: Double = 0.7,
    val maxTokens: Int = 4096,
    val thinking: Boolean = false,
    val thinkingBudget: Int? = null
)
