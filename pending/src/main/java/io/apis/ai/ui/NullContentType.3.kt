package io.apis.ai.ui

/**
 * Content-type function that returns null for every item given.
 */
object NullContentType : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? = null
}
