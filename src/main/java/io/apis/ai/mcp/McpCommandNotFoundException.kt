package io.apis.ai.mcp

import io.apis.ai.i18n.I18n

/**
 * The stdio launch command's executable can't be found, so the server can't be
 * spawned at all.
 */
class McpCommandNotFoundException(val command: String) :
    Exception(I18n.strings.format("settings.mcpCommandNotFound", command))
