package io.apis.ai.mcp

import io.modelcontextprotocol.kotlin.sdk.types.McpException
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("Apis.McpManager")

/** Runners whose argument is a package name — `npx <pkg>`, `uvx <pkg>`, etc. */
private val PACKAGE_RUNNERS = setOf("npx", "npm", "pnpm", "bunx", "bun", "uvx", "uv")

private const val RECONNECT_COOLDOWN_MS = 10_000L

/**
 * Keep only OpenAI-valid function-name chars (a-zA-Z0-9_-), replacing the rest with
 * `_` and trimming leading/trailing underscores.
 */
internal fun sanitizeToolName(name: String): String {
    val safe = buildString {
        // ".get-data!" becomes "_get-data_", then trims to "get-data".
        for (c in name) append(if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_' || c == '-') c else '_')
    }.trim('_')
    // A name with no allowed characters trims to empty, e.g. "!!" becomes "__" then "", so it
    // falls back to "tool".
    return safe.ifEmpty { "tool" }
}

/**
 * Make [base] unique among [existing] by suffixing the first free numeric index
 * (`base2`, `base3`, …).
 */
internal fun uniqueToolName(base: String, existing: Set<String>): String {
    var name = base
    var i = 2
    // With existing {search, search2}, "search" yields "search3".
    while (name in existing) name = "$base${i++}"
    return name
}

/** Convert an MCP JSON value to plain values (maps, lists, strings, numbers, booleans). */
private fun JsonElement.toMapValue(): Any? = when (this) {
    is JsonPrimitive -> when {
        isString -> content
        // Only unquoted true/false reach this branch; a quoted "true" already returned as a string
        // above.
        contentOrNull == "true" -> true
        contentOrNull == "false" -> false
        // Long is tried before Double so whole numbers stay integral; "1.5" fails toLongOrNull and
        // falls through to Double.
        contentOrNull?.toLongOrNull() != null -> contentOrNull!!.toLong()
        contentOrNull?.toDoubleOrNull() != null -> contentOrNull!!.toDouble()
        else -> contentOrNull
    }
    is kotlinx.serialization.json.JsonObject -> mapValues { it.value.toMapValue() }
    is kotlinx.serialization.json.JsonArray -> map { it.toMapValue() }
    is kotlinx.serialization.json.JsonNull -> null
}

/** Rebuild the JSON-Schema object from a tool's schema. */
private fun ToolSchema.toJsonSchema(): JsonObject = buildJsonObject {
    put("type", type ?: "object")
    put("properties", properties ?: kotlinx.serialization.json.JsonObject(emptyMap()))
    // Always emitted, as an empty array when the schema lists none.
    putJsonArray("required") { required?.forEach { add(JsonPrimitive(it)) } }
    defs?.let { put("\$defs", it) }
}

/** True when this is the MCP JSON-RPC handshake timeout (code -32001). */
private fun Throwable.isHandshakeTimeout(): Boolean =
    this is McpException && code == -32001

/** Readable `Class: message` for a listing failure. */
private fun Throwable.describe(): String =
    "${javaClass.simpleName}${message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}"
