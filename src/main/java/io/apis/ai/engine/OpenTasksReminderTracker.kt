package io.apis.ai.engine

import kotlin.ranges.coerceAtLeast

/**
 * Decides when the open-todo reminder is due, using two counters: tool calls since the last
 * reminder (checked against the fallback interval) and tool calls since the last task status
 * change (checked against the event cooldown).
 */
class OpenTasksReminderTracker(
    intervalToolcalls: Int,
    private val eventCooldownToolcalls: Int = 5,
) {
    var intervalToolcalls: Int = intervalToolcalls
        private set

    private var toolCallsSinceReminder = 0
    /**
     * Starts at the cooldown, so the first reminder is not held back by a status change that never
     * happened.
     */
    private var toolCallsSinceEvent = eventCooldownToolcalls.coerceAtLeast(1)

    val fallbackActive: Boolean get() = intervalToolcalls > 0

    fun setInterval(value: Int) {
        intervalToolcalls = value
        if (value <= 0) {
            // Disabled: leave no counters behind that could fire later
            toolCallsSinceReminder = 0
            toolCallsSinceEvent = eventCooldownToolcalls.coerceAtLeast(1)
        }
    }

    /** Called after every completed tool call. */
    fun onToolCallExecuted(isTaskStatusChange: Boolean) {
        // The event counter below stops at the cooldown and never grows past it.
        toolCallsSinceReminder++
        toolCallsSinceEvent = if (isTaskStatusChange) 0
        else if (toolCallsSinceEvent < eventCooldownToolcalls) toolCallsSinceEvent + 1
        else eventCooldownToolcalls
    }

    /** True when the fallback is active, todos are open, the interval has passed and no
     *  task status changed within the event cooldown. */
    fun shouldSendFallback(openTodos: Int): Boolean =
        fallbackActive && openTodos > 0 &&
            toolCallsSinceReminder >= intervalToolcalls &&
            toolCallsSinceEvent >= eventCooldownToolcalls

    /**
     * Only the interval counter resets; the event counter keeps counting from the last status
     * change.
     */
    fun onReminderSent() {
        toolCallsSinceReminder = 0
    }

    /** Resets both counters to their initial state. */
    fun reset() {
        toolCallsSinceReminder = 0
        toolCallsSinceEvent = eventCooldownToolcalls.coerceAtLeast(1)
    }
}
