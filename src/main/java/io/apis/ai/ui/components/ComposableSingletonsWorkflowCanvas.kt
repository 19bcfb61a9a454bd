/*
 * Holds the fixed composable lambdas for the workflow canvas: a floating banner with a connect
 * hint, and three 16dp icons for fit view, zoom out and zoom in. Each lambda is built once as a
 * field of a singleton object, so the same instance can be passed wherever it is needed. The
 * banner draws the hint content inside a rounded, bordered surface. All label and description text
 * is read from I18n.strings when the lambda is composed, not when the object is created.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

internal object ComposableSingletonsWorkflowCanvas {
  @JvmField
  internal val connectHintBanner: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    // Reading connectHintContent before its declaration works because it is only read when this
    // lambda runs, after the object is fully initialized. The AnimatedVisibilityScope receiver
    // goes unused.
    Surface(shape = RoundedCornerShape(20.dp), color = bgSurface.copy(alpha = 0.95f), border = BorderStroke(1.dp, seafoam.copy(alpha = 0.6f)), shadowElevation = 6.dp, content = connectHintContent)
  }

  @JvmField
  internal val connectHintContent: @Composable () -> Unit = @Composable {
    // This row is passed as the Surface content, so its padding is measured inside the banner's
    // rounded border.
    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // A circular background on a square 8dp box draws a dot in the same accent color as the
      // banner border.
      Box(modifier = Modifier.size(8.dp).background(seafoam, CircleShape))
      Spacer(modifier = Modifier.Companion.width(8.dp))
      Text(text = I18n.strings.get("workflowEditor.connectHint"), color = textMain, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
    }
  }

  @JvmField
  internal val fitViewIcon: @Composable () -> Unit = @Composable {
    // The fit-view icon is tinted seafoam, while both zoom icons use textMuted, so this action
    // stands out.
    Icon(imageVector = Icons.Filled.CenterFocusStrong, contentDescription = I18n.strings.get("workflowEditor.fitView"), modifier = Modifier.size(16.dp), tint = seafoam)
  }

  @JvmField
  internal val zoomOutIcon: @Composable () -> Unit = @Composable {
    // The localized contentDescription gives assistive services a label, since these icons show no
    // visible text.
    Icon(imageVector = Icons.Filled.Remove, contentDescription = I18n.strings.get("workflowEditor.zoomOut"), modifier = Modifier.size(16.dp), tint = textMuted)
  }

  @JvmField
  internal val zoomInIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Add, contentDescription = I18n.strings.get("workflowEditor.zoomIn"), modifier = Modifier.size(16.dp), tint = textMuted)
  }
}
