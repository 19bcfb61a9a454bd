package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Task
import io.apis.ai.model.TaskList
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.effectiveOpenTasksReminderEnabled
import io.apis.ai.model.effectiveShellSandboxEnabled
import kotlinx.coroutines.Job

/**
 * Settings and the active provider are read through these functions on every call, so later
 * changes to either apply without building a new session.
 */
class ChatSession(
    private val getSettings: () -> AppSettings,
    private val getActiveProvider: () -> ProviderConfig,
    internal val history: MutableList<ProtocolMessage>
) {
    private var generationJob: Job? = null
    private var estimatedTokens: Long = 0L

    fun chatProvider(): ProviderConfig {
        val conv = conversation
        val base = getSettings().providers.firstOrNull { it.id == conv.providerId }
        val fallback = getActiveProvider()
        // If the conversation's provider id is no longer in the settings, the active provider is
        // used as is, and the conversation's model is ignored.
        if (base == null) {
            return fallback
        }
        // A blank model on the conversation means the provider's own default model.
        return base.copy(model = conv.model.ifBlank { base.model })
    }

    /** Wechselt Provider und Modell dieser Konversation; bricht eine laufende Generierung ab. */
    fun setConversationProvider(providerId: String, model: String) {
        // A generation already running was started with the old provider. It is cancelled and its
        // live state cleared before the switch.
        if (isGenerating) {
            generationJob?.cancel()
            isGenerating = false
            liveMessage = null
            statusText = null
            approvalRequest = null
        }
        conversation = conversation.copy(
            providerId = providerId,
            model = model,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun chatThinking(): Boolean =
        conversation.thinking ?: chatProvider().thinkingEnabled

    fun setConversationThinking(enabled: Boolean) {
        conversation = conversation.copy(thinking = enabled, updatedAt = System.currentTimeMillis())
        saveConversation()
    }

    fun effectiveShellSandboxEnabled(): Boolean =
        conversation.effectiveShellSandboxEnabled(getSettings().shellSandboxEnabled)

    fun effectiveOpenTasksReminderEnabled(): Boolean =
        conversation.effectiveOpenTasksReminderEnabled(getSettings().openTasksReminderEnabled) &&
            toolGroupEnabled(ModelToolGroup.TASK)

    private fun newToolFailureTracker(): ToolFailureReminderTracker {
        val settings = getSettings()
        // A threshold of 1 becomes 2. A disabled reminder passes 0.
        val threshold = if (settings.toolFailureReminderEnabled) {
            settings.toolFailureReminderThreshold.coerceAtLeast(2)
        } else {
            0
        }
        return ToolFailureReminderTracker(threshold)
    }

    fun setConversationShellSandbox(enabled: Boolean?) {
        conversation = conversation.copy(
            shellSandboxEnabled = enabled,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun setConversationOpenTasksReminder(enabled: Boolean?) {
        conversation = conversation.copy(
            openTasksReminderEnabled = enabled,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun chatPlanMode(): Boolean = conversation.planMode

    fun setConversationPlanMode(enabled: Boolean) {
        // An unchanged mode returns early, so the prompt, updatedAt, the save and the log line are
        // all skipped.
        if (conversation.planMode == enabled) {
            return
        }
        conversation = conversation.copy(
            planMode = enabled,
            updatedAt = System.currentTimeMillis()
        )
        // This runs after the conversation copy is assigned, then the result is saved.
        updateSystemPrompt()
        saveConversation()
        val planMcpNames = PlanModeRules.mcpServerIdsForPlanMode(getSettings().mcpServers)
            .joinToString(", ")
            .ifBlank { "keine" }
        log.info(
            "Plan-Modus {} (conv={}, MCP-Server für Plan-Modus: {})",
            if (enabled) "aktiviert" else "deaktiviert",
            id,
            planMcpNames
        )
    }

    fun updateSystemPrompt() {
        // The prompt is replaced only when history starts with a System message. The token
        // estimate is refreshed either way.
        if (history.firstOrNull() is ProtocolMessage.System) {
            history[0] = ProtocolMessage.System(composedSystemPrompt())
        }
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

    fun setActiveSkills(skillIds: List<String>) {
        conversation = conversation.copy(
            activeSkillIds = skillIds.distinct(),
            updatedAt = System.currentTimeMillis()
        )
        updateSystemPrompt()
        saveConversation()
    }

    fun toggleActiveSkill(skillId: String) {
        val current = conversation.activeSkillIds
        setActiveSkills(
            if (skillId in current) current - skillId else current + skillId
        )
    }

    // ── Tasks (Agent) ──────────────────────────────────────────────────────────

    fun createTask(title: String, parentTaskId: String? = null): String {
        // The "task-" and "plan-" prefixes keep ids from the two lists apart.
        val taskId = "task-${System.nanoTime()}"
        val task = Task(id = taskId, title = title)
        if (parentTaskId == null) {
            taskList = taskList.copy(tasks = taskList.tasks + task)
        } else {
            // If no task has parentTaskId, the list is unchanged but the new id is still returned.
            taskList = taskList.copy(
                tasks = taskList.tasks.map { addSubtaskRecursive(it, parentTaskId, task) }
            )
        }
        return taskId
    }

    fun setTaskStatus(taskId: String, status: TaskStatus) {
        // Nur eine Aufgabe gleichzeitig "in Arbeit".
        if (status == TaskStatus.IN_PROGRESS) {
            // Other in-progress entries are cleared first, then the target is set, so the target
            // keeps IN_PROGRESS.
            taskList = taskList.copy(
                tasks = taskList.tasks.map { clearInProgress(it) }
            )
        }
        taskList = taskList.copy(
            tasks = taskList.tasks.map { setTaskStatusRecursive(it, taskId, status) }
        )
    }

    fun toggleTask(taskId: String, completed: Boolean) {
        // Unchecking always yields PENDING, not the status held before completion.
        setTaskStatus(taskId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    fun deleteTask(taskId: String) {
        taskList = taskList.copy(
            tasks = taskList.tasks.filterNot { hasTaskId(it, taskId) }
                .map { removeSubtaskRecursive(it, taskId) }
        )
    }

    fun allTasksCompleted(): Boolean = taskList.allCompleted()

    fun openTaskCount(): Int = taskList.countOpen()

    // ── Plan ───────────────────────────────────────────────────────────────────

    /** Der Plan dieses Chats als TaskList-Ansicht. */
    fun getPlanList(): TaskList = TaskList(tasks = planTasks, conversationId = id)

    fun createPlanTask(title: String, parentPlanId: String? = null): String {
        val planId = "plan-${System.nanoTime()}"
        val task = Task(id = planId, title = title)
        planTasks = if (parentPlanId == null) {
            planTasks + task
        } else {
            planTasks.map { addSubtaskRecursive(it, parentPlanId, task) }
        }
        persistPlan()
        return planId
    }

    fun setPlanTaskStatus(planId: String, status: TaskStatus) {
        // Nur ein Plan-Punkt gleichzeitig "in Arbeit".
        if (status == TaskStatus.IN_PROGRESS) {
            planTasks = planTasks.map { clearInProgress(it) }
        }
        planTasks = planTasks.map { setTaskStatusRecursive(it, planId, status) }
        persistPlan()
    }

    fun togglePlanTask(planId: String, completed: Boolean) {
        setPlanTaskStatus(planId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    fun deletePlanTask(planId: String) {
        planTasks = planTasks.filterNot { hasTaskId(it, planId) }
            .map { removeSubtaskRecursive(it, planId) }
        persistPlan()
    }

    fun containsPlanTaskId(planId: String): Boolean =
        planTasks.any { hasTaskId(it, planId) }

    /**
     * Every plan change goes through here, so planTasks and the saved conversation stay in step.
     */
    private fun persistPlan() {
        conversation = conversation.copy(
            planTasks = planTasks,
            updatedAt = System.currentTimeMillis()
        )
        saveConversation()
    }

    fun openPlanCount(): Int = getPlanList().countOpen()

    /** Offene Plan-Punkte als Text, eine Zeile pro Eintrag. */
    fun formatOpenPlanTasks(): String {
        val open = collectOpenTasks(planTasks)
        // An empty plan gives a placeholder line, so the result is never empty.
        return if (open.isEmpty()) {
            "  (no open plan entries)"
        } else {
            open.joinToString("\n") { formatOpenPlanTaskLine(it) }
        }
    }

    // ── Tasks: Helfer (rekursiv über Unteraufgaben) ─────────────────────────────

    private fun addSubtaskRecursive(task: Task, parentId: String, newSubtask: Task): Task {
        // The new subtask is appended at the end. The search does not descend into the matched
        // task.
        if (task.id == parentId) {
            return task.copy(subtasks = task.subtasks + newSubtask)
        }
        return task.copy(subtasks = task.subtasks.map { addSubtaskRecursive(it, parentId, newSubtask) })
    }

    private fun setTaskStatusRecursive(task: Task, targetId: String, status: TaskStatus): Task {
        // Only the matched task changes. Its subtasks keep their own status.
        if (task.id == targetId) {
            return task.copy(status = status)
        }
        return task.copy(subtasks = task.subtasks.map { setTaskStatusRecursive(it, targetId, status) })
    }

}
