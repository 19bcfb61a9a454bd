package io.apis.ai.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class IndexedContentType(
    private val items: List<Any>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
