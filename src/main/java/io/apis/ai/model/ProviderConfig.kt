/*
 * Holds one user-configured provider connection, serializable with defaults for every optional
 * setting, and derives from its id, name and base URL whether it counts as local or llama-style;
 * only non-local providers need an API key.
 */
package io.apis.ai.model

import java.net.URI
import kotlinx.serialization.Serializable

/** User-configured connection to an AI provider. */
@Serializable
data class ProviderConfig(
    val id: String,
    val name: String,
    val kind: ProviderKind,
    val baseUrl: String,
    val apiKey: String = "",
    val model: String = "",
    val manualModels: List<String> = emptyList(),
    val manualFolders: List<String> = emptyList(),
    val contextWindow: Int = 65536,
    val thinkingEnabled: Boolean = false,
    val maxTokensField: MaxTokensField = MaxTokensField.AUTO,
    val autoStartLlama: Boolean = false,
    val llamaServerIdleStopMinutes: Int = 5,
    val llamaArgs: List<LlamaServerArg> = emptyList(),
    val llamaArgsByModel: Map<String, List<LlamaServerArg>> = emptyMap(),
) {
    /** True for the built-in local provider ids or a base URL pointing at a loopback, .local or private host. */
    val isLocalProvider: Boolean
        get() {
            val normalizedId = id.lowercase()
            if (normalizedId in setOf("ollama", "llama")) return true

            // A blank base URL returns false from the getter itself.
            val host = baseUrl.trim().ifBlank { return false }
            return try {
                val uri = URI(host)
                // A URL without a scheme, such as "localhost:8080", parses with no host, so it
                // returns false.
                val h = (uri.host ?: return false).lowercase()
                h in setOf("localhost", "localhost.localdomain", "0.0.0.0", "::1", "[::1]") ||
                    h.endsWith(".local") ||
                    h.startsWith("127.") ||
                    h.startsWith("::1") ||
                    h.matches(Regex("^(10|192\\.168|172\\.(1[6-9]|2[0-9]|3[0-1]))\\..+")) ||
                    isPrivateIPv4Host(h)
            } catch (_: Exception) {
                // Malformed URLs make URI throw and count as not local.
                false
            }
        }

    val isLlamaProvider: Boolean
        get() {
            val normalizedId = id.lowercase()
            val normalizedName = name.lowercase()
            val normalizedBase = baseUrl.lowercase()
            // Substring checks, so a name like "My Llama" also matches.
            return normalizedId == "llama" ||
                normalizedName.contains("llama") ||
                normalizedBase.contains("localhost:8080") ||
                normalizedBase.contains("127.0.0.1:8080") ||
                normalizedBase.contains("0.0.0.0:8080")
        }

    fun requiresApiKey(): Boolean = !isLocalProvider
}
