/*
 * Serializable states a script run can be in, used by ScriptRunState.status.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScriptRunStatus {
    RUNNING,
    DONE,
    ERROR
}
