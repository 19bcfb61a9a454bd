/*
 * Serializable binding of one script argument to the source of its value.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class ScriptArgBinding(
    val source: ScriptArgSource = ScriptArgSource.FIXED,
    val value: String = "",
    @Deprecated("Use source instead")
    val useInput: Boolean? = null,
) {
    /**
     * A useInput of true overrides source as INPUT; false or null leaves source in force.
     */
    val effectiveSource: ScriptArgSource
        get() = if (useInput == true) ScriptArgSource.INPUT else source
}
