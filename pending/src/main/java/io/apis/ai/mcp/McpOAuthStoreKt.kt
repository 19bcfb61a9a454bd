@file:JvmName("McpOAuthStoreKt")

package io.apis.ai.mcp

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Package-wide logger; McpOAuthStore writes through it as Apis.McpOAuthStore.
 */
internal val log: Logger = LoggerFactory.getLogger("Apis.McpOAuthStore")
