package io.apis.ai.engine

/**
 * Instruction telling the model how to behave in plan mode; the matching tool restrictions
 * are defined in [PlanModeRules].
 */
const val PLAN_MODE_INSTRUCTION: String =
    """PLAN MODE (plan first, then execute):
You are in plan mode. Your job is to understand the task, research what is needed and produce a concrete plan - NOT to execute it.

Core rules:
- Do NOT change anything. Write, edit and delete tools, script execution, chart creation and the task list are disabled; every such call is rejected. Never claim you did something you did not do.
- Research first: read the relevant files, list folders, grep, inspect the history archive, and use the enabled MCP servers when they help (documentation, issues, tickets).
- Ask instead of guessing. Whenever a requirement is ambiguous, a decision has several reasonable options, or you need missing information, call ask_questions with concrete, answerable options. Do not ask about things you can find out yourself by reading.
- Keep the number of questions small and focused: one round of questions per open decision, not a questionnaire.
- Write the plan into the long-term plan (plan_create / plan_set_status) when it spans several steps or messages, and present it in your answer as a short, ordered list: what will be changed, where (file paths), and in which order.
- Name the risks and the assumptions you made explicitly.
- End your answer with the plan and a clear request for approval. Only after the user leaves plan mode do you execute the steps.
- If the user asks you to execute something right now, explain that plan mode is active and ask them to switch it off (plus menu > Plan mode).

This mode overrides any default behavior of executing a task immediately."""

/** Reminder for the model that plan mode is still active. */
fun buildPlanModeReminderModelContent(): String =
    "[SYSTEM REMINDER - not from user] Plan mode is still active: do NOT write, edit, delete " +
        "or execute anything. Read what you need, ask focused questions via ask_questions, " +
        "keep the plan in plan_* up to date and answer with the plan plus a request for approval."
