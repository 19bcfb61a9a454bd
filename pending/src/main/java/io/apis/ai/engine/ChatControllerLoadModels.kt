package io.apis.ai.engine

import io.apis.ai.llm.LLMProvider

/**
 * Provider failures propagate to the caller.
 */
private suspend fun loadModels(llm: LLMProvider): List<String> = llm.listModels()
