package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Only the first six fields must be present when decoding; any later field that is missing takes
 * its default.
 */
@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val providerId: String,
    val model: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<StoredMessage> = emptyList(),
    val type: ConversationType = ConversationType.CHAT,
    val thinking: Boolean? = null,
    val shellSandboxEnabled: Boolean? = null,
    val openTasksReminderEnabled: Boolean? = null,
    val planMode: Boolean = false,
    val chatFolders: List<String> = emptyList(),
    val activeSkillIds: List<String> = emptyList(),
    val planTasks: List<Task> = emptyList(),
)
