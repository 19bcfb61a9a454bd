package io.apis.ai.engine

import io.apis.ai.llm.ToolDefinition
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Holds the schemas for the built-in archive and truncation tools. The history_overview and
 * history_search descriptions name history_read, so renaming a tool means updating that text too.
 */
class ChatEngine {

    // Built-in tools for reading the conversation archive and truncated tool output.
    fun historyToolDefinitions(): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "history_overview",
            description = "Lists the messages of this conversation in order (including messages that were compressed away). " +
                    "Each line shows the numeric index, role, message id and a short preview. Use it to navigate the archive, " +
                    "then history_read to read a specific message.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                // A tool's input schema is a JSON object whose properties are the call's named
                // arguments.
                put("type", "object")
                // With no required list, a call with no arguments at all is a valid overview
                // request.
                putJsonObject("properties") {
                    putJsonObject("offset") {
                        put("type", "integer")
                        put("description", "Index of the first message to list (default 0)")
                    }
                    putJsonObject("limit") {
                        put("type", "integer")
                        put("description", "Maximum number of messages to list (default 100)")
                    }
                }
            }
        ),
        ToolDefinition(
            name = "history_search",
            description = "Searches the full conversation archive (including messages that were compressed away) for a text. " +
                    "Use it to recover exact earlier statements, user requirements, numbers, paths or decisions that are " +
                    "no longer visible in the compressed summary. Returns matching message ids with a short snippet; read " +
                    "the full text with history_read.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") {
                        put("type", "string")
                        put("description", "Text to search for (case-insensitive)")
                    }
                    putJsonObject("limit") {
                        put("type", "integer")
                        put("description", "Maximum number of matches (default 10)")
                    }
                }
                // Only query is required, so limit may be left out.
                putJsonArray("required") {
                    add(kotlinx.serialization.json.JsonPrimitive("query"))
                }
            }
        ),
        ToolDefinition(
            name = "history_read",
            description = "Reads one or more original messages from the conversation archive (including messages that were " +
                    "compressed away). Accepts a message id (from history_search / history_overview) or a numeric index. " +
                    "Optionally includes neighbouring messages. The returned text is size-limited.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("id") {
                        put("type", "string")
                        // Typed as a string so one field can carry either a message id or an
                        // index; an index arrives as its digits in text.
                        put("description", "Message id (e.g. 'msg-123') or numeric index from history_overview")
                    }
                    putJsonObject("before") {
                        put("type", "integer")
                        put("description", "Number of preceding messages to include (default 0)")
                    }
                    putJsonObject("after") {
                        put("type", "integer")
                        put("description", "Number of following messages to include (default 0)")
                    }
                    putJsonObject("maxChars") {
                        put("type", "integer")
                        // The default of 4000 and the cap of 8000 exist only in this text. The
                        // schema sets no minimum or maximum, so any bound has to be applied where
                        // the call is handled.
                        put("description", "Maximum number of characters to return (default 4000, max 8000)")
                    }
                }
                putJsonArray("required") {
                    add(kotlinx.serialization.json.JsonPrimitive("id"))
                }
            }
        ),
        ToolDefinition(
            name = "tool_result_read",
            description = "Reads more of a large tool output that was truncated in the context. When a tool result is too large, " +
                    "only its beginning is shown together with a handle like '[Tool output truncated: N chars total, stored " +
                    "under handle \"...\"]'. Use this tool with that handle to read further sections. The returned text is size-limited.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // The handle is read out of the truncation notice quoted in the description
                    // above. If that notice's wording changes, the description should change with
                    // it.
                    putJsonObject("handle") {
                        put("type", "string")
                        put("description", "Handle from the truncation notice")
                    }
                    putJsonObject("offset") {
                        put("type", "integer")
                        put("description", "Character offset to start from (default 0)")
                    }
                    putJsonObject("limit") {
                        put("type", "integer")
                        // As with maxChars, the cap is only stated here, not enforced by the
                        // schema.
                        put("description", "Maximum number of characters to return (default 4000, max 8000)")
                    }
                }
                putJsonArray("required") {
                    add(kotlinx.serialization.json.JsonPrimitive("handle"))
                }
            }
        )
    )

    companion object
}
