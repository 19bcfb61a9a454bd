/*
 * Shows a dismissible banner while the chat controller reports either a render safe-mode report or
 * an active render fallback. Title and hint come from I18n keys, and the safe-mode wording wins
 * when both conditions hold, with the report text put into its hint. The close button clears both
 * controller conditions together, which makes the visibility test false so AnimatedVisibility
 * fades and collapses the banner.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

@Composable
fun RenderFallbackBanner(
    controller: ChatController,
    modifier: Modifier = Modifier
) {
    val str = I18n.strings
    val safeModeReport = controller.renderSafeModeReport
    val isSafeMode = safeModeReport != null
    // Safe mode takes priority: if a report exists and the fallback is also active, the safe-mode
    // title is shown, not the fallback one.
    val title = if (isSafeMode) str.get("chat.renderSafeModeTitle") else str.get("chat.renderFallbackTitle")
    // Testing the local value rather than isSafeMode lets Kotlin treat safeModeReport as non-null
    // inside this branch when it is passed to format.
    val message = if (safeModeReport != null) {
        str.format("chat.renderSafeModeHint", safeModeReport)
    } else {
        str.get("chat.renderFallbackHint")
    }

    // Text is chosen outside this block, so if safe mode is dismissed while the fallback stays
    // active, the banner remains visible and switches to the fallback title and hint.
    AnimatedVisibility(
        visible = isSafeMode || controller.renderFallbackActive,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically()
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = bgPrompt,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, seafoam.copy(alpha = 0.4f))
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                // The weight gives this inner row all width left over after the spacer and close
                // button, so long hints wrap here and never push the button off the edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.Top
                ) {
                    // A 36dp tile tinted with translucent seafoam frames the 16dp app mark, which
                    // the Box centers.
                    Surface(
                        color = seafoam.copy(alpha = 0.15f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, seafoam.copy(alpha = 0.3f)),
                        modifier = Modifier.size(36.dp)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            ApisMark(size = 16.dp)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = title,
                            color = textMain,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = message,
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Keyed on the controller, the same click lambda is reused across recompositions
                // and rebuilt only when a different controller is passed.
                val dismiss = remember(controller) {
                    {
                        // Both conditions are cleared on one click; clearing only one would leave
                        // the banner showing whenever both were active.
                        controller.dismissRenderSafeMode()
                        controller.dismissRenderFallback()
                    }
                }
                IconButton(
                    onClick = dismiss,
                    modifier = Modifier.size(28.dp)
                ) {
                    // The localized content description gives screen readers a label for this
                    // icon-only button.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = str.get("chat.renderFallbackDismiss"),
                        modifier = Modifier.size(16.dp),
                        tint = textMuted
                    )
                }
            }
        }
    }
}

/** The app's mark (the tray icon image) at [size]. */
@Composable
private fun ApisMark(size: Dp) {
    // The image is loaded by path from resources and has no content description, since the title
    // and hint beside it already carry the banner's meaning.
    Image(painterResource("logo-app-icon.png"), contentDescription = null, modifier = Modifier.size(size))
}
