package io.apis.ai.mcp

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-private, so it doesn't clash with the manager's logger.
 */
private val log: Logger = LoggerFactory.getLogger("Apis.McpOAuth")
