package io.apis.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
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
    val m = SidebarItemMetrics
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = m.outerHorizontal, vertical = m.outerVertical)
            .background(if (isActive) seafoamSoft else if (hovered) pillBgHover else bgSidebar, m.shape)
            .hoverable(interaction)
            .clickable(onClick = onSelect)
            .padding(start = m.insetStart, end = m.insetEnd, top = m.insetVertical, bottom = m.insetVertical)
            .testTag("sidebarScript-${script.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(m.accentBarWidth).height(m.accentBarHeight).background(if (isActive) seafoam else bgSidebar))
        Spacer(Modifier.width(m.accentBarGap))
        Text(
            script.scriptDisplayName(),
            Modifier.weight(1f),
            color = if (isActive) textMain else textSecondary,
            style = m.titleStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (isRunning) {
            Spacer(Modifier.width(m.spinnerGap))
            CircularProgressIndicator(Modifier.size(m.spinnerSize), color = seafoam, strokeWidth = m.spinnerSize / 4)
        }
        if (hovered || isActive) {
            IconButton(onClick = onDelete, Modifier.size(m.actionSize).testTag("sidebarScriptDelete")) {
                Icon(Icons.Filled.Delete, I18n.strings["script.delete"], Modifier.size(m.actionIconSize), tint = textMuted)
            }
        }
    }
}

/** The Skripte tab: "new script" and the scripts, newest first. */
@Composable
internal fun ScriptSidebarList(controller: ChatController, onOpenScript: () -> Unit = {}) {
    TextButton(
        onClick = { controller.newScript() },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("sidebarNewScript"),
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = seafoam)
        Spacer(Modifier.size(6.dp))
        Text(I18n.strings["script.new"], Modifier.weight(1f), color = textMain)
    }
    val scripts = controller.scripts
    val row = SidebarScriptItem(scripts, controller, onOpenScript)
    LazyColumn(Modifier.fillMaxWidth()) {
        items(scripts.size, key = { scripts[it].id }) { row(this, it) }
    }
}
