package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.Strings
import io.apis.ai.model.Conversation

/**
 * Renders the workflow-history row at index; items must be the same list whose size the lazy list
 * was given.
 */
private class SidebarWorkflowItem(
    val items: List<Conversation>,
    val controller: ChatController,
    val onTabSelected: (ChatTab) -> Unit,
    val strings: Strings
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // The workflow run that belongs to this conversation, if any
        val state = controller.workflowRuns.values.firstOrNull { it.conversationId == conversation.id }
        // Null when no run in workflowRuns points at this conversation; with several matches, the
        // first in map iteration order wins.
        val runId = state?.runId

        // Empty or whitespace-only titles fall back to the localized history label.
        val title = conversation.title.ifBlank { strings.get("sidebar.workflowHistory") }

        WorkflowRunSidebarItem(
            title = title,
            subtitle = formatRunTimestamp(conversation.updatedAt),
            isActive = controller.activeWorkflowRunId == runId,
            isRunning = conversation.id in controller.runningConversationIds,
            onSelect = WorkflowSelectAction(controller, conversation, onTabSelected),
            onDelete = WorkflowActionSecond(controller, conversation),
            onResume = WorkflowActionThird(controller, conversation)
        )
    }
}
