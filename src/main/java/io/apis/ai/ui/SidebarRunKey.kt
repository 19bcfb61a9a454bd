/*
 * Turns an item-key function into a key lookup by list index.
 */
package io.apis.ai.ui

internal class SidebarRunKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
