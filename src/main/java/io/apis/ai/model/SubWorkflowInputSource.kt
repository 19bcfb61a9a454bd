/*
 * Serializable enum of three options for where a sub-workflow input gets its value.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class SubWorkflowInputSource {
    INPUT,
    AI,
    FIXED
}
