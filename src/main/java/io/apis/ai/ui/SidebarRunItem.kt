package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus

@Composable
internal fun LazyItemScope.SidebarRunItem(
    runState: WorkflowRunState,
    controller: ChatController,
    onTabSelected: (String) -> Unit,
) {
    // Linear search by id; when no workflow matches, the title falls back to the raw workflowId.
    val workflow = controller.workflows.firstOrNull { it.id == runState.workflowId }
    val runConversation = runState.conversationId?.let { id ->
        controller.conversations.firstOrNull { it.id == id }
    }
    // Renders one sidebar row for a workflow run from controller state. The run's workflow and
    // conversation are looked up by id on each composition. The row's three callbacks are
    // remembered against the values they capture, so they are rebuilt only when those values
    // change.
    WorkflowRunSidebarItem(
        title = workflow?.title ?: runState.workflowId,
        startedText = formatRunTimestamp(runState.startedAt),
        isSelected = controller.activeWorkflowRunId == runState.runId,
        // A run also counts as running while its conversation is still generating.
        isRunning = runState.status == WorkflowRunStatus.RUNNING ||
            runState.conversationId?.let { it in controller.runningConversationIds } == true,
        onOpen = remember(controller, runState, onTabSelected) {
            {
                // The run's tab uses runId as its conversation id, so opening the same run again
                // targets the same tab id.
                controller.openConversationTab(
                    conversationId = runState.runId,
                    title = "Run: ${runState.workflowId}",
                    kind = TabKind.WORKFLOW_RUN,
                    workflowRunId = runState.runId,
                    workflowId = runState.workflowId,
                )
                // Makes the run's detail visible before the tab selection is reported to the
                // caller.
                controller.setWorkflowRunDetailVisible(runState.runId, true)
                onTabSelected(runState.runId)
            }
        },
        onRunConversation = remember(runConversation, controller) {
            {
                // Does nothing when the run has no conversation or its id matches none in
                // controller.conversations.
                runConversation?.let { conversation ->
                    controller.openConversationTab(conversation.id, conversation.title, TabKind.CONVERSATION)
                }
            }
        },
        onCancel = remember(runState, controller) { { controller.cancelWorkflowRun(runState.runId) } },
    )
}
