package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Welches API ein Provider spricht. */
@Serializable
enum class ProviderKind { OPENAI_COMPATIBLE, ANTHROPIC, GEMINI }
