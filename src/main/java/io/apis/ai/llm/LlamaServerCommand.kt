package io.apis.ai.llm

/**
 * A server call as argument list and as a shell preview line.
 */
data class LlamaServerCommand(val args: List<String>, val preview: String)
