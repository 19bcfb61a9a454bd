package io.apis.ai.engine

import io.apis.ai.model.ScriptArgument

/** A script argument together with its resolved value. */
data class PlannedScriptArg(val argument: ScriptArgument, val value: String?)
