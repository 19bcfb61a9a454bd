/*
 * Lists the kinds of conversation as a serializable enum.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming one changes the stored value.
 */
@Serializable
enum class ConversationType { CHAT, WORKFLOW, LEARNING }
