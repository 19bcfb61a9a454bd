/*
 * Turns a per-workflow content-type function into a lookup by position in the captured list.
 */
package io.apis.ai.ui

import io.apis.ai.model.Workflow

class ItemContentTypeAt(
    private val contentType: (Workflow) -> Any?,
    private val items: List<Workflow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
