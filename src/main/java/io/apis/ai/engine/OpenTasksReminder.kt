package io.apis.ai.engine

/**
 * The reminder as the MODEL sees it: points out that the open todos may already be fulfilled
 * by tool calls and asks it to check them off. The todos are scoped to the current response:
 * if a todo can only continue once the user writes again, the model shall mark it cancelled
 * and say so in its answer instead of leaving it open or asking for task IDs.
 */
fun buildOpenTaskReminderModelContent(openTasksText: String): String =
    "[SYSTEM REMINDER - not from user] Have you checked off everything you have already " +
        "done? If one of the following todos has already been fulfilled by your tool calls " +
        "(e.g. a file was written, a commit was made, a patch applied, or a targeted MCP " +
        "action for exactly that todo succeeded), mark it as completed immediately via " +
        "task_toggle / task_set_status - do not start redundant work and do NOT ask the " +
        "user for task IDs. Todos are scoped to THIS response only: if a todo can only " +
        "continue after the user's next message (or another future event), mark it as " +
        "cancelled and mention the remaining step in your reply text instead of keeping it " +
        "open.\n" +
        "Open todos:\n$openTasksText"

/** The reminder as the USER sees it: German natural phrasing, no system tag. */
fun buildOpenTaskReminderUiContent(openTasksText: String): String =
    "Hast du alles, was du gemacht hast, schon abgehackt? Falls einer der folgenden Todos " +
        "durch deine Tool-Calls bereits erfüllt wurde, hake ihn ab. Todos gelten nur für die " +
        "aktuelle Antwort – Schritte, die auf die nächste Nutzer-Nachricht warten, gehören " +
        "in den Antworttext statt in die Liste.\n\nOpen TODOs:\n$openTasksText"

/** Reminder of the long-term plan with its [openCount] open entries, as the model sees it. */
fun buildPlanReminderModelContent(openPlanText: String, openCount: Int): String =
    "[SYSTEM REMINDER - not from user] This is your LONG-TERM PLAN for the user. It is " +
        "persisted across user messages and compressions - use it to remember what you and " +
        "the user set out to do together.\n" +
        "You still have $openCount open plan entr(y/ies):\n$openPlanText\n" +
        "Before answering: check whether the current request continues this plan and say " +
        "briefly where you are. If you finished an entry, mark it completed immediately via " +
        "plan_toggle / plan_set_status. If the plan changed, update the remaining entries " +
        "with plan_create / plan_set_status / plan_delete. Do NOT remove or complete entries " +
        "you have not actually finished, and do NOT ask the user for plan IDs."
