/*
 * Maps an index to the key that key computes for that workflow.
 */
package io.apis.ai.ui

import io.apis.ai.model.Workflow

class ItemKeyAt(
    private val key: (Workflow) -> Any,
    private val items: List<Workflow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
