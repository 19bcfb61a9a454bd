/*
 * Renders one custom-script row in a lazy list, taking its active and running state from the
 * controller.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.apis.ai.engine.ChatController
import io.apis.ai.model.CustomScript
import io.apis.ai.model.ScriptRunStatus

internal class SidebarScriptItem(
    val items: List<CustomScript>,
    val controller: ChatController,
    val onOpen: () -> Unit = {},
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val script = items[index]
        ScriptSidebarItem(
            script = script,
            isActive = controller.activeScriptId == script.id,
            isRunning = controller.scriptRuns[script.id]?.status == ScriptRunStatus.RUNNING,
            onSelect = { SidebarScriptSelectAction(controller, script)(); onOpen() },
            onDelete = SidebarScriptDeleteAction(controller, script)
        )
    }
}
