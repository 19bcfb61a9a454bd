/*
 * Serializable enum of the sources a script argument binding can take its value from.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScriptArgSource {
    FIXED,
    INPUT,
    AI
}
