/*
 * Maps a list position to its workflow's content type by calling contentType on items[index].
 */
package io.apis.ai.ui

import io.apis.ai.model.Workflow

class ItemContentTypeAtIndex(
    private val contentType: (Workflow) -> Any?,
    private val items: List<Workflow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
