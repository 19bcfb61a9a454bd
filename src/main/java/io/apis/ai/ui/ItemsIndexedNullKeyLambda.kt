package io.apis.ai.ui

/**
 * A `(Int) -> Any?` contentType lambda for `itemsIndexed` that always returns null.
 */
internal class ItemsIndexedNullKeyLambda(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * items[index] is still read, so an out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
