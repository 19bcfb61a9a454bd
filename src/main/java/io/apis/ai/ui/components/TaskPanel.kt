/*
 * Renders a side panel from a ChatController's plan list and task list, each under a tinted header
 * with counts, followed by one row per item. TaskPanel reads both lists and their open and total
 * counts on each composition and passes every top-level item to TaskItem at level 0. TaskItem
 * shows a status icon chosen by TaskStatusIcon, the title, and an expand toggle when subtasks
 * exist. Expanding recurses into TaskItem one level deeper. Expansion state lives in each
 * TaskItem's composition, not in the Task.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Task
import io.apis.ai.model.TaskStatus
import io.apis.ai.ui.bgAside
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.statusSuccess
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

@Composable
fun TaskPanel(controller: ChatController, modifier: Modifier = Modifier) {
    // Lists and counts are read here once per composition and shared by the headers and rows
    // below, so header counts and rows come from the same read.
    val tasks = controller.taskList.tasks
    val openCount = controller.taskList.countOpen()
    val totalCount = controller.taskList.countTotal()
    val planItems = controller.planList.tasks
    val planOpenCount = controller.planList.countOpen()
    val planTotalCount = controller.planList.countTotal()

    val s = I18n.strings

    Surface(
        modifier = modifier.fillMaxHeight().background(bgAside),
        color = bgAside,
    ) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            // weight(1f) gives the list all height left over in the Column, which keeps the
            // Divider pinned at the bottom instead of pushed off-screen by a long list.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Plan Section
                item {
                    SectionHeader(
                        title = s["plan.title"],
                        subtitle = if (planTotalCount > 0) {
                            s.format("plan.openCount", planOpenCount, planTotalCount)
                        } else {
                            s["plan.subtitle"]
                        },
                        accent = true,
                    )
                }
                // Only the plan section gets a placeholder line when empty; an empty task list
                // shows just its header.
                if (planItems.isEmpty()) {
                    item {
                        Text(
                            text = s["plan.empty"],
                            style = MaterialTheme.typography.bodySmall,
                            color = textMuted,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }
                } else {
                    items(planItems) { task ->
                        TaskItem(task = task, level = 0)
                    }
                }

                item {
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Tasks Section
                item {
                    SectionHeader(
                        title = s["tasks.title"],
                        subtitle = s.format("tasks.openCount", openCount, totalCount),
                        accent = false,
                    )
                }
                // Tasks are passed without keys, so each row's remembered expansion follows its
                // position in the list rather than the task itself.
                items(tasks) { task ->
                    TaskItem(task = task, level = 0)
                }
            }
            Divider()
        }
    }
}

@Composable
private fun SectionHeader(title: String, subtitle: String, accent: Boolean) {
    // Modifier order matters here: the first padding is an outer 12 dp margin outside the tinted
    // background, the second is 8 dp of inner spacing around the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(
                if (accent) seafoam.copy(alpha = 0.16f) else seafoam.copy(alpha = 0.1f),
                MaterialTheme.shapes.small
            )
            .padding(8.dp),
    ) {
        Column {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = textMain,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = textMuted,
            )
        }
    }
}

@Composable
private fun TaskStatusIcon(status: TaskStatus) {
    val s = I18n.strings
    // The when is used as a value without an else branch, so it must cover every TaskStatus value
    // and a new status will not compile until a branch is added here.
    val (icon, tint, contentDescription) = when (status) {
        TaskStatus.PENDING -> Triple(Icons.Filled.RadioButtonUnchecked, textMuted, s["tasks.statusOpen"])
        TaskStatus.IN_PROGRESS -> Triple(Icons.Filled.ExpandMore, seafoam, s["tasks.statusInProgress"])
        TaskStatus.COMPLETED -> Triple(Icons.Filled.CheckCircle, statusSuccess, s["tasks.statusDone"])
        TaskStatus.CANCELLED -> Triple(Icons.Filled.Close, textMuted.copy(alpha = 0.6f), s["tasks.statusCancelled"])
    }
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier.size(18.dp),
        tint = tint,
    )
}

@Composable
fun TaskItem(task: Task, level: Int = 0) {
    // Every row starts collapsed, and the flag is lost when the row leaves composition.
    var expanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (level * 12).dp, top = 4.dp, end = 8.dp, bottom = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TaskStatusIcon(task.status)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = task.title,
                modifier = Modifier.weight(1f).padding(4.dp),
                color = if (task.isFullyCompleted()) textMuted else textMain,
                textDecoration = if (task.isFullyCompleted()) TextDecoration.LineThrough else TextDecoration.None,
                style = MaterialTheme.typography.bodySmall,
            )
            // The toggle only exists when there are subtasks, so leaf tasks cannot be expanded.
            if (task.subtasks.isNotEmpty()) {
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        Icons.Filled.ExpandMore,
                        contentDescription = "Expand subtasks",
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

        AnimatedVisibility(
            visible = expanded && task.subtasks.isNotEmpty(),
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            Column {
                // Subtasks render eagerly in a plain Column inside the lazy row, recursing as deep
                // as the subtask nesting goes.
                task.subtasks.forEach { subtask ->
                    TaskItem(task = subtask, level = level + 1)
                }
            }
        }
    }
}
