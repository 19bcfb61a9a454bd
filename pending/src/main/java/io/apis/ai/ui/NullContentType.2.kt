package io.apis.ai.ui

/**
 * Default content type for list items: every item gets `null`.
 */
internal val NullContentType: (Any?) -> Any? = { _ -> null }
