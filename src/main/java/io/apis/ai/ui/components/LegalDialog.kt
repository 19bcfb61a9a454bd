/*
 * Shows a modal legal-information dialog whose body text comes from class-path resources under the
 * legal folder. The selected LegalSection is kept as Compose state, and picking a tab changes it.
 * That change makes the remembered text reload through readLegalResource for that entry's resource
 * name. When loading yields null, the body falls back to a localized load-failure message instead
 * of staying empty. Every label is looked up through I18n.strings, and the footer has two buttons
 * that open fixed web pages through BrowserUtil, plus a close button.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.seafoamBright
import io.apis.ai.ui.seafoamSoft
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted
import io.apis.ai.util.BrowserUtil

/**
 * The dialog has no visibility flag of its own: the caller shows it by composing it and hides it
 * by dropping it from composition in onDismiss. Because the selection uses remember rather than
 * saved state, each new appearance starts on IMPRINT.
 */
@Composable
fun LegalDialog(onDismiss: () -> Unit) {
    val strings = I18n.strings
    var section by remember { mutableStateOf(LegalSection.IMPRINT) }
    // Keyed on section, so the resource is read again only when the selection changes, not on
    // every recomposition. The read runs synchronously during composition, and a null result is
    // cached the same way as loaded text.
    val text = remember(section) {
        readLegalResource(section.resource)
    }

    // Dismiss requests raised by the dialog window itself go straight to onDismiss, the same
    // callback used by both close buttons below.
    Dialog(onDismissRequest = onDismiss) {
        // Width is capped at 780dp but not fixed, so the card shrinks in narrower windows.
        Surface(
            modifier = Modifier.widthIn(max = 780.dp),
            shape = RoundedCornerShape(16.dp),
            color = bgSurface,
            border = BorderStroke(1.dp, borderPrompt),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title column all remaining width, which keeps the close
                    // icon pinned to the right edge however long the localized title is.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            strings.get("legal.dialogTitle"),
                            color = textMain,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            strings.get("legal.dialogSubtitle"),
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = strings.get("legal.close"), tint = textMuted)
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Static hint box above the tabs; its text changes only with the language, not
                // with the selected section.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = seafoamSoft.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, seafoam.copy(alpha = 0.35f)),
                ) {
                    Text(
                        strings.get("legal.externalFlowHint"),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Builds one tab per LegalSection entry in declaration order. Each tab has
                    // weight(1f), so they share the row width equally. Clicking a tab only writes
                    // section, and that single write drives both the highlight here and the text
                    // reload above.
                    LegalSection.entries.forEach { entry ->
                        val selected = entry == section
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { section = entry },
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) seafoamSoft else Color.Transparent,
                            border = BorderStroke(1.dp, if (selected) seafoam.copy(alpha = 0.5f) else borderPrompt),
                        ) {
                            // entry.key is an I18n key, not display text. maxLines = 1 keeps every
                            // tab the same height, so a long translation is cut instead of
                            // wrapping.
                            Text(
                                strings.get(entry.key),
                                color = if (selected) seafoamBright else textMuted,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = borderPrompt)
                // Lets the user select and copy the legal text.
                SelectionContainer {
                    // Height stays between 220dp and 420dp, so switching sections resizes the
                    // dialog only within that range, and longer text scrolls inside. Because
                    // padding comes after verticalScroll, the top gap is part of the scrolled
                    // content and scrolls away with it.
                    Text(
                        text = text ?: strings.get("legal.loadFailed"),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 220.dp, max = 420.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(top = 12.dp),
                    )
                }

                Spacer(Modifier.height(16.dp))
                HorizontalDivider(color = borderPrompt)
                Spacer(Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Opens a fixed web page regardless of which section is selected; the next
                    // button does the same for its own page.
                    OutlinedButton(
                        onClick = {
                            BrowserUtil.openWebsite("https://legal.example/impressum.html")
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = seafoam.copy(alpha = 0.1f),
                            contentColor = seafoam,
                        ),
                        border = BorderStroke(1.dp, seafoam.copy(alpha = 0.3f)),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(strings.get("legal.openImprintOnline"))
                    }
                    OutlinedButton(
                        onClick = {
                            BrowserUtil.openWebsite("https://legal.example/datenschutz.html")
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = seafoam.copy(alpha = 0.1f),
                            contentColor = seafoam,
                        ),
                        border = BorderStroke(1.dp, seafoam.copy(alpha = 0.3f)),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(strings.get("legal.openPrivacyOnline"))
                    }
                    // This weighted spacer takes up the free width, pushing the close button to
                    // the right end of the footer.
                    Spacer(Modifier.weight(1f))
                    // A second close path with the same effect as the header icon.
                    Button(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = seafoam, contentColor = Color(0xFF0F171C)),
                    ) {
                        Text(strings.get("legal.close"), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Returns the whole resource as UTF-8 text, or null if no resource named legal/<name> is on the
 * class path or if opening or reading it throws. The dialog treats both null cases the same way;
 * for example, a resource name "a.txt" is looked up as "legal/a.txt".
 */
private fun readLegalResource(name: String): String? =
    try {
        // The class loader resolves the path from the class-path root with no leading slash and
        // returns null for a missing resource; ?. then yields null without reading. use closes the
        // stream after readText, even if decoding fails partway.
        LegalResources::class.java.classLoader.getResourceAsStream("legal/$name")
            ?.use { stream -> stream.reader(Charsets.UTF_8).readText() }
    } catch (e: Exception) {
        null
    }
