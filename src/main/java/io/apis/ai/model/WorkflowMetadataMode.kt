/*
 * Serializable enum with two constants, ATTACH and STORE, encoded by name.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowMetadataMode {
    ATTACH,
    STORE
}
