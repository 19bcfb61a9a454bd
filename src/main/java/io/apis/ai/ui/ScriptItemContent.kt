/*
 * Renders one library row for the script at a given list index, deriving its highlight and running
 * flags from the controller's current state and routing select and delete taps back to the
 * controller by script id.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.model.CustomScript
import io.apis.ai.model.ScriptRunStatus

/**
 * Item content for the Custom Scripts library list: one row per script,
 * followed by a small spacer.
 */
class ScriptItemContent(
    private val items: List<CustomScript>,
    private val controller: ChatController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val script = items[index]
        val active = script.id == controller.activeScriptId
        // A script with no entry in the runs map gets a null state, so running is false.
        val runState = controller.scriptRuns[script.id]
        val running = runState?.status == ScriptRunStatus.RUNNING
        ScriptListItem(
            script = script,
            active = active,
            running = running,
            onSelect = { controller.setActiveScript(script.id) },
            onDelete = { controller.deleteScript(script.id) },
        )
        // Spacing is added after every row, including the last one.
        Spacer(Modifier.height(6.dp))
    }
}
