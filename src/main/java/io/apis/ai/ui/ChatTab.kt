package io.apis.ai.ui

/** Art eines offenen Tabs in der Tab-Leiste über dem Inhalt. */
enum class TabKind { CONVERSATION, WORKFLOW_RUN }

/**
 * Ein offener Tab (siehe `ChatController.openConversationTab`). Bei [TabKind.WORKFLOW_RUN] ist
 * [conversationId] die Lauf-ID, [workflowRunId] und [workflowId] nennen den Lauf.
 */
data class ChatTab(
    val conversationId: String,
    val title: String,
    val kind: TabKind = TabKind.CONVERSATION,
    val workflowRunId: String? = null,
    val workflowId: String? = null,
)
