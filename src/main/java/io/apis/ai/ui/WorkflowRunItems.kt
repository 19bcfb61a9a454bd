package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

/**
 * The per-item content of the workflow-run lazy list; called as `content(this, index)` from
 * the list's `items`.
 */
internal class WorkflowRunItems(
    private val items: List<WorkflowRunState>,
    private val controller: ChatController,
) {
    /**
     * items[index] throws when index is out of range, so the list must be declared with exactly
     * items.size entries.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Resolve the workflow title (unknown workflows fall back to the id)
        // and wire the open/retry actions to the live controller.
        val run = items[index]
        val title = controller.workflows.find { it.id == run.workflowId }?.title ?: run.workflowId
        // Keyed on controller and run, the action objects are rebuilt only when either changes,
        // not on every recomposition.
        WorkflowRunHistoryItem(
            title = title,
            run = run,
            onOpen = remember(controller, run) { SetActiveWorkflowRunAction(controller, run) },
            onRetry = remember(controller, run) { WorkflowRunRetry(controller, run) },
        )
        // The 8dp gap follows every row, the last one included.
        Spacer(Modifier.height(8.dp))
    }
}
