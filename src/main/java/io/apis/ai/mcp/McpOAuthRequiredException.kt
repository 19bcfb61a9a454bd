package io.apis.ai.mcp

/**
 * Signals that a remote MCP server requires OAuth authorization.
 */
class McpOAuthRequiredException(message: String) : Exception(message)
