/*
 * Serializable name-value argument entry, where value is optional and enabled defaults to true.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class LlamaServerArg(
    val name: String,
    val value: String = "",
    val enabled: Boolean = true
)
