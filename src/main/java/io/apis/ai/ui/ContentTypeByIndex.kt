/*
 * Maps a lazy-list index to that item's content type.
 */
package io.apis.ai.ui

internal class ContentTypeByIndex(
    val contentType: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
