package io.apis.ai.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import io.apis.ai.model.ImageAttachment
import io.apis.ai.ui.seafoamSoft
import io.apis.ai.util.ThumbnailLoader

/**
 * Async thumbnail for [image], loaded through [ThumbnailLoader] inside a
 * [LaunchedEffect] keyed on the image data and [maxEdge].
 *
 * The returned [ThumbnailState] lets callers decide what to render while the decode
 * job is pending — use [ImageThumbnailSkeleton] as the placeholder.
 */
@Composable
internal fun rememberThumbnail(image: ImageAttachment, maxEdge: Int = 256): ThumbnailState {
    // Keyed like the effect, so a new image or size starts from Loading instead of the old result.
    val state = remember(image.base64, maxEdge) { mutableStateOf<ThumbnailState>(ThumbnailState.Loading) }
    LaunchedEffect(image.base64, maxEdge) {
        state.value = ThumbnailState.Loading
        val bitmap = ThumbnailLoader.thumbnail(image, maxEdge)
        // A null bitmap from the loader becomes Failed, so callers can stop showing the skeleton.
        state.value = if (bitmap != null) ThumbnailState.Ready(bitmap) else ThumbnailState.Failed
    }
    // Reading the value here recomposes the caller when the effect writes Ready or Failed.
    return state.value
}

/**
 * Pulsing placeholder drawn while a thumbnail is still decoding. Sets
 * [contentDescription] in its semantics when one is given.
 */
@Composable
fun ImageThumbnailSkeleton(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val pulse = rememberInfiniteTransition(label = "thumbnail-skeleton")
    // Alpha runs 0.2 to 0.55 and back, 900 ms each way, so one pulse takes 1.8 s.
    val alpha by pulse.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "thumbnail-skeleton-alpha",
    )
    Box(
        modifier = modifier
            .then(
                if (contentDescription != null) {
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    // Without a description, no semantics are added.
                    Modifier
                }
            )
            .background(seafoamSoft.copy(alpha = alpha)),
    )
}
