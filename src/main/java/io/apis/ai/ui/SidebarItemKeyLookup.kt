/*
 * Applies key to items[index]; an index outside the list throws IndexOutOfBoundsException.
 */
package io.apis.ai.ui

class SidebarItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
