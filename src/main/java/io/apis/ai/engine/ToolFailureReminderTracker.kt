package io.apis.ai.engine

/**
 * Counts failures of the same tool in a row. Once [threshold] failures are reached, a reminder is
 * due; a threshold of 0 disables it. A success of that tool or a reminder sent ends the series,
 * a failure of another tool starts a new one.
 */
class ToolFailureReminderTracker(private val threshold: Int) {
    var failedToolName: String? = null
        private set
    var failureCount: Int = 0
        private set

    fun onToolResult(toolName: String, isError: Boolean) {
        if (isError) {
            if (toolName == failedToolName) failureCount++ else {
                failedToolName = toolName
                failureCount = 1
            }
        } else if (toolName == failedToolName) {
            onReminderSent()
        }
    }

    fun shouldRemind(): Boolean = threshold > 0 && failureCount >= threshold

    fun onReminderSent() {
        failedToolName = null
        failureCount = 0
    }
}

/** The reminder as the MODEL sees it after [count] failures of [toolName] in a row. */
fun buildToolFailureReminderModelContent(toolName: String, count: Int): String =
    "[SYSTEM REMINDER - not from user] The tool '$toolName' has failed $count times in a row. " +
        "Do not repeat the same call unchanged: read the error messages carefully, correct the " +
        "arguments from your own previous values or choose another approach. The user did not run " +
        "these calls and cannot fix them for you."
