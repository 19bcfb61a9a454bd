package io.apis.ai.mcp

/** Outcome of connecting to an MCP server. */
enum class McpConnectionStatus { CONNECTED, FAILED, OAUTH_REQUIRED }
