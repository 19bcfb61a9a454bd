/*
 * Serializable record of one script argument; when decoded, omitted fields become empty strings
 * and required becomes true.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class ScriptArgument(
    val id: String,
    val name: String,
    val label: String = "",
    val description: String = "",
    val required: Boolean = true,
    val defaultValue: String = "",
)
