/*
 * Singleton function that ignores its argument and always returns null.
 */
package io.apis.ai.ui

object SidebarItemNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
