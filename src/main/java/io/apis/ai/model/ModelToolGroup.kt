/*
 * Sorts tool names into groups that can be switched on and off, and gives each group a localized
 * label and hint. Each constant's id builds the I18n lookup keys for its text. ofTool classifies a
 * tool by name prefix or exact name, and returns null for tools outside every group.
 */
package io.apis.ai.model

import io.apis.ai.i18n.I18n
import kotlinx.serialization.Serializable

/**
 * Groups of the model's tools that can be switched on and off in Settings.
 */
@Serializable
enum class ModelToolGroup(val id: String) {
    /**
     * FILE's id is local, which matches the local_ tool prefix rather than the constant's name.
     */
    FILE("local"),
    SHELL("shell"),
    SCRIPTS("scripts"),
    TASK("task"),
    PLAN("plan"),
    CHART("chart"),
    MATH("math"),
    SKILL("skill"),
    QUESTIONS("questions"),
    TITLE("title"),
    HISTORY("history"),
    SCREENSHOT("screenshot");

    val label: String get() = I18n.strings.get("settings.toolGroup.$id")
    val hint: String get() = I18n.strings.get("settings.toolGroup.$id.hint")

    companion object {
        /** The group a tool belongs to, or null if it belongs to none. */
        fun ofTool(toolName: String): ModelToolGroup? = when {
            toolName.startsWith("local_") -> FILE
            toolName.startsWith("shell_") -> SHELL
            toolName.startsWith("script_") -> SCRIPTS
            toolName.startsWith("task_") -> TASK
            toolName.startsWith("plan_") -> PLAN
            toolName == "create_chart" -> CHART
            toolName == "math_resolve" -> MATH
            toolName == "skill" -> SKILL
            toolName == "ask_questions" -> QUESTIONS
            toolName == "set_chat_title" -> TITLE
            // tool_result_read has no history_ prefix, so it is listed by its exact name to land
            // in HISTORY.
            toolName.startsWith("history_") || toolName == "tool_result_read" -> HISTORY
            toolName == "list_screens" || toolName == "capture_screenshot" -> SCREENSHOT
            else -> null
        }
    }
}
