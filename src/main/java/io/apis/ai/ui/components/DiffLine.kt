package io.apis.ai.ui.components

/** One rendered diff row. */
private data class DiffLine(val kind: DiffLineKind, val text: String, val marker: String = "")
