package io.apis.ai.ui

/**
 * Returns null for every item, without reading the argument.
 */
internal object SidebarWorkflowKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
