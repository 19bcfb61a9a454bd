/*
 * Looks up the workflow at an index and returns the key computed for it.
 */
package io.apis.ai.ui

import io.apis.ai.model.Workflow

class ItemKeyAtIndex(
    private val key: (Workflow) -> Any,
    private val items: List<Workflow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
