/*
 * Applies contentType to items[index]; an index outside the list throws IndexOutOfBoundsException.
 */
package io.apis.ai.ui

class SidebarItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
