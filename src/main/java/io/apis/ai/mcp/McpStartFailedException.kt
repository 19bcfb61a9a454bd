package io.apis.ai.mcp

import io.apis.ai.i18n.I18n

/**
 * Fehler beim Starten eines MCP-Serverprozesses; die Meldung nennt den
 * verwendeten Befehl und die Ursache.
 */
class McpStartFailedException(
    val command: String,
    cause: Throwable,
) : Exception(I18n.strings.format(
    "settings.mcpCommandStartFailed",
    command,
    cause.message ?: cause.javaClass.simpleName,
    "—",
), cause)
