package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class ModelToolProfile(
    val providerId: String,
    val model: String,
    /**
     * Explicit MCP server whitelist for this model.
     * null means inherit the globally-enabled MCP servers.
     */
    val enabledMcpServerIds: List<String>? = null,
    /** Tool groups the user has disabled for this model. */
    val disabledToolGroups: List<ModelToolGroup> = emptyList()
) {
    /**
     * An empty whitelist is not default, since it differs from null.
     */
    val isDefault: Boolean
        get() = enabledMcpServerIds == null && disabledToolGroups.isEmpty()

    fun isToolGroupEnabled(group: ModelToolGroup): Boolean = group !in disabledToolGroups

    /**
     * Whether [serverId] should be enabled for this model.
     * @param globallyEnabled whether the server is enabled by the global MCP config
     */
    fun isMcpServerEnabled(serverId: String, globallyEnabled: Boolean): Boolean {
        // The global switch always wins; the whitelist can only narrow it.
        if (!globallyEnabled) return false
        // A null whitelist admits every globally enabled server, while an empty list admits none.
        return enabledMcpServerIds?.contains(serverId) ?: true
    }

    /** Returns the effective MCP server ids given the globally enabled set. */
    fun effectiveMcpServerIds(globallyEnabledIds: Set<String>): List<String> =
        globallyEnabledIds.filter { isMcpServerEnabled(it, true) }
}

/** Das Tool-Profil für genau dieses Modell des Providers, oder null. */
fun toolProfileFor(settings: AppSettings, providerId: String, model: String?): ModelToolProfile? =
    toolProfileForModels(settings, providerId, listOf(model))

/**
 * Das erste Tool-Profil, das zu einem der [models] passt (in deren Reihenfolge);
 * null und leere Namen werden übersprungen.
 */
fun toolProfileForModels(settings: AppSettings, providerId: String, models: List<String?>): ModelToolProfile? =
    models.filterNotNull().filter { it.isNotBlank() }.firstNotNullOfOrNull { model ->
        settings.modelToolProfiles.firstOrNull { it.providerId == providerId && it.model == model }
    }
