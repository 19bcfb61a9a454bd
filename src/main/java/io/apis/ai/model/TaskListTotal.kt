package io.apis.ai.model

/** Zahl aller Aufgaben, Unteraufgaben mitgezählt. */
fun TaskList.countTotal(): Int {
    fun count(task: Task): Int = 1 + task.subtasks.sumOf { count(it) }
    return tasks.sumOf { count(it) }
}
