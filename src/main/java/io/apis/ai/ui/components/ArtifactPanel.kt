/*
 * Shows a fixed-width side panel that lists the chat's artifacts, newest first, with one card per
 * artifact. `ArtifactPanel` hands each artifact to `ArtifactCard`, which draws a shared header and
 * then picks a body by the artifact's kind: code with optional highlighting and a wrap toggle, an
 * SVG rendered in the background to a bitmap, or a PNG decoded through the thumbnail helper.
 * Preview state lives in `remember` blocks keyed on the artifact's content or id, so new source
 * resets it. Failed SVG renders and failed image decodes both show the same error view.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WrapText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.apis.ai.i18n.I18n
import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.ImageAttachment
import io.apis.ai.ui.apisMono
import io.apis.ai.ui.bgAside
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

import java.util.concurrent.CancellationException

import org.slf4j.LoggerFactory

/**
 * The only use of this logger is the warning for SVG previews that fail to render.
 */
private val log = LoggerFactory.getLogger("Apis.ArtifactPanel")

/**
 * Maximale Kantenlänge (in Pixeln) der Bild-Artifact-Vorschau.
 */
private const val ARTIFACT_THUMB_EDGE = 1024

/**
 * Seitenpanel mit den Kontext-Artifacts des Chats, neuestes zuerst; bei leerer
 * Liste ein Hinweis statt der Liste.
 */
@Composable
fun ArtifactPanel(artifacts: List<ChatArtifact>, modifier: Modifier = Modifier) {
    // Localized strings are looked up by key from this table, both here and in the nested
    // composables.
    val s = I18n.strings
    // The panel width is fixed at 320 dp, so every card, code block and preview below is sized
    // against that width minus padding.
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(bgAside),
        color = bgAside,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Brush, null, Modifier.size(18.dp), tint = seafoam)
                Spacer(Modifier.width(8.dp))
                Text(
                    s["rightPanel.preview"],
                    style = MaterialTheme.typography.titleMedium,
                    color = textMain,
                )
            }
            // Both plural keys and the list size go to `plural`, which picks the wording for the
            // count. This line is also shown when the list is empty, next to the empty-state hint
            // below.
            Text(
                s.plural("artifact.countOne", "artifact.countOther", artifacts.size),
                style = MaterialTheme.typography.labelSmall,
                color = textMuted,
            )
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            Spacer(Modifier.height(10.dp))

            // An empty list replaces the `LazyColumn` with a centered placeholder that fills the
            // rest of the panel.
            if (artifacts.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Code,
                            null,
                            Modifier.size(40.dp),
                            tint = textMuted.copy(alpha = 0.5f),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            s["artifact.emptyTitle"],
                            style = MaterialTheme.typography.bodySmall,
                            color = textMuted.copy(alpha = 0.7f),
                        )
                        Text(
                            s["artifact.emptyHint"],
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted.copy(alpha = 0.5f),
                        )
                    }
                }
            } else {
                // Items are keyed by `id`, so ids must be unique within the list, because
                // duplicate keys in a lazy list fail at runtime. The keys also keep each card's
                // remembered state, such as the wrap toggle, with the right artifact when newer
                // ones are added on top. For example, the input [A, B, C] is shown as C, B, A.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    // reversed() → neuestes Artifact ganz oben
                    items(artifacts.reversed(), key = { it.id }) { artifact ->
                        ArtifactCard(artifact)
                    }
                }
            }
        }
    }
}

@Composable
private fun ArtifactCard(artifact: ChatArtifact) {
    // One shape value is shared by the card's clip and its border so the two match.
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            ArtifactHeader(artifact)
            Spacer(Modifier.height(8.dp))
            // The body is chosen by the artifact's kind and matches the icon that `ArtifactHeader`
            // picks for the same kind.
            when (artifact) {
                is ChatArtifact.Code -> CodeArtifactView(artifact)
                is ChatArtifact.Svg -> SvgArtifactView(artifact)
                is ChatArtifact.Image -> ImageArtifactView(artifact)
            }
        }
    }
}

@Composable
private fun ArtifactHeader(artifact: ChatArtifact) {
    // This icon mapping uses the same three kinds as the body dispatch in `ArtifactCard`, so a new
    // kind has to be added in both places.
    val icon = when (artifact) {
        is ChatArtifact.Code -> Icons.Filled.Code
        is ChatArtifact.Svg -> Icons.Filled.Brush
        is ChatArtifact.Image -> Icons.Filled.Image
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(14.dp), tint = seafoam)
        Spacer(Modifier.width(6.dp))
        // `weight(1f)` gives the label all the row width left after the icon. With `maxLines` 1,
        // long labels are cut off with an ellipsis instead of pushing the row wider.
        Text(
            artifact.label,
            modifier = Modifier.weight(1f),
            color = textMain,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun CodeArtifactView(artifact: ChatArtifact.Code) {
    // The highlight result is cached until the content or language changes. It is null for
    // unsupported languages, and that null makes both layout branches fall back to plain monospace
    // text.
    val annotated = remember(artifact.content, artifact.language) {
        if (SyntaxHighlighter.isSupported(artifact.language)) {
            SyntaxHighlighter.highlight(artifact.content, artifact.language)
        } else {
            null
        }
    }
    // Zeilenumbruch an/aus, standardmäßig an; pro Artifact-id gemerkt.
    var wrap by remember(artifact.id) { mutableStateOf(true) }
    // Scroll-Zustände für beide Richtungen; horizontal nur ohne Umbruch genutzt.
    val hScroll = rememberScrollState()
    // Both layout branches use this one vertical scroll state, so switching wrap on or off reuses
    // the same scroll state instead of starting a new one.
    val vScroll = rememberScrollState()
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clicking the small framed icon flips `wrap`. The seafoam fill, border and tint show
            // that wrapping is on.
            Surface(
                modifier = Modifier.clickable { wrap = !wrap },
                shape = RoundedCornerShape(6.dp),
                color = if (wrap) seafoam.copy(alpha = 0.12f) else Color.Transparent,
                border = BorderStroke(
                    1.dp,
                    if (wrap) seafoam.copy(alpha = 0.4f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                ),
            ) {
                Icon(
                    Icons.Filled.WrapText,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(5.dp)
                        .size(13.dp),
                    tint = if (wrap) seafoam else textMuted,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            color = Color.Black.copy(alpha = 0.3f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)),
        ) {
            // With wrap on, the text is held to the box width and breaks long lines. The box grows
            // up to 400 dp high and scrolls vertically beyond that.
            if (wrap) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                        .verticalScroll(vScroll)
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The highlighted string carries its own styled spans, and `color` serves as
                    // the base for any text left unstyled.
                    if (annotated != null) {
                        Text(
                            annotated,
                            modifier = Modifier.fillMaxWidth(),
                            color = textMain,
                            fontSize = 11.sp,
                        )
                    } else {
                        Text(
                            artifact.content,
                            modifier = Modifier.fillMaxWidth(),
                            color = textMain,
                            fontSize = 11.sp,
                            fontFamily = apisMono,
                        )
                    }
                }
            } else {
                // Without wrap, `horizontalScroll` lets the content be as wide as its longest
                // line, and the `Text` here has no `fillMaxWidth`, so lines stay unbroken and
                // scroll sideways. The padding comes after both scroll modifiers, so it scrolls
                // along with the text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                        .verticalScroll(vScroll)
                        .horizontalScroll(hScroll)
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (annotated != null) {
                        Text(annotated, fontSize = 11.sp)
                    } else {
                        Text(
                            artifact.content,
                            color = textMain,
                            fontSize = 11.sp,
                            fontFamily = apisMono,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SvgArtifactView(artifact: ChatArtifact.Svg) {
    // Auf den SVG-Inhalt keyed: neuer Quelltext setzt den Renderzustand zurück.
    var bitmap by remember(artifact.content) { mutableStateOf<ImageBitmap?>(null) }
    // Like `bitmap`, these flags are keyed on the SVG source, so new content starts again with
    // loading on and no error.
    var error by remember(artifact.content) { mutableStateOf(false) }
    var loading by remember(artifact.content) { mutableStateOf(true) }

    // The effect restarts whenever the SVG source changes, which cancels any render still running.
    // It resets all three state values first so a stale bitmap or error is never shown with new
    // content.
    LaunchedEffect(artifact.content) {
        loading = true
        error = false
        bitmap = null
        try {
            // Rendering runs off the composition, and the width is capped at 1024. A null result
            // means rendering failed without an exception and is shown as the error state.
            val rendered = SvgRenderer.renderAsync(artifact.content, maxWidth = 1024)
            bitmap = rendered
            if (rendered == null) error = true
        } catch (e: CancellationException) {
            throw e // Koroutinen-Abbruch nicht schlucken
        } catch (e: Exception) {
            // Render-Fehler als Fehlerzustand anzeigen statt abzubrechen.
            log.warn("SVG-Vorschau konnte nicht gerendert werden: {}", e.message)
            error = true
        } finally {
            // `loading` is cleared on every exit path, so after the effect either `error` is set
            // or `bitmap` holds an image.
            loading = false
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The order of these checks matters: the spinner comes first, then the error view, and
            // the image is drawn only when neither applies.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = seafoam,
                    strokeWidth = 2.dp,
                )
                error -> SvgErrorView()
                // `bitmap` is a delegated `var`, so Kotlin cannot smart-cast it after the null
                // check, hence the `!!`.
                bitmap != null -> Image(
                    bitmap = bitmap!!,
                    contentDescription = I18n.strings["artifact.svgDescription"],
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Inline-Bildvorschau für [ChatArtifact.Image] (ein PNG), über [rememberThumbnail]
 * dekodiert und skaliert.
 */
@Composable
private fun ImageArtifactView(artifact: ChatArtifact.Image) {
    // Keyed auf den Base64-Inhalt des Bildes.
    val attachment = remember(artifact.pngBase64) {
        // The PNG data is wrapped in the same attachment type used for chat images so the shared
        // thumbnail loader can decode it. `remember` keeps one instance while the data stays the
        // same.
        ImageAttachment(mimeType = "image/png", base64 = artifact.pngBase64, name = artifact.label)
    }
    // The decoded preview is limited to at most 1024 px on its longest edge.
    val state = rememberThumbnail(attachment, maxEdge = ARTIFACT_THUMB_EDGE)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Each of the three thumbnail states fills the same fixed 220 dp box, so the card
            // height does not change between loading, ready and failed.
            when (state) {
                is ThumbnailState.Ready -> Image(
                    bitmap = state.bitmap,
                    contentDescription = artifact.label,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit,
                )
                // A skeleton placeholder with a localized loading description is shown while
                // decoding is still running.
                ThumbnailState.Loading -> ImageThumbnailSkeleton(
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)),
                    contentDescription = I18n.strings["chat.imageLoading"],
                )
                // Dieselbe generische Fehleranzeige wie bei SVG-Vorschauen.
                ThumbnailState.Failed -> SvgErrorView()
            }
        }
    }
}

/**
 * This error view has no parameters and is used both for failed SVG renders and for failed image
 * thumbnails, so its message must suit both.
 */
@Composable
private fun SvgErrorView() {
    val s = I18n.strings
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.Warning, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(4.dp))
        Text(
            s["artifact.previewError"],
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
