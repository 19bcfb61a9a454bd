package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Eine Aufgabe (Task-Liste oder Plan) mit beliebig tief verschachtelten Unteraufgaben. */
@Serializable
data class Task(
    val id: String,
    val title: String,
    val status: TaskStatus = TaskStatus.PENDING,
    val subtasks: List<Task> = emptyList(),
) {
    /** Offen = PENDING oder IN_PROGRESS. */
    val isOpen: Boolean get() = status == TaskStatus.PENDING || status == TaskStatus.IN_PROGRESS

    /** Erledigt samt aller Unteraufgaben. */
    fun isFullyCompleted(): Boolean = status == TaskStatus.COMPLETED && subtasks.all { it.isFullyCompleted() }
}
