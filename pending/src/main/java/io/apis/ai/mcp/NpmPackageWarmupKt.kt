package io.apis.ai.mcp

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Top-level and internal, so every file in the module shares one logger named "Apis.McpWarmup".
 */
internal val log: Logger = LoggerFactory.getLogger("Apis.McpWarmup")
