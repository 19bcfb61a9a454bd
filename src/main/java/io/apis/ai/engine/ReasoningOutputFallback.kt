/*
 * Builds an ordered list of retry steps for a turn whose output went entirely to reasoning, then
 * hands them out one at a time. For Anthropic or Gemini with thinking on, it first tries a smaller
 * thinking budget and then turns thinking off. Otherwise it offers one PROMPT step that keeps the
 * original settings.
 */
package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.model.ProviderKind

class ReasoningOutputFallback(
    private val providerKind: ProviderKind,
    private val thinkingOn: Boolean,
    private val maxTokens: Int,
    private val temperature: Double,
) {

    enum class StepType { BUDGET, NO_THINKING, PROMPT }

    data class Step(
        val type: StepType,
        val params: GenerationParams,
        val titleKey: String,
        val contentKey: String
    )

    companion object {
        const val PROMPT_HINT = "[SYSTEM INSTRUCTION - not from user] Your previous turn " +
            "consumed its entire output budget on thinking/reasoning and returned no answer " +
            "or tool call. Think very briefly this time and deliver the answer or the " +
            "required tool call immediately, within a few sentences of reasoning at most. " +
            "Do not reproduce a long reasoning chain."
    }

    private val reasoningControllable =
        providerKind == ProviderKind.ANTHROPIC || providerKind == ProviderKind.GEMINI

    /**
     * Built once at construction, and declared after reasoningControllable because property
     * initializers run in declaration order.
     */
    private val steps = buildSteps()
    private var index = 0

    /**
     * Each call returns the current step and advances the index, returning null once every step
     * has been used; nothing resets it.
     */
    fun nextStep(): Step? = steps.getOrNull(index++)

    private fun buildSteps(): List<Step> {
        val steps = mutableListOf<Step>()
        // Example budgets: maxTokens 8000 gives 2400, maxTokens 2000 gives 600 raised to 1024, and
        // maxTokens 1000 gives 1024 capped to 999.
        if (reasoningControllable && thinkingOn) {
            // Thinking budget: 30% of the output limit, at least 1024, but below maxTokens.
            val reduced = (maxTokens * 0.3).toInt()
                .coerceAtLeast(1024).coerceAtMost(maxTokens - 1)
            if (reduced < maxTokens) {
                steps.add(
                    Step(
                        StepType.BUDGET,
                        GenerationParams(temperature, maxTokens, true, reduced),
                        "reasoningFallback.budgetTitle",
                        "reasoningFallback.budgetContent"
                    )
                )
            }
            // Runs after the budget step and turns thinking off while keeping the same output
            // limit.
            steps.add(
                Step(
                    StepType.NO_THINKING,
                    GenerationParams(temperature, maxTokens, false),
                    "reasoningFallback.noThinkingTitle",
                    "reasoningFallback.noThinkingContent"
                )
            )
        } else {
            // The parameters match the original request, so this step differs only in its type and
            // message keys.
            steps.add(
                Step(
                    StepType.PROMPT,
                    GenerationParams(temperature, maxTokens, thinkingOn),
                    "reasoningFallback.promptTitle",
                    "reasoningFallback.promptContent"
                )
            )
        }
        return steps
    }
}
