package io.apis.ai.engine

import io.apis.ai.llm.AnthropicProvider
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.OpenAiCompatProvider
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.llm.modelSupportsNativeDocuments
import io.apis.ai.llm.modelSupportsVision
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ModelToolProfile
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderType
import io.apis.ai.model.Skill
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools

/**
 * Builds the tool registry for an agent run. Tools are the union of:
 *
 *  - Built-in local folder and shell tools
 *  - Built-in scripting helpers
 *  - Remote tools advertised by enabled MCP servers
 *  - Task, plan and skill activation helpers
 *  - Screenshot, chart, math, question and title tools
 */
class ChatEngine(
    private val getSettings: () -> AppSettings,
    private val getProvider: () -> ProviderConfig,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val providerFactory: (ProviderConfig) -> LLMProvider = { config ->
        when (config.type) {
            // This when covers every ProviderType, so a new type will not compile until it is
            // mapped here. Ollama uses the OpenAI-compatible client.
            ProviderType.ANTHROPIC -> AnthropicProvider(config)
            ProviderType.OLLAMA,
            ProviderType.OPENAI_COMPAT -> OpenAiCompatProvider(config)
        }
    },
    private val scriptTools: ScriptTools = ScriptTools({ emptyList() }),
    private val getSkills: () -> List<Skill> = { emptyList() },
    private val screenshotsEnabled: Boolean = false,
    private val getModelsWithVision: (providerId: String) -> Set<String> = { emptySet() },
) {
    // The factory runs on each call, so a changed provider config applies on the next call.
    fun provider(): LLMProvider = providerFactory(getProvider())

    /**
     * `true` when the *currently selected* model accepts inline images.
     *
     * - If a list of vision models is known for this provider, that list is authoritative.
     * - Otherwise we fall back to a name heuristic — see [modelSupportsVision].
     * - If no model is selected yet, returns `false`.
     */
    fun currentModelSupportsVision(): Boolean {
        val provider = getProvider()
        // A blank model never reaches the lookup or the heuristic.
        if (provider.model.isBlank()) return false
        val discovered = getModelsWithVision(provider.id)
        // An empty set means no list is known for this provider, not that no model has vision, so
        // the name heuristic decides.
        return if (discovered.isNotEmpty()) {
            provider.model in discovered
        } else {
            modelSupportsVision(provider)
        }
    }

    /**
     * `true` when the selected model accepts documents natively.
     */
    fun currentModelSupportsDocuments(): Boolean =
        modelSupportsNativeDocuments(getProvider())

    /**
     * Tool defs the LLM is allowed to see, limited to the groups enabled by [toolProfile].
     * In [planMode] the shell is always sandboxed and tools are filtered for plan mode.
     * Plan tools are only added when [includePlanTools] is set.
     */
    fun buildTools(
        enabledMcpServerIds: List<String>? = null,
        shellSandboxed: Boolean = true,
        toolProfile: ModelToolProfile? = null,
        includePlanTools: Boolean = false,
        planMode: Boolean = false,
    ): List<ToolDefinition> {
        // Plan mode overrides a caller asking for an unsandboxed shell, and the same flag also
        // picks which file tool definitions are offered.
        val effectiveShellSandbox = shellSandboxed || planMode
        return buildList {
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.FILE)) {
                addAll(localTools.definitions(effectiveShellSandbox).filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SHELL)) {
                addAll(shellTools.definitions(effectiveShellSandbox).filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SCRIPTS)) {
                addAll(scriptTools.definitions().filter { buildToolsAllowed(planMode, it) })
            }
            // MCP tools belong to no tool group and skip the plan-mode filter; they are limited
            // only by the server ids, and a null id list is passed on unchanged.
            addAll(mcpManager.toolsForServerIds(effectiveMcpServerIds(enabledMcpServerIds, toolProfile, planMode)))
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.TASK)) {
                addAll(taskToolDefinitions().filter { buildToolsAllowed(planMode, it) })
            }
            // Plan tools skip the plan-mode filter and are added only when the caller asks for
            // them.
            if (includePlanTools && buildToolsGroupEnabled(toolProfile, ModelToolGroup.PLAN)) {
                addAll(planToolDefinitions())
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SKILL)) {
                addAll(skillToolDefinitions().filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SCREENSHOT)) {
                addAll(screenshotToolDefinitions().filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.CHART)) {
                val chartDef = chartToolDefinition()
                if (buildToolsAllowed(planMode, chartDef)) {
                    add(chartDef)
                }
            }
            // Math and question tools are not filtered for plan mode.
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.MATH)) {
                add(mathToolDefinition())
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.QUESTIONS)) {
                add(questionsToolDefinition())
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.TITLE)) {
                val titleDef = titleToolDefinition()
                if (buildToolsAllowed(planMode, titleDef)) {
                    add(titleDef)
                }
            }
        }
    }

    private fun effectiveMcpServerIds(
        selection: List<String>?,
        toolProfile: ModelToolProfile?,
        planMode: Boolean = false,
    ): List<String>? {
        val settings = getSettings()
        // Only enabled servers are passed to the profile as candidates.
        val globallyEnabled = settings.mcpServers.filter { it.enabled }.map { it.id }
        val planRestricted = if (planMode) PlanModeRules.mcpServerIdsForPlanMode(settings.mcpServers) else null
        val profileRestricted = toolProfile?.effectiveMcpServerIds(globallyEnabled.toSet())
        // The profile list keeps its order; plan mode only removes ids from it.
        val base = when {
            profileRestricted == null -> planRestricted
            planRestricted == null -> profileRestricted
            else -> profileRestricted.filter { it in planRestricted }
        }
        // Null at either stage means no limit from that stage, so the other list is used as is,
        // and both null returns null. Example: profile allows [a, b, c], plan mode allows [b, c,
        // d], selection is [c, d]; base is [b, c] and the result is [c].
        return when {
            base == null -> selection
            selection == null -> base
            else -> base.filter { it in selection }
        }
    }

    companion object {
        /** Prefix marking image content returned by a screenshot tool. */
        const val SCREENSHOT_IMAGE_PREFIX = "SCREENSHOT_IMAGE:"

        /** Prepended to the synthetic system-role message that stores the compression summary. */
        const val COMPRESSION_SYSTEM_PREFIX = "Compressed conversation history so far:"
    }
}
