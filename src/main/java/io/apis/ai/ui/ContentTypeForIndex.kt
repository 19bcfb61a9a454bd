/*
 * Looks up the item at an index and returns its content type.
 */
package io.apis.ai.ui

internal class ContentTypeForIndex(
    val contentType: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
