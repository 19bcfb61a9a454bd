package io.apis.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Serializable OAuth client/token state for a single remote MCP server, identified by
 * [resourceUrl]. Tokens are considered valid when [expiresAtEpochSeconds] is unset or in the
 * future, with a small clock-skew buffer applied at validation time.
 */
@Serializable
data class McpOAuthRecord(
    val resourceUrl: String,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresAtEpochSeconds: Long? = null,
    val tokenEndpoint: String? = null,
    val authorizationServer: String? = null,
    val scope: String? = null,
) {
    /**
     * True if a non-blank access token is present and not expired
     * (per [nowEpochSeconds] + [skewSeconds]).
     */
    fun isAccessTokenValid(
        skewSeconds: Long = 60,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000
    ): Boolean {
        // A blank token is rejected the same as a missing one.
        if (accessToken.isNullOrBlank()) return false
        // With no recorded expiry, any non-blank token counts as valid indefinitely.
        val expiresAt = expiresAtEpochSeconds ?: return true
        // Expiry is treated as skewSeconds early and the comparison is strict: with expiresAt 1000
        // and skew 60, the token is already invalid at now 940.
        return nowEpochSeconds + skewSeconds < expiresAt
    }
}
