package io.apis.ai.ui

/**
 * Every item gets the same null content type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
