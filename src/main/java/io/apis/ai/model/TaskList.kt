package io.apis.ai.model

/** Die Aufgaben eines Chats (bzw. dessen Plan); [id] ist die Id der Konversation. */
data class TaskList(
    val id: String = "",
    val tasks: List<Task> = emptyList(),
) {
    /** Keine offene Aufgabe mehr, auch nicht in Unteraufgaben. */
    fun allCompleted(): Boolean = countOpen() == 0

    /** Zahl der offenen Aufgaben, Unteraufgaben mitgezählt. */
    fun countOpen(): Int = tasks.sumOf { countOpen(it) }

    private fun countOpen(task: Task): Int = (if (task.isOpen) 1 else 0) + task.subtasks.sumOf { countOpen(it) }

    /** Zahl aller Aufgaben, Unteraufgaben mitgezählt. */
    fun countTotal(): Int = tasks.sumOf { countTotal(it) }

    private fun countTotal(task: Task): Int = 1 + task.subtasks.sumOf { countTotal(it) }
}
