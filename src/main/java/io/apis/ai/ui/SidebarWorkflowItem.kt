/*
 * Draws sidebar rows for workflows and for the chats tied to workflow runs, reading all state from
 * ChatController. The composable draws a workflow row, while the class renders one conversation
 * row per list index and finds that chat's run with a linear search over workflowRuns.
 * WorkflowSelectAction repeats that search when it is clicked rather than reusing the result from
 * composition. It then opens a run tab or a plain chat tab, in the same way SidebarRunItem opens
 * runs.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.i18n.Strings
import io.apis.ai.model.Conversation

@Composable
internal fun LazyItemScope.SidebarWorkflowItem(
    workflow: Workflow,
    controller: ChatController,
    duplicateTarget: MutableState<Workflow?>,
    onOpen: () -> Unit = {},
) {
    // A workflow counts as active only when its id equals the controller's activeWorkflowId.
    val isActive = controller.activeWorkflowId == workflow.id
    // A workflow counts as running while any of its runs is still in progress.
    val isRunning = controller.workflowRuns.values.any {
        it.workflowId == workflow.id && it.status == WorkflowRunStatus.RUNNING
    }
    WorkflowSidebarItem(
        workflow,
        isActive,
        isRunning,
        remember(controller, workflow) { { controller.openWorkflow(workflow.id); onOpen() } },
        remember(workflow) { { duplicateTarget.value = workflow } },
        remember(controller, workflow) { { controller.deleteWorkflow(workflow.id) } },
    )
}

internal class SidebarWorkflowItem(
    val items: List<Conversation>,
    val controller: ChatController,
    val onTabSelected: (ChatTab) -> Unit,
    val strings: Strings
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A list get outside 0 until items.size throws, so index must come from this same list.
        val conversation = items[index]
        // The workflow run that belongs to this conversation, if any
        val state = controller.workflowRuns.values.firstOrNull { it.conversationId == conversation.id }
        val runId = state?.runId

        // A blank or whitespace-only title is replaced by the localized sidebar.workflowHistory
        // string.
        val title = conversation.title.ifBlank { strings.get("sidebar.workflowHistory") }

        WorkflowRunSidebarItem(
            title = title,
            startedText = formatRunTimestamp(conversation.updatedAt),
            isSelected = runId != null && controller.activeWorkflowRunId == runId,
            isRunning = conversation.id in controller.runningConversationIds,
            onOpen = WorkflowSelectAction(controller, conversation, onTabSelected),
            onRunConversation = {
                // Opens the chat in its own tab and selects it, also while the run's view shows it.
                runId?.let { controller.openWorkflowRunAsConversation(it) }
                controller.openConversationTab(conversation.id, conversation.title, TabKind.CONVERSATION)
                onTabSelected(ChatTab(conversation.id, conversation.title))
            },
            onDelete = SidebarConversationDeleteAction(controller, conversation)
        )
    }
}

/** Opens a workflow chat: the tab of its run when a run belongs to it, else the chat itself. */
internal class WorkflowSelectAction(
    private val controller: ChatController,
    private val conversation: Conversation,
    private val onTabSelected: (ChatTab) -> Unit,
) : () -> Unit {
    /**
     * The lookup runs at click time, so it sees runs created after the row was drawn.
     */
    override fun invoke() {
        val run = controller.workflowRuns.values.firstOrNull { it.conversationId == conversation.id }
        val tab = if (run != null) {
            // A run tab uses runId both as its conversation id and as workflowRunId.
            ChatTab(run.runId, conversation.title, TabKind.WORKFLOW_RUN, run.runId, run.workflowId)
        } else {
            ChatTab(conversation.id, conversation.title)
        }
        // Passes every field of the chosen tab, so the opened tab and the one reported below
        // match.
        controller.openConversationTab(tab.conversationId, tab.title, tab.kind, tab.workflowRunId, tab.workflowId)
        // Only run tabs have a detail view to show; plain chats skip this step.
        if (run != null) controller.setWorkflowRunDetailVisible(run.runId, true)
        onTabSelected(tab)
    }
}
