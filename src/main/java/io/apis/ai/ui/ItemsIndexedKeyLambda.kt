package io.apis.ai.ui

/**
 * A `(Int) -> Any?` key lambda for `itemsIndexed` that passes both index and item to the
 * original key function.
 */
internal class ItemsIndexedKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
