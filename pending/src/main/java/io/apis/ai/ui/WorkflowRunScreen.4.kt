package io.apis.ai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.composeStepKey
import io.apis.ai.model.orderedNodes
import io.apis.ai.storage.WorkflowStore

/**
 * Adds [node] and, for sub-workflow nodes, the nodes of the referenced workflow one level deeper.
 * [visited] keeps each sub-workflow from being expanded more than once.
 */
private fun buildRunStepEntriesAppend(
    result: MutableList<RunStepEntry>,
    visited: MutableSet<String>,
    node: WorkflowNode,
    parentKey: String,
    depth: Int
) {
    val key = composeStepKey(parentKey, node.id)
    // Added before any checks, so a sub-workflow node whose reference is blank or fails to load
    // still shows as one step.
    result.add(RunStepEntry(node, key, depth))
    if (node.type == WorkflowNodeType.SUBWORKFLOW) {
        val childId = node.subWorkflowId?.takeIf { it.isNotBlank() } ?: return
        // The check comes before recursion, so a workflow that references itself, directly or
        // through others, cannot recurse forever; a second reference to an already expanded
        // workflow appears as a single step with no children.
        if (childId in visited) return
        val child = WorkflowStore.load(childId) ?: return
        // Only marked after a successful load, so a missing workflow is retried wherever it is
        // referenced again.
        visited.add(childId)
        orderedNodes(child).forEach { childNode ->
            buildRunStepEntriesAppend(result, visited, childNode, key, depth + 1)
        }
    }
}

@Composable
private fun workflowStepStatusItemContent(
    status: WorkflowRunStatus,
    icon: ImageVector,
    tint: Color,
    node: WorkflowNode,
    depth: Int
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While running, the spinner replaces the icon and the icon argument is unused.
        if (status == WorkflowRunStatus.RUNNING) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = seafoam,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint
            )
        }
        Spacer(Modifier.width(10.dp))
        // Weight takes the remaining row width, letting long titles ellipsize instead of pushing
        // past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = node.title,
                color = if (depth > 0) textMuted else textMain,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = statusLabel(status),
                color = tint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
