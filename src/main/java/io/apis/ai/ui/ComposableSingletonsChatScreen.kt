/*
 * Holds fixed composable lambdas for the chat screen, each built once and reused: one lazy-list
 * item showing compression progress, and three close icons used to remove an attachment, an image
 * or a document.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.apis.ai.i18n.I18n
import io.apis.ai.ui.components.CompressionProgressBubble

object ComposableSingletonsChatScreen {
  /**
   * Must run inside a lazy list item scope; it adds 14 dp of space below the progress bubble.
   */
  internal val compressionItem: @Composable LazyItemScope.() -> Unit = {
    CompressionProgressBubble()
    Spacer(Modifier.size(14.dp))
  }

  /**
   * The text for key common.remove becomes the icon's content description and is looked up each
   * time it composes.
   */
  internal val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Close,
      I18n.strings.get("common.remove"),
      Modifier.size(12.dp),
      tint = seafoamBright
    )
  }

  /**
   * Has the same 12 dp size, tint and label as removeAttachmentIcon, but is kept as its own value.
   */
  internal val removeImageIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Close,
      I18n.strings.get("common.remove"),
      Modifier.size(12.dp),
      tint = seafoamBright
    )
  }

  internal val removeDocumentIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Close,
      I18n.strings.get("common.remove"),
      Modifier.size(12.dp),
      tint = seafoamBright
    )
  }
}
