/*
 * Holds two fixed composable lambdas for the script screen: a close icon for deleting an argument,
 * and hint text for the script path field.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.apis.ai.i18n.I18n

object ComposableSingletonsScriptScreen {
  /**
   * A 14 dp icon tinted textMuted, labelled by key script.delete.
   */
  internal val deleteArgumentIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Close,
      I18n.strings.get("script.delete"),
      Modifier.size(14.dp),
      tint = textMuted
    )
  }

  /**
   * A fixed example path that is not taken from I18n.
   */
  internal val scriptPathPlaceholder: @Composable () -> Unit = {
    Text("/home/user/Dokumente/AI/script.sh")
  }
}
