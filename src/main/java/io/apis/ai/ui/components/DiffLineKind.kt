/*
 * Internal enum with three constants that mark a line as header, removed or added.
 */
package io.apis.ai.ui.components

internal enum class DiffLineKind {
    HEADER,
    REMOVED,
    ADDED,
}
