package io.apis.ai.llm

/** How risky a flag is. */
enum class LlamaArgLevel { OK, WARNING, FORBIDDEN }
