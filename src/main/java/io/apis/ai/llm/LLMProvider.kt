package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ProviderConfig

/**
 * A chat provider: turns neutral [ProtocolMessage]s + [ToolDefinition]s into a
 * streamed reply, delivered as [ChatEvent]s through streamChat.
 */
interface LLMProvider {
    val config: ProviderConfig
    /**
     * The reply reaches the caller only through onEvent, which may suspend; the function itself
     * returns nothing.
     */
    suspend fun streamChat(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    )
    suspend fun listModels(): List<String>

    /** Model IDs known to be unable to execute tools. */
    suspend fun modelsWithoutTools(): Set<String> = emptySet()
    /** Model IDs known to accept image input. */
    suspend fun modelsWithVision(): Set<String> = emptySet()

    /** Whether the configured model can receive images. */
    fun supportsVision(): Boolean = modelSupportsVision(config)
    /**
     * False unless an implementation overrides it, unlike supportsVision, which derives its answer
     * from config.
     */
    fun supportsThinking(): Boolean = false

    /** Context window reported at runtime, or null when unknown. */
    suspend fun detectContextWindow(): Int? = null

    /** The configured model ID, or null when it is blank. */
    suspend fun effectiveModelId(): String? = config.model.takeUnless { it.isBlank() }
}
