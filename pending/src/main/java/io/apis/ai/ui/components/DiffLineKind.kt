package io.apis.ai.ui.components

/**
 * Private to this file, so only code declared here can use it.
 */
private enum class DiffLineKind {
    HEADER,
    REMOVED,
    ADDED,
}
