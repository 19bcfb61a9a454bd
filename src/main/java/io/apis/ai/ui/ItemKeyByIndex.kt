package io.apis.ai.ui

/** LazyColumn-nyckel för elementet på givet index. */
internal class ItemKeyByIndex(
    val key: (Any?) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    /**
     * Returned keys must be unique; Compose rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
