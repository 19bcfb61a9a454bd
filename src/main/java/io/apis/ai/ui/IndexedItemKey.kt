package io.apis.ai.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class IndexedItemKey(
    private val items: List<Any>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
