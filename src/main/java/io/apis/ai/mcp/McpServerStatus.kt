package io.apis.ai.mcp

import io.apis.ai.model.McpServerConfig

/** Live status of an MCP server, as shown in the settings dialog. */
data class McpServerStatus(
    val config: McpServerConfig,
    val status: McpConnectionStatus,
    val errorMessage: String? = null,
    val toolCount: Int = 0,
)
