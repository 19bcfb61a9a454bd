/*
 * Draws a round, shadowed button with a down arrow that calls the caller's onClick when clicked.
 * One interaction source drives both hover tracking and clicks, and the hover state sets the
 * outline's alpha on each recomposition.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam

/**
 * Circular floating "scroll to latest" button with a seafoam outline that
 * brightens while hovered.
 */
@Composable
fun ScrollToBottomFab(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one source across recompositions; a new one each time would drop the hover
    // state.
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true only because hoverable below reports to this same source.
    val isHovered by interactionSource.collectIsHoveredAsState()
    // For example, the outline alpha is 0.45 at rest and 0.8 under the pointer.
    val borderColor = seafoam.copy(alpha = if (isHovered) 0.8f else 0.45f)

    // With indication set to null, no ripple is drawn, so the brighter outline is the only hover
    // feedback.
    Surface(
        modifier = modifier
            .hoverable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        shape = CircleShape,
        color = bgSurface,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, borderColor),
    ) {
        // When the modifier sets no size, this 36dp box sets the circle's size and centers the
        // arrow.
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = I18n.strings["chat.scrollToBottom"], tint = seafoam)
        }
    }
}
