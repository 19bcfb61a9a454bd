/*
 * Declares a file-private logger named Apis.McpRegistry.
 */
@file:JvmName("McpRegistryKt")

package io.apis.ai.mcp

import org.slf4j.LoggerFactory

private val log  = LoggerFactory.getLogger("Apis.McpRegistry")
