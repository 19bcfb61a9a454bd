package io.apis.ai.model

/** Ein MCP-Server aus der Registry, mit einer Vorlage für die eigene Konfiguration. */
data class McpLibraryEntry(
    val id: String,
    val title: String,
    val description: String,
    val template: McpServerConfig,
)
