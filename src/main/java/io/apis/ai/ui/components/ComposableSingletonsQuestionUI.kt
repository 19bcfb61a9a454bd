/*
 * Keeps small, fixed pieces of question and chat UI as composable lambdas stored in vals, so every
 * caller reuses the same lambda instance rather than building a new one. Callers pass them as slot
 * content or invoke them directly. Each label resolves its text through I18n.strings by key while
 * composing, so the words follow whatever that lookup returns.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.apis.ai.i18n.I18n
import io.apis.ai.ui.seafoam

internal object ComposableSingletonsQuestionUI {
  /**
   * Badge layout is a star icon, a 3.dp gap, then the label, all tinted seafoam so the icon and
   * text read as one unit.
   */
  internal val recommendedBadge: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
      // The null contentDescription makes accessibility services skip the icon, leaving the
      // adjacent Text to convey the meaning.
      Icon(
          imageVector = Icons.Filled.Star,
          contentDescription = null,
          modifier = Modifier.size(11.dp),
          tint = seafoam
      )
      Spacer(modifier = Modifier.width(3.dp))
      Text(
          text = I18n.strings.get("question.recommended"),
          color = seafoam,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelSmall
      )
    }
  }

  internal val yourAnswerLabel: @Composable () -> Unit = {
    Text(text = I18n.strings.get("question.yourAnswer"), style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * The LazyItemScope receiver means this lambda can only be invoked inside a lazy list item, for
   * example as an item's content.
   */
  internal val dividerItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
  }

  /**
   * Mirrors the badge layout at a larger scale (15.dp icon, 6.dp gap), using the theme's error
   * color for both the icon and the text.
   */
  internal val stopResponseLabel: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(
          imageVector = Icons.Filled.Stop,
          contentDescription = null,
          modifier = Modifier.size(15.dp),
          tint = MaterialTheme.colorScheme.error
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(
          text = I18n.strings.get("chat.stopResponse"),
          color = MaterialTheme.colorScheme.error,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelMedium
      )
    }
  }
}
