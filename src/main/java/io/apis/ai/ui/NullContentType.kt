package io.apis.ai.ui

/**
 * Every item gets the same null content type.
 * Default content type for list items: every item gets `null`.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
