package io.apis.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

// Helpers for the workflow run view: the submit callbacks, the state accessors for
// the selected tab and the compressing flag, the tab label, the error text, and the
// step list inside the status panel.
private fun ChatController.submitQuestionAnswersLocal(answers: List<QuestionAnswer?>) = submitQuestionAnswers(answers)

// ─── Tab helpers ─────────────────────────────────────────────────────────────

@Composable
private fun WorkflowTabLabel(label: String, selected: Boolean) {
    // maxLines = 1 with softWrap off keeps long tab labels on one line, cut with an ellipsis.
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
        color = if (selected) seafoam else textMuted,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

@Composable
private fun WorkflowRunStatusContent(
    entries: List<RunStepEntry>,
    runState: WorkflowRunState
) {
    // Padding is applied before verticalScroll, so the 16dp inset stays fixed while the step list
    // scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Schritte",
            style = MaterialTheme.typography.titleSmall,
            color = textMain,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(12.dp))

        entries.forEach { entry ->
            WorkflowStepStatusItem(
                node = entry.node,
                status = resolveStepStatus(runState.nodeStates, entry.key),
                isCurrent = entry.depth == 0 && runState.currentNodeId == entry.node.id,
                depth = entry.depth
            )
            // This spacer follows every entry, including the last, so the list ends with a 6dp
            // gap.
            Spacer(modifier = Modifier.height(6.dp))
        }

        // The error panel appears only when errorMessage is non-null, and always after the step
        // list.
        runState.errorMessage?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = error,
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

// ─── State-Accessors ──────────────────────────────────────────────────────────

private fun readSelectedTab(state: MutableState<String>): String = state.value

private fun writeSelectedTab(state: MutableState<String>, key: String) {
    state.value = key
}

private fun readShowCompressing(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowCompressing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Answers are forwarded as given, null entries included.
 */
private fun ChatController.submitQuestionAnswersForWorkflowRun(answers: List<QuestionAnswer?>) {
    submitQuestionAnswers(answers)
}
