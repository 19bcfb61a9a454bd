package io.apis.ai.llm

import io.apis.ai.model.LlamaServerArg

/** A ready-made llama.cpp server setup: a label key and its preset flags. */
data class LlamaPreset(
    val id: String,
    val labelKey: String,
    val args: List<LlamaServerArg>,
)
