package io.apis.ai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.CustomScript

/**
 * A script row of the sidebar's Skripte tab: accent bar when active, name, spinner while it runs,
 * and on hover delete.
 */
@Composable
fun ScriptSidebarItem(
    script: CustomScript,
    isActive: Boolean,
    isRunning: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
) {
    SidebarRow(script.scriptDisplayName(), null, isActive, isRunning, onSelect, Modifier.testTag("sidebarScript-${script.id}")) { hovered ->
        if (hovered || isActive) SidebarRowAction(Icons.Filled.Delete, I18n.strings["script.delete"], "sidebarScriptDelete", onDelete)
    }
}

/** The Skripte tab: "new script" and the scripts, newest first. */
@Composable
internal fun ScriptSidebarList(controller: ChatController, onOpenScript: () -> Unit = {}) {
    SidebarNewButton(I18n.strings["script.new"], "sidebarNewScript") { controller.newScript() }
    val scripts = controller.scripts
    val row = SidebarScriptItem(scripts, controller, onOpenScript)
    LazyColumn(Modifier.fillMaxWidth()) {
        items(scripts.size, key = { scripts[it].id }) { row(this, it) }
    }
}
