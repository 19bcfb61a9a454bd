/*
 * Draws a dismissible amber warning card for MCP servers that failed to connect. It reads the
 * failure list, the dismissed flag and the connecting flag from a ChatController, and sends Retry
 * and dismiss clicks back to it. Each failure line pairs the server name with the first line of
 * its error message, which comes from headline. The card lists at most five servers and ends with
 * a localized count of any others. All visible text comes from I18n.strings.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/** Amber warning token used for the MCP warning visuals. */
internal val WarningAmber = Color(0xFFFBBF24)

/** Keep the banner compact: list at most this many failing servers inline. */
private const val MAX_LISTED_FAILURES = 5

/** First line of a possibly multi-line [message], with a marker when it had more. */
fun headline(message: String): String {
    // Trimming first removes leading and trailing blank lines, so the newline test below only sees
    // line breaks inside the text. For example, "  timeout\n  at foo\n" trims to "timeout\n  at
    // foo" and becomes "timeout …", while "refused\n" trims to "refused" and gets no marker.
    val trimmed = message.trim()
    // The first non-blank line is picked, so "a\n\nb" gives "a". A blank message trims to "",
    // finds no non-blank line, falls back to "" and returns "".
    val first = trimmed.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: trimmed
    return if (trimmed.contains('\n')) "$first …" else first
}

/**
 * A non-destructive, dismissible amber warning shown when one or more enabled
 * MCP servers fail to connect.
 *
 * It reports the failures and offers **Retry** of the failed servers plus
 * dismiss. Retry is disabled while MCP servers are connecting.
 *
 * Rendered only when failures exist and the warning hasn't been dismissed.
 * When both conditions flip, the [AnimatedVisibility] handles the exit
 * animation before removing the content from composition.
 */
@Composable
fun McpWarningBanner(
    controller: ChatController,
    modifier: Modifier = Modifier
) {
    // The failure list is read once per composition, so the visibility check and the capped list
    // below use the same snapshot. The banner shows only when there are failures and the user
    // hasn't dismissed it.
    val failures = controller.mcpFailures
    val strings = I18n.strings
    val isVisible = failures.isNotEmpty() && !controller.isMcpWarningDismissed

    // AnimatedVisibility keeps the content composed while the fade-and-shrink exit runs. It
    // removes the content only after the animation ends.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically()
    ) {
        // The content lambda still runs during the exit animation. If the exit started because the
        // failures cleared, this check skips drawing an empty card. If it started because of a
        // dismiss, the full card stays visible while it fades.
        if (failures.isNotEmpty()) {
            // With 8 failures, shown holds the first 5 and hidden is 3, which feeds the "more"
            // line below. With 3 failures, hidden is 0 and that line is skipped.
            val shown = failures.take(MAX_LISTED_FAILURES)
            val hidden = failures.size - shown.size

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = bgPrompt,
                border = BorderStroke(1.dp, WarningAmber.copy(alpha = 0.4f))
            ) {
                // SpaceBetween with a weight(1f) leading row gives the text block whatever width
                // the trailing buttons leave. Long server lines then wrap instead of pushing Retry
                // and dismiss off the card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Leading: icon + title block; trailing: actions
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Leading: amber icon badge
                        Surface(
                            modifier = Modifier.size(36.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = WarningAmber.copy(alpha = 0.15f),
                            border = BorderStroke(1.dp, WarningAmber.copy(alpha = 0.3f))
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // The icon has no contentDescription because it is decorative; the
                                // title text next to it carries the meaning.
                                Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(18.dp), tint = WarningAmber)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        // Title + optional per-server lines
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Title
                            Text(
                                text = strings.get("chat.mcpWarningTitle"),
                                color = textMain,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.height(2.dp))

                            // Hint line
                            Text(
                                text = strings.get("chat.mcpWarningHint"),
                                color = textMuted,
                                style = MaterialTheme.typography.bodySmall
                            )

                            // Per-server failure lines (capped)
                            Spacer(Modifier.height(6.dp))
                            // Each failure's reason is the headline of its error message. A null
                            // errorMessage uses the localized unknown-reason string instead, so
                            // every entry has a reason to show.
                            shown.forEach { f ->
                                val reason = f.errorMessage?.let { headline(it) }
                                    ?: strings.get("chat.mcpWarningUnknownReason")
                                Text(
                                    text = strings.format("chat.mcpWarningEntry", f.config.name, reason),
                                    color = textMuted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // This line appears only when more than MAX_LISTED_FAILURES servers
                            // failed. It shows a count rather than names so the card's height
                            // stays bounded.
                            if (hidden > 0) {
                                Text(
                                    text = strings.format("chat.mcpWarningMore", hidden),
                                    color = textMuted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }

                    // Trailing: Retry button + dismiss icon
                    Spacer(Modifier.width(12.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Keying remember on controller keeps the same click lambda across
                        // recompositions. A new lambda is made only when a different controller
                        // instance is passed in.
                        val onRetry = remember(controller) {
                            { controller.retryFailedMcpServers() }
                        }
                        // Retry is disabled while controller.mcpConnecting is true, so a new retry
                        // can't be started while servers are still connecting.
                        Button(
                            onClick = onRetry,
                            modifier = Modifier.heightIn(min = 32.dp),
                            enabled = !controller.mcpConnecting,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = seafoam.copy(alpha = 0.1f),
                                contentColor = seafoam
                            ),
                            border = BorderStroke(1.dp, seafoam.copy(alpha = 0.3f)),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            Text(
                                strings.get("chat.mcpWarningRetry"),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        Spacer(Modifier.width(6.dp))

                        // This uses the same remember keying as Retry. The dismiss lambda is
                        // stable for a given controller.
                        val onDismiss = remember(controller) {
                            { controller.dismissMcpWarning() }
                        }
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.size(28.dp)
                        ) {
                            // Unlike the decorative warning icon, this icon is the only content of
                            // an action button. It therefore gets a localized description for
                            // accessibility services.
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = strings.get("chat.mcpWarningDismiss"),
                                modifier = Modifier.size(16.dp),
                                tint = textMuted
                            )
                        }
                    }
                }
            }
        }
    }
}
