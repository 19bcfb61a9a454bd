package io.apis.ai.mcp

/**
 * Signals that an MCP server process could not be started.
 */
class McpServerStartException(message: String, cause: Throwable? = null) : Exception(message, cause)
