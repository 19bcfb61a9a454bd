package io.apis.ai.llm

/** A llama.cpp server flag: how to write it and what it does. */
data class LlamaFlagInfo(
    val name: String,
    val description: String = "",
    val takesValue: Boolean = true,
    val known: Boolean = true,
    /** How to write it: single-dash for one-letter names, double-dash otherwise. */
    val spelling: String = if (name.length == 1) "-$name" else "--$name",
)
