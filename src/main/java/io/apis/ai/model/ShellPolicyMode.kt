/*
 * Serializable choice between whitelist and blacklist shell command policies.
 */
package io.apis.ai.model

import io.apis.ai.i18n.I18n

import kotlinx.serialization.Serializable

@Serializable
enum class ShellPolicyMode {
    WHITELIST, BLACKLIST;

    /**
     * Looked up through I18n keys on each access rather than stored.
     */
    val label: String
        get() = when (this) {
            WHITELIST -> I18n.strings.get("settings.shellPolicyWhitelist")
            BLACKLIST -> I18n.strings.get("settings.shellPolicyBlacklist")
        }
}
