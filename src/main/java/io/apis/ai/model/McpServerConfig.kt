package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Ein konfigurierter MCP-Server: lokaler Prozess (command/args/env) oder entfernter Endpunkt (url/headers). */
@Serializable
data class McpServerConfig(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    /** Auch im Plan-Modus aktiv (Einstellung "Im Plan-Modus aktiv"). */
    val enabledInPlanMode: Boolean = false,
    val type: McpServerType = McpServerType.STDIO,
    val command: String = "",
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val oauthScopes: List<String> = emptyList(),
    val oauthClientId: String? = null,
    val oauthClientSecret: String? = null,
) {
    val isRemote: Boolean get() = type == McpServerType.HTTP
}
