package io.apis.ai.llm

import kotlinx.serialization.json.JsonObject

/** Ein Werkzeug, das dem Modell angeboten wird: Name, Beschreibung und JSON-Schema der Argumente. */
data class ToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
