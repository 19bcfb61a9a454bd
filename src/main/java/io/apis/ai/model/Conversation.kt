/*
 * Defines the serializable chat record and helpers that create new chats, mint message ids and
 * resolve per-chat settings. A null override flag on a chat means the global setting applies, and
 * the two effective functions fall back to it.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input and then take those values.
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

/** Neuer, leerer Chat mit dem Standardtitel "Neue Konversation". */
fun newConversation(
    providerId: String,
    model: String,
    type: ConversationType = ConversationType.CHAT,
): Conversation {
    /**
     * The timestamp is read once so that createdAt, updatedAt and the id carry the same
     * millisecond.
     */
    val now = System.currentTimeMillis()
    /**
     * Two chats created in the same millisecond get the same id only if their random values in
     * 1000..9999 match, a 1 in 9000 chance.
     */
    return Conversation(
        id = "conv-$now-${(1000..9999).random()}",
        title = "Neue Konversation",
        providerId = providerId,
        model = model,
        createdAt = now,
        updatedAt = now,
        type = type,
    )
}

/** Eindeutige Nachrichten-Id, z. B. "msg-…"; [prefix] zeigt die Herkunft. */
fun newMessageId(prefix: String = "msg"): String = "$prefix-${System.nanoTime()}-${(1000..9999).random()}"

/** Chat-Override vor globaler Einstellung. */
fun Conversation.effectiveShellSandboxEnabled(globalEnabled: Boolean): Boolean =
    shellSandboxEnabled ?: globalEnabled

/** Chat-Override vor globaler Einstellung. */
fun Conversation.effectiveOpenTasksReminderEnabled(globalEnabled: Boolean): Boolean =
    openTasksReminderEnabled ?: globalEnabled
