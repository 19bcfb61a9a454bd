package io.apis.ai.model

/**
 * Virtual-category mechanism for restricting an agent's toolset. A filter value `category:<name>`
 * stands for a group of tools instead of a single tool name.
 */
object WorkflowToolCategory {
    const val PREFIX = "category:"

    /** Prefix for a category that targets a single MCP server (`category:mcp:<name>`). */
    const val MCP_PREFIX = "category:mcp:"

    // Categories derived from the app's own tool name prefixes.
    const val LOCAL = "category:local"
    const val SHELL = "category:shell"
    const val TASK = "category:task"
    const val CHART = "category:chart"

    /** Script tools (script_* tools). */
    const val SCRIPTS = "category:scripts"

    /** All static (non-MCP) categories derived from the app's own tool prefixes. MCP is dynamic. */
    val internalCategories: List<String> = listOf(LOCAL, SHELL, TASK, CHART, SCRIPTS)

    /** The internal category to which a concrete tool name belongs, or null if it is not governed by one. */
    fun internalCategoryOfTool(toolName: String): String? = when {
        toolName.startsWith("local_") -> LOCAL
        toolName.startsWith("shell_") -> SHELL
        toolName.startsWith("task_") -> TASK
        // The chart tool is matched by its exact name.
        toolName == "create_chart" -> CHART
        toolName.startsWith("script_") -> SCRIPTS
        else -> null
    }

    /**
     * Also true for MCP categories and for unknown `category:` values. Those unknown values only
     * ever match a tool with that exact name.
     */
    fun isCategory(constraint: String): Boolean = constraint.startsWith(PREFIX)

    /** `category:mcp:foo` for server `foo`. */
    fun mcpCategory(serverName: String): String = MCP_PREFIX + serverName

    /** The MCP server name from a `category:mcp:<name>` value, or null if it is not an MCP category. */
    fun mcpServerNameFromCategory(constraint: String): String? =
        if (constraint.startsWith(MCP_PREFIX)) constraint.removePrefix(MCP_PREFIX) else null

    /**
     * True if [calledToolName] satisfies [forcedConstraint]:
     *  - blank constraint -> matches everything;
     *  - category `category:mcp:<server>` -> the tool is on that MCP server (by its name prefix or
     *    via [mcpServerNameOfTool]);
     *  - local, shell, task and scripts categories -> the tool name has the category's prefix;
     *  - anything else -> exact tool-name match.
     */
    fun matchesConstraint(
        calledToolName: String,
        forcedConstraint: String,
        mcpServerNameOfTool: ((String) -> String?)? = null
    ): Boolean {
        // Whitespace-only counts as blank and allows every tool.
        if (forcedConstraint.isBlank()) return true
        // Plain tool names must match exactly, with case.
        if (!isCategory(forcedConstraint)) return calledToolName == forcedConstraint
        if (forcedConstraint.startsWith(MCP_PREFIX)) {
            val server = forcedConstraint.removePrefix(MCP_PREFIX)
            // A bare `category:mcp:` or one with only whitespace after it matches no tool.
            if (server.isBlank()) return false
            // MCP tools are named `<server>__<function>`.
            if (calledToolName.startsWith("${server}__", ignoreCase = true)) return true
            // Fallback for tools whose name lacks the server prefix. With no lookup, or a null
            // result, the tool does not match.
            val mapped = mcpServerNameOfTool?.invoke(calledToolName)
            return mapped != null && mapped.equals(server, ignoreCase = true)
        }
        return when (forcedConstraint) {
            LOCAL -> calledToolName.startsWith("local_")
            SHELL -> calledToolName.startsWith("shell_")
            TASK -> calledToolName.startsWith("task_")
            SCRIPTS -> calledToolName.startsWith("script_")
            CHART -> calledToolName == "create_chart"
            else -> calledToolName == forcedConstraint
        }
    }
}
