/*
 * Keeps the task tree of one workflow step as an immutable TaskList that every change replaces
 * with a rebuilt copy. Each edit walks the tree recursively by id, so a subtask at any depth is
 * found the same way as a top-level task. Setting a task IN_PROGRESS first resets every other
 * IN_PROGRESS task to PENDING, so at most one task is running at a time. The open tasks can be
 * rendered as text lines, which also make up the error returned for an unknown id.
 */
package io.apis.ai.model

/**
 * Aufgabenliste eines Workflow-Schritts: dieselben Regeln wie die Task-Tools im Chat
 * (nur eine Aufgabe gleichzeitig IN_PROGRESS, Unteraufgaben rekursiv).
 */
class TaskManager {
    /**
     * This is never changed in place, only reassigned, so a TaskList read earlier stays a
     * consistent snapshot.
     */
    var taskList: TaskList = TaskList()
        private set

    /**
     * The id is "task-" followed by System.nanoTime. With a parentTaskId, the new task is appended
     * under every task that has that id. If no task matches, the tree stays the same but the id is
     * still returned.
     */
    fun createTask(title: String, parentTaskId: String? = null): String {
        val taskId = "task-${System.nanoTime()}"
        val task = Task(id = taskId, title = title)
        taskList = if (parentTaskId == null) {
            taskList.copy(tasks = taskList.tasks + task)
        } else {
            taskList.copy(tasks = taskList.tasks.map { addSubtask(it, parentTaskId, task) })
        }
        return taskId
    }

    fun setTaskStatus(taskId: String, status: TaskStatus) {
        var tasks = taskList.tasks
        // The reset runs before the target is set, so the target ends IN_PROGRESS even if it was
        // already running. For example, with A running, setting B gives A PENDING and B
        // IN_PROGRESS.
        if (status == TaskStatus.IN_PROGRESS) tasks = tasks.map { clearInProgress(it) }
        taskList = taskList.copy(tasks = tasks.map { setStatus(it, taskId, status) })
    }

    /**
     * Unchecking always gives PENDING, whatever the status was before.
     */
    fun toggleTask(taskId: String, completed: Boolean) =
        setTaskStatus(taskId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)

    /**
     * The task is removed at the top level and at any depth, together with its own subtasks.
     */
    fun deleteTask(taskId: String) {
        taskList = taskList.copy(tasks = taskList.tasks.filterNot { it.id == taskId }.map { removeSubtask(it, taskId) })
    }

    fun containsTaskId(taskId: String): Boolean = taskList.tasks.any { hasId(it, taskId) }

    fun openTaskCount(): Int = taskList.countOpen()

    /** Offene Aufgaben als Zeilen "  ▶ [id] Titel" (in Arbeit) bzw. "  ○ [id] Titel". */
    fun formatOpenTasks(): String {
        val open = mutableListOf<Task>()
        fun collect(list: List<Task>) {
            for (task in list) {
                if (task.isOpen) open += task
                collect(task.subtasks)
            }
        }
        collect(taskList.tasks)
        // This text replaces an empty list, so the error message never ends in a bare line break.
        if (open.isEmpty()) return "  (no open tasks)"
        return open.joinToString("\n") { task ->
            val mark = if (task.status == TaskStatus.IN_PROGRESS) "▶" else "○"
            "  $mark [${task.id}] ${task.title}"
        }
    }

    fun unknownTaskIdError(taskId: String): String =
        "Error: unknown task ID '$taskId'. Do NOT ask the user for IDs - use an ID from this list:\n${formatOpenTasks()}"

    private fun addSubtask(task: Task, parentId: String, newSubtask: Task): Task =
        if (task.id == parentId) task.copy(subtasks = task.subtasks + newSubtask)
        else task.copy(subtasks = task.subtasks.map { addSubtask(it, parentId, newSubtask) })

    private fun setStatus(task: Task, targetId: String, status: TaskStatus): Task =
        if (task.id == targetId) task.copy(status = status)
        else task.copy(subtasks = task.subtasks.map { setStatus(it, targetId, status) })

    private fun clearInProgress(task: Task): Task = task.copy(
        status = if (task.status == TaskStatus.IN_PROGRESS) TaskStatus.PENDING else task.status,
        subtasks = task.subtasks.map { clearInProgress(it) },
    )

    private fun hasId(task: Task, targetId: String): Boolean =
        task.id == targetId || task.subtasks.any { hasId(it, targetId) }

    private fun removeSubtask(task: Task, targetId: String): Task = task.copy(
        subtasks = task.subtasks.filter { it.id != targetId }.map { removeSubtask(it, targetId) },
    )
}
