package io.apis.ai.engine

import io.apis.ai.model.AppSettings
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.ModelToolGroup

/**
 * Central definition of what plan mode allows: which tools and MCP servers are available,
 * and the rejection text for calls that are not.
 *
 * Write tools are blocked by NAME. New built-in tools are therefore reachable in plan mode by
 * default; a new write tool must be added to [WRITE_TOOLS].
 */
object PlanModeRules {

    /** Built-in tools that change the system - closed completely in plan mode. */
    val WRITE_TOOLS: Set<String> = setOf(
        "local_write_file",
        "local_edit_file",
        "local_delete_file",
        "script_run",
        "create_chart",
        "task_create",
        "task_toggle",
        "task_delete",
        "task_set_status",
    )

    /** Tool groups containing writing tools, disabled for the prompt in plan mode. */
    val PROMPT_DISABLED_GROUPS: Set<ModelToolGroup> = setOf(
        ModelToolGroup.FILE,
        ModelToolGroup.SCRIPTS,
        ModelToolGroup.TASK,
        ModelToolGroup.CHART,
    )

    /**
     * Exact, case-sensitive match: any name not listed counts as read-only.
     */
    fun isWriteTool(toolName: String): Boolean = toolName in WRITE_TOOLS

    /** Built-in tool that is allowed in plan mode. */
    fun isAllowedBuiltInTool(toolName: String): Boolean = !isWriteTool(toolName)

    /** Ids of the MCP servers that are enabled and active in plan mode. */
    fun mcpServerIdsForPlanMode(servers: List<McpServerConfig>): List<String> =
        servers.filter { it.enabled && it.enabledInPlanMode }.map { it.id }

    /**
     * Returns the rejection text for a forbidden call, null if the call may run.
     *
     * MCP calls are only forbidden for servers that are not enabled for plan mode.
     */
    fun blockedReason(
        toolName: String,
        mcpServerId: String?,
        shellSandboxed: Boolean,
        settings: AppSettings,
    ): String? {
        // A call with an MCP server id is judged only by that server's settings. The name checks
        // below never apply to it, even if the tool name matches a write tool.
        if (mcpServerId != null) {
            val server = settings.mcpServers.find { it.id == mcpServerId }
            if (server != null && server.enabled && server.enabledInPlanMode) return null
            // An id not found in settings is still rejected, and the message shows the raw id
            // instead.
            val name = server?.name ?: mcpServerId
            return "PLAN MODE: the MCP server '$name' is disabled for plan mode. The user can " +
                "enable it under Settings > System & Prompts > MCP servers ('Active in plan mode')."
        }
        if (isWriteTool(toolName)) return "PLAN MODE: '$toolName' writes changes and is not " +
            "allowed while plan mode is active. Only read-only tools, the plan tools " +
            "(plan_*) and ask_questions are available. Describe the change in your plan " +
            "instead and ask the user to leave plan mode for execution."
        // shell_cmd is not in WRITE_TOOLS. It passes only when the caller reports the sandbox.
        if (toolName == "shell_cmd" && !shellSandboxed) return "PLAN MODE: shell_cmd is only " +
            "allowed inside the read-only terminal sandbox. Plan mode always forces the " +
            "sandbox - describe the command in your plan instead."
        // Every other built-in name may run, matching isAllowedBuiltInTool.
        return null
    }
}
