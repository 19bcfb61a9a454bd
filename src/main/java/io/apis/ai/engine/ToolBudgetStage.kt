package io.apis.ai.engine

/**
 * How many tools a request carries when the context is nearly full, from best to worst
 * (the order is compared by ordinal): all tools, without MCP tools, only the basic set, none.
 */
enum class ToolBudgetStage { FULL, WITHOUT_MCP, BASIC, NONE }
