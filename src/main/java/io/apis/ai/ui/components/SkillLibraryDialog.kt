/*
 * Shows a dialog for importing skills, listing a fixed curated catalog together with the skills
 * found in a repository the user loads, and marking those already present. One search query
 * filters both lists. The two network actions, `importFrom` and `loadRepo`, run in the
 * composable's coroutine scope and share the `importing` flag, so only one request runs at a time
 * and every action button is disabled until it ends. A successfully imported skill goes to
 * `onImported`, and a failure sets a message shown under the input rows. `SkillRow` draws each
 * entry; a row counts as added when the slug of its name is in `existingIds`.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.apis.ai.engine.RepoSkill
import io.apis.ai.engine.SkillImporter
import io.apis.ai.i18n.I18n
import io.apis.ai.model.Skill
import io.apis.ai.model.SkillLibrary
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.bgMain
import io.apis.ai.ui.bgSurface
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted
import io.apis.ai.util.BrowserUtil
import kotlinx.coroutines.launch

// Dialog der Skill-Bibliothek: zeigt kuratierte Quellen und Skills eines Repos
// und importiert ausgewaehlte Skills.
@Composable
fun SkillLibraryDialog(
    existingIds: Set<String>,
    onImported: (Skill) -> Unit,
    onDismiss: () -> Unit
) {
    val strings = I18n.strings
    val scope = rememberCoroutineScope()
    // The single search text that filters both the repository results and the curated catalog.
    var filter by remember { mutableStateOf("") }
    var source by remember { mutableStateOf("") }
    var repo by remember { mutableStateOf("") }
    var repoSkills by remember { mutableStateOf<List<RepoSkill>>(emptyList()) }
    // Trimmed repository string from the last successful load, shown as the source label on repo
    // rows; editing the `repo` field afterwards does not change it.
    var loadedRepo by remember { mutableStateOf("") }
    // Shared busy flag for both `importFrom` and `loadRepo`; it gates the buttons, the row add
    // buttons and the progress line.
    var importing by remember { mutableStateOf(false) }
    // Null hides the error text; each new request clears it before starting.
    var error by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition, e.g. "  PDF " becomes "pdf"; a blank query lets every
    // entry through.
    val query = filter.trim().lowercase()
    // Curated entries match on a case-insensitive substring of name, description or source.
    val filtered = SkillLibrary.entries.filter {
        query.isBlank() ||
            it.name.lowercase().contains(query) ||
            it.description.lowercase().contains(query) ||
            it.source.lowercase().contains(query)
    }
    // Repo skills are matched on name only, because their rows are drawn without a description.
    val repoFiltered = repoSkills.filter {
        query.isBlank() || it.name.lowercase().contains(query)
    }

    // The flag is set synchronously before launching, so a second click in the same frame hits the
    // guard and returns. The coroutine hands the imported skill to `onImported`, or stores the
    // exception message (with a German fallback when it is null), and always clears the flag in
    // `finally`. The dialog is not closed here; that is left to the caller.
    fun importFrom(requested: String) {
        if (importing || requested.isBlank()) return
        importing = true
        error = null
        scope.launch {
            try {
                // The direct-import field passes its text untrimmed, while list rows pass their
                // `rawUrl`.
                val skill = SkillImporter.importFromSource(requested)
                onImported(skill)
            } catch (e: Exception) {
                error = e.message ?: "Import fehlgeschlagen"
            } finally {
                importing = false
            }
        }
    }

    // Uses the same guard and busy flag as `importFrom`, so loading and importing exclude each
    // other.
    fun loadRepo(requested: String) {
        if (importing || requested.isBlank()) return
        importing = true
        error = null
        scope.launch {
            try {
                // `repoSkills` and `loadedRepo` are replaced only on success; on failure the
                // previous list and its label stay visible with the error.
                repoSkills = SkillImporter.listRepoSkills(requested)
                loadedRepo = requested.trim()
            } catch (e: Exception) {
                error = e.message ?: "Repo konnte nicht geladen werden"
            } finally {
                importing = false
            }
        }
    }

    // The coroutine scope comes from `rememberCoroutineScope`, so it is cancelled when the caller
    // removes this dialog from composition.
    Dialog(onDismissRequest = onDismiss) {
        // The width is capped at 760 dp, so the dialog does not stretch across wide windows.
        Surface(
            modifier = Modifier.widthIn(max = 760.dp),
            shape = RoundedCornerShape(16.dp),
            color = bgSurface,
            border = androidx.compose.foundation.BorderStroke(1.dp, borderPrompt)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            strings.get("skills.libraryTitle"),
                            color = textMain,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            strings.get("skills.librarySubtitle"),
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Opens an external directory page in the browser; it changes no dialog state.
                    TextButton(onClick = { BrowserUtil.openWebsite("https://mcp.directory/skills") }) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(strings.get("skills.browseOnline"), color = textMuted)
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, strings.get("common.close"), tint = textMuted)
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Every keystroke updates `filter`, which recomputes `query` and both filtered
                // lists on the next recomposition.
                OutlinedTextField(
                    value = filter,
                    onValueChange = { filter = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.get("skills.searchLabel")) },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true
                )

                Spacer(Modifier.height(10.dp))
                // Repository laden: listet die Skills eines Repos auf
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = repo,
                        onValueChange = { repo = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(strings.get("skills.repoLabel")) },
                        placeholder = { Text(strings.get("skills.repoHint"), color = textMuted) },
                        singleLine = true
                    )
                    Spacer(Modifier.width(8.dp))
                    // The enabled state mirrors the guard in `loadRepo`; the raw field text is
                    // passed, and `loadRepo` trims it only for the label.
                    Button(
                        onClick = { loadRepo(repo) },
                        enabled = !importing && repo.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = seafoam, contentColor = bgMain)
                    ) {
                        Icon(Icons.Filled.Search, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(strings.get("skills.repoLoad"))
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Direktimport aus einer Quelle
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = source,
                        onValueChange = { source = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(strings.get("skills.importLabel")) },
                        placeholder = { Text(strings.get("skills.importHint"), color = textMuted) },
                        singleLine = true
                    )
                    Spacer(Modifier.width(8.dp))
                    // The enabled state mirrors the guard in `importFrom`, so the button is greyed
                    // out while either kind of request runs.
                    Button(
                        onClick = { importFrom(source) },
                        enabled = !importing && source.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = seafoam, contentColor = bgMain)
                    ) {
                        Icon(Icons.Filled.CloudDownload, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(strings.get("skills.import"))
                    }
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    // The message is inserted into the localized `skills.importError` template,
                    // including for repository load failures.
                    Text(strings.format("skills.importError", it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // One spinner serves both loading and importing, since both set the same flag.
                if (importing) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = seafoam)
                        Spacer(Modifier.width(8.dp))
                        Text(strings.get("skills.importing"), color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }

                Spacer(Modifier.height(12.dp))
                // The results area is capped at 400 dp and scrolls, with repository results placed
                // above the curated catalog.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Repo-Ergebnisse oben, falls geladen
                    if (repoSkills.isNotEmpty()) {
                        // The section depends on the unfiltered list, so a filter that removes
                        // every repo match still shows the header with a count of 0 and the
                        // no-results text. A load that returns an empty list hides the section
                        // entirely.
                        Text(
                            strings.format("skills.repoResults", repoFiltered.size),
                            color = seafoam,
                            style = MaterialTheme.typography.labelMedium
                        )
                        repoFiltered.forEach { rs ->
                            val id = SkillImporter.slug(rs.name)
                            // An empty description makes `SkillRow` skip the description line; the
                            // source shown is the repository string from the last load.
                            SkillRow(
                                name = rs.name,
                                description = "",
                                source = loadedRepo,
                                added = id in existingIds,
                                enabled = !importing,
                                onAdd = { importFrom(rs.rawUrl) }
                            )
                        }
                        if (repoFiltered.isEmpty()) {
                            Text(strings.get("skills.noResults"), color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(4.dp))
                    }

                    Text(
                        strings.get("skills.curatedHeader"),
                        color = textMuted,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Every curated entry imports from its `rawUrl`, so catalog imports and repo
                    // imports both go through `importFrom`.
                    filtered.forEach { entry ->
                        val id = SkillImporter.slug(entry.name)
                        SkillRow(
                            name = entry.name,
                            description = entry.description,
                            source = entry.source,
                            added = id in existingIds,
                            enabled = !importing,
                            onAdd = { importFrom(entry.rawUrl) }
                        )
                    }
                    // Shown only when the query excludes every curated entry, since the unfiltered
                    // catalog is not checked here.
                    if (filtered.isEmpty()) {
                        Text(strings.get("skills.noResults"), color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Draws one entry as a bordered card, with name, optional description and source on the left and
 * an add button on the right. The caller decides `added` and `enabled`; this row only shows them
 * and forwards clicks to `onAdd`.
 */
@Composable
private fun SkillRow(
    name: String,
    description: String,
    source: String,
    added: Boolean,
    enabled: Boolean,
    onAdd: () -> Unit
) {
    val strings = I18n.strings
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        border = androidx.compose.foundation.BorderStroke(1.dp, borderPrompt)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = textMain, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // Descriptions are limited to three lines so long texts keep the cards compact;
                // blank ones are omitted.
                if (description.isNotBlank()) {
                    Text(description, color = textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                }
                // A blank source hides the label line instead of leaving an empty gap.
                if (source.isNotBlank()) {
                    Text(source, color = seafoam, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The button works only when the skill is not yet added and no request is running; for
            // an added skill the icon, its description and its tint switch to the muted check
            // state.
            IconButton(onClick = onAdd, enabled = !added && enabled) {
                Icon(
                    if (added) Icons.Filled.Check else Icons.Filled.Add,
                    if (added) strings.get("skills.added") else strings.get("skills.add"),
                    tint = if (added) textMuted else seafoam
                )
            }
        }
    }
}
