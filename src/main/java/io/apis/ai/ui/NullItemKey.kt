/*
 * Ignores its argument and returns null for every item.
 */
package io.apis.ai.ui

object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
