package io.apis.ai.tools

import io.apis.ai.model.CustomScript
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ScriptTools")

/**
 * Result of binding a script's declared arguments from the call's positional `args`.
 *
 * @property scriptArgs The argv to pass to the script: declared args bound positionally first
 *   (blank/missing values replaced by their declared default), then any trailing extras appended.
 * @property missingRequired The names of REQUIRED declared args that ended up empty/missing.
 */
data class ScriptRunResolution(
    val scriptArgs: List<String>,
    val missingRequired: List<String>,
)

/**
 * Binds [provided] (the tool-call `args`, 1:1 with the script's declared arguments) to the
 * declared [script] arguments. Each slot is the provided string when non-empty, else the declared
 * default. Required slots that stay blank are reported in [ScriptRunResolution.missingRequired].
 * When no required argument is missing, any provided args beyond the declared count are appended
 * as raw extras. When a declared-args script has no supplied value at all the binding still
 * returns the defaults, so a purely-defaulted script needs no args.
 */
fun resolveRunArguments(
    script: CustomScript,
    provided: List<String>,
): ScriptRunResolution {
    // With no declared arguments, the provided list passes through untouched as the argv and
    // nothing is ever reported missing.
    if (script.arguments.isEmpty()) return ScriptRunResolution(provided, emptyList())
    val bound = ArrayList<String>(script.arguments.size)
    val missing = mutableListOf<String>()
    script.arguments.forEachIndexed { i, arg ->
        val supplied = provided.getOrNull(i)
        // Only an empty or absent value takes the default. A whitespace-only value is kept, but a
        // required slot holding it is still reported missing.
        val value = if (supplied.isNullOrEmpty()) arg.defaultValue else supplied
        if (value.isBlank() && arg.required) {
            // Report the declared name (fall back to the id if the name is blank).
            missing += arg.name.ifBlank { arg.id }
            // The empty placeholder keeps later arguments at their declared positions.
            bound += ""
        } else {
            bound += value
        }
    }
    // Skip appending extras when a required argument is missing.
    val extras = if (missing.isEmpty()) provided.drop(script.arguments.size) else emptyList()
    // Example: declared (a, b = "d") with provided ["x", "", "y"] gives ["x", "d", "y"].
    return ScriptRunResolution(bound + extras, missing)
}
