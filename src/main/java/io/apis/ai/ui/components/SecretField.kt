package io.apis.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.seafoamBright
import io.apis.ai.ui.textMuted

/** Character the secret fields mask with while hidden (a single UTF-16 char). */
const val SECRET_MASK_CHAR = '•'

/**
 * The visual treatment for a secret field: fully visible when [revealed],
 * otherwise MASKED — the hidden state must mask via a password transformation,
 * NEVER clear the text.
 */
fun secretVisualTransformation(revealed: Boolean): VisualTransformation =
    if (revealed) VisualTransformation.None else PasswordVisualTransformation(SECRET_MASK_CHAR)

/**
 * Eye / eye-off toggle for a secret field. Collapsed, the field renders masked
 * via [secretVisualTransformation]; this button, placed beside the input,
 * flips its reveal state.
 */
@Composable
fun SecretVisibilityToggle(
    revealed: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = I18n.strings
    IconButton(
        onClick = onToggle,
        modifier = modifier.size(40.dp),
    ) {
        // The icon shows the action a tap performs: eye-off while revealed, because tapping hides,
        // and eye while masked.
        Icon(
            imageVector = if (revealed) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (revealed) {
                // The content description names that same action, so screen readers announce what
                // a tap does, not the current state.
                strings.get("settings.secretHide")
            } else {
                strings.get("settings.secretShow")
            },
            modifier = Modifier.size(20.dp),
            tint = if (revealed) seafoamBright else textMuted,
        )
    }
}

/**
 * A single-line secret input paired with an eye/eye-off reveal toggle so the
 * value can be made visible or hidden. The field uses the shared
 * [OutlinedTextField] defaults; secrets render MASKED when collapsed.
 */
@Composable
fun SecretTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
) {
    // Reveal state is local to this field and starts hidden, so the secret is masked again
    // whenever the field re-enters composition.
    var revealed by remember { mutableStateOf(false) }
    // Toggling only swaps the visual transformation. The value and onValueChange are untouched,
    // and numeric changes only the keyboard type, not which characters are accepted.
    OutlinedTextField(
        label = { Text(label) },
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        visualTransformation = secretVisualTransformation(revealed),
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number)
        else KeyboardOptions.Default,
        trailingIcon = {
            SecretVisibilityToggle(
                revealed = revealed,
                onToggle = { revealed = !revealed },
            )
        },
    )
}
