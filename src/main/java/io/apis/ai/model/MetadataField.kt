/*
 * Holds one serializable key and value pair; absent fields decode as empty.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class MetadataField(
    val key: String = "",
    val value: String = ""
)
