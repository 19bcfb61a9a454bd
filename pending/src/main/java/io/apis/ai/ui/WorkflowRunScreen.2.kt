package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeState
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.orderedNodes
import io.apis.ai.model.stepKeyAncestors

private data class RunStepEntry(val key: String, val node: WorkflowNode, val depth: Int)

@Composable
private fun WorkflowTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) seafoam.copy(alpha = 0.15f) else Color.Transparent
    val border = if (selected) seafoam.copy(alpha = 0.5f) else borderPrompt
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = bg,
        border = BorderStroke(1.dp, border),
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        WorkflowRunTabText(text = label, selected = selected)
    }
}

@Composable
private fun WorkflowRunStatusPanel(
    workflow: Workflow,
    runState: WorkflowRunState,
    modifier: Modifier = Modifier
) {
    // Entries are rebuilt only when the workflow id, updatedAt, node count or edge count changes,
    // so an edit that changes none of these keeps the old list.
    val entries = remember(workflow.id, workflow.updatedAt, workflow.nodes.size, workflow.edges.size) {
        buildRunStepEntries(workflow)
    }
    Surface(
        modifier = modifier,
        color = bgAside,
        border = BorderStroke(1.dp, borderPrompt)
    ) {
        WorkflowRunStatusPanelLambda1(entries = entries, runState = runState)
    }
}

private fun buildRunStepEntries(workflow: Workflow): List<RunStepEntry> {
    val result = ArrayList<RunStepEntry>()
    val visited = mutableSetOf(workflow.id)

    fun append(node: WorkflowNode, parentKey: String, depth: Int) {
        // Top-level steps use the bare node id; nested ones join with "/", so parent "p" and node
        // "n" give "p/n". These keys are what resolveStepStatus looks up in nodeStates.
        val key = if (parentKey.isEmpty()) node.id else "$parentKey/${node.id}"
        result.add(RunStepEntry(key, node, depth))
    }

    // Every entry here is top-level: empty parent key and depth 0, in orderedNodes order.
    workflow.orderedNodes().forEach { append(it, "", 0) }
    return result
}

private fun resolveStepStatus(
    nodeStates: Map<String, WorkflowNodeState>,
    key: String
): WorkflowRunStatus {
    nodeStates[key]?.let { return it.status }
    // Fall back to the state of the nearest ancestor step that has one.
    for (ancestor in stepKeyAncestors(key)) {
        nodeStates[ancestor]?.let { return it.status }
    }
    // A step with no state of its own and no ancestor with one is shown as PENDING.
    return WorkflowRunStatus.PENDING
}

@Composable
private fun WorkflowStepStatusItem(node: WorkflowNode, status: WorkflowRunStatus, isCurrent: Boolean, depth: Int = 0) {
    // PENDING and CANCELLED both fall to the else branch: unchecked icon, muted tint, no fill.
    val (icon, iconColor, bgColor) = when (status) {
        WorkflowRunStatus.RUNNING -> Triple(Icons.Filled.Refresh, seafoam, seafoam.copy(alpha = 0.15f))
        WorkflowRunStatus.DONE -> Triple(Icons.Filled.CheckCircle, statusSuccess, statusSuccess.copy(alpha = 0.12f))
        WorkflowRunStatus.ERROR -> Triple(Icons.Filled.Close, MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.error.copy(alpha = 0.1f))
        else -> Triple(Icons.Filled.RadioButtonUnchecked, textMuted, Color.Transparent)
    }
    val borderColor = if (isCurrent) seafoam.copy(alpha = 0.5f) else borderPrompt
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = bgColor,
        border = BorderStroke(1.dp, borderColor),
        modifier = Modifier.fillMaxWidth().padding(start = (depth * 14).dp)
    ) {
        WorkflowStepStatusItemLambda0(status = status, icon = icon, tint = iconColor, node = node, depth = depth)
    }
}

/**
 * This when has no else, so adding a WorkflowRunStatus value will not compile until it gets a
 * string key here.
 */
private fun statusText(status: WorkflowRunStatus): String = when (status) {
    WorkflowRunStatus.RUNNING -> I18n.strings["workflowRun.statusRunning"]
    WorkflowRunStatus.DONE -> I18n.strings["workflowRun.statusDone"]
    WorkflowRunStatus.ERROR -> I18n.strings["workflowRun.statusError"]
    WorkflowRunStatus.PENDING -> I18n.strings["workflowRun.statusPending"]
    WorkflowRunStatus.CANCELLED -> I18n.strings["workflowRun.statusCancelled"]
}

/**
 * Like statusText, this when has no else, so each new status also needs a key here.
 */
private fun statusLabel(status: WorkflowRunStatus): String = when (status) {
    WorkflowRunStatus.RUNNING -> I18n.strings["workflowRun.statusRunning"]
    WorkflowRunStatus.DONE -> I18n.strings["workflowRun.statusDone"]
    WorkflowRunStatus.ERROR -> I18n.strings["workflowRun.statusError"]
    WorkflowRunStatus.PENDING -> I18n.strings["workflowRun.statusPending"]
    WorkflowRunStatus.CANCELLED -> I18n.strings["workflowRun.statusCancelled"]
}
