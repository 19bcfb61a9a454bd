/*
 * Draws one sidebar row for a conversation and keeps its own hover and inline-rename state. Hover
 * comes from an interaction source that hoverable feeds. The edit flag and the draft title are
 * remembered here and handed to ConversationItemRenameKeyHandler, which reads and writes them, so
 * that handler ends an edit by changing this shared state. Selection, running state and the actual
 * rename and delete belong to the caller through the parameters and callbacks.
 */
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Conversation

/**
 * A conversation row of the sidebar: accent bar when selected, title, spinner while it generates,
 * and on hover rename (an inline field: Enter keeps, Esc reverts) and delete.
 */
@Composable
fun ConversationItem(
    conversation: Conversation,
    isSelected: Boolean,
    isRunning: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
    onRename: ((String) -> Unit)?,
) {
    // Every size, padding and the title style below come from SidebarItemMetrics, so all rows
    // built from it share one set of measures.
    val m = SidebarItemMetrics
    val interaction = remember { MutableInteractionSource() }
    // True only while the pointer is over the row; it picks the hover background and, with
    // isSelected, whether the action buttons appear.
    val hovered by interaction.collectIsHoveredAsState()
    val editing = remember { mutableStateOf(false) }
    // Keyed on the title, so the draft is reset whenever the conversation's title changes and
    // survives ordinary recompositions while it stays the same.
    val draftTitle = remember(conversation.title) { mutableStateOf(conversation.title) }
    // The outer padding comes before the background, so the gap between rows stays uncoloured; the
    // inner padding sits inside the coloured and clickable area. Selection wins over hover: a row
    // that is both shows seafoamSoft.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = m.outerHorizontal, vertical = m.outerVertical)
            .background(if (isSelected) seafoamSoft else if (hovered) pillBgHover else bgSidebar, m.shape)
            .hoverable(interaction)
            .clickable(onClick = onSelect)
            .padding(start = m.insetStart, end = m.insetEnd, top = m.insetVertical, bottom = m.insetVertical)
            .testTag("conversation-${conversation.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar keeps its width whether or not the row is selected, so the title never moves
        // sideways when selection changes; only the colour switches.
        Box(Modifier.width(m.accentBarWidth).height(m.accentBarHeight).background(if (isSelected) seafoam else bgSidebar))
        Spacer(Modifier.width(m.accentBarGap))
        // Edit mode needs both the flag and a rename callback; with onRename null, as the learning
        // list passes, the field never shows and the rename button is never offered.
        if (editing.value && onRename != null) {
            // Remembered inside this branch, so each entry into edit mode gets a new requester.
            val focus = remember { FocusRequester() }
            // The key handler receives the callback, the conversation and both state holders, so
            // it can hand the draft to onRename or restore it and clear the editing flag.
            BasicTextField(
                value = draftTitle.value,
                onValueChange = { draftTitle.value = it },
                singleLine = true,
                textStyle = m.titleStyle.copy(color = textMain),
                cursorBrush = SolidColor(seafoam),
                modifier = Modifier.weight(1f).focusRequester(focus)
                    .onPreviewKeyEvent(ConversationItemRenameKeyHandler(onRename, conversation, draftTitle, editing))
                    .testTag("renameField"),
            )
            // Keyed on Unit, this runs once each time the field enters composition, moving focus
            // into it so typing starts at once.
            LaunchedEffect(Unit) { focus.requestFocus() }
        } else {
            // Unselected titles use the secondary colour; a long title is cut to one line with an
            // ellipsis.
            Text(
                conversation.title,
                Modifier.weight(1f),
                color = if (isSelected) textMain else textSecondary,
                style = m.titleStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isRunning) {
            Spacer(Modifier.width(m.spinnerGap))
            // The stroke is a quarter of the spinner size, so both scale together when the metrics
            // change.
            CircularProgressIndicator(Modifier.size(m.spinnerSize), color = seafoam, strokeWidth = m.spinnerSize / 4)
        }
        // The actions show for the hovered or the selected row, but never while the title is being
        // edited.
        if ((hovered || isSelected) && !editing.value) {
            if (onRename != null) {
                // The draft is reset to the current title before editing starts, so text left from
                // an earlier edit never reappears.
                IconButton(onClick = { draftTitle.value = conversation.title; editing.value = true }, Modifier.size(m.actionSize).testTag("rename")) {
                    Icon(Icons.Filled.Edit, I18n.strings["sidebar.rename"], Modifier.size(m.actionIconSize), tint = textMuted)
                }
            }
            // Delete goes straight to onDelete; any confirmation is up to the caller.
            IconButton(onClick = onDelete, Modifier.size(m.actionSize).testTag("delete")) {
                Icon(Icons.Filled.Delete, I18n.strings["sidebar.delete"], Modifier.size(m.actionIconSize), tint = textMuted)
            }
        }
    }
}
