/*
 * Shows a modal dialog that lists the controller's manual skills as checkable rows, so the user
 * can switch each one on or off. The active ids are read from the controller during composition,
 * and every tap goes back through toggleActiveSkill, so a checkbox's state comes from the
 * controller rather than from local state. The header icon, the bottom button and the dialog's own
 * dismiss request (back press or outside tap) all just call onDismiss, and the caller decides when
 * to stop showing the dialog.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

@Composable
fun SkillsPickerDialog(controller: ChatController, onDismiss: () -> Unit) {
  val s = I18n.strings
  val skills = controller.manualSkills
  // The ids are turned into a set so each row's membership check is a lookup. Because they are
  // read here, a row shows a toggle only after this function recomposes and reads them again.
  val active = controller.activeSkillIds.toSet()

  Dialog(onDismissRequest = onDismiss) {
    Surface(
      shape = RoundedCornerShape(16.dp),
      color = bgSurface,
      border = BorderStroke(1.dp, borderPrompt),
      modifier = Modifier.widthIn(max = 520.dp)
    ) {
      Column(modifier = Modifier.padding(20.dp)) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // weight(1f) gives the title column the width left over after the close button, so a
          // long title wraps instead of pushing the button out.
          Column(modifier = Modifier.weight(1f)) {
            Text(s.get("chat.skillsTitle"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = textMain)
            Text(s.get("chat.skillsSubtitle"), style = MaterialTheme.typography.bodySmall, color = textMuted)
          }
          IconButton(onClick = onDismiss) {
            Icon(Icons.Filled.Close, contentDescription = s.get("common.close"), tint = textMuted)
          }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // With no manual skills, a hint takes the place of the whole list.
        if (skills.isEmpty()) {
          Text(s.get("chat.attachNoSkills"), style = MaterialTheme.typography.bodySmall, color = textMuted)
        } else {
          // The list is capped at 380dp and scrolls, so a long list still leaves the bottom close
          // button on screen.
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .heightIn(max = 380.dp)
              .verticalScroll(rememberScrollState())
          ) {
            // The row click and the checkbox both call the same toggle by id, so tapping the name
            // or the box flips the skill once. The checkbox ignores the boolean it is handed.
            skills.forEach { skill ->
              Row(
                modifier = Modifier
                  .fillMaxWidth()
                  .clickable { controller.toggleActiveSkill(skill.id) }
                  .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
              ) {
                Checkbox(
                  checked = skill.id in active,
                  onCheckedChange = { controller.toggleActiveSkill(skill.id) }
                )
                Spacer(modifier = Modifier.width(4.dp))
                Column(modifier = Modifier.weight(1f)) {
                  Text(skill.name, style = MaterialTheme.typography.bodyMedium, color = textMain)
                  // A blank description is skipped so a name-only skill takes one line. Longer
                  // descriptions are cut at two lines.
                  if (skill.description.isNotBlank()) {
                    Text(
                      skill.description,
                      style = MaterialTheme.typography.labelSmall,
                      color = textMuted,
                      maxLines = 2
                    )
                  }
                }
              }
            }
          }
        }

        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
          // Calls the same onDismiss as the header icon.
          TextButton(onClick = onDismiss) { Text(s.get("common.close")) }
        }
      }
    }
  }
}
