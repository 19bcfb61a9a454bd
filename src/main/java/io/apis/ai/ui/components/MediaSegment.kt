package io.apis.ai.ui.components

/** A segment that is either text or a reference to a media item by index. */
sealed class MediaSegment {
    data class Text(val text: String) : MediaSegment()
    /**
     * Index is not range-checked here; negative or too-large values are accepted.
     */
    data class Media(val index: Int) : MediaSegment()
}
