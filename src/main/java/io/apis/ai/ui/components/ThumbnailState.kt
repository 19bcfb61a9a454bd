package io.apis.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** Lifecycle of a thumbnail's SVG rendering. */
internal sealed interface ThumbnailState {
    /** Rendering in progress. */
    data object Loading : ThumbnailState
    /** Rendered bitmap, ready to display. */
    data class Ready(val bitmap: ImageBitmap) : ThumbnailState
    /** Rendering failed. */
    data object Failed : ThumbnailState
}
