package io.apis.ai.ui.components

import io.apis.ai.model.ImageAttachment

/** UI model of a single tool call. */
internal data class ToolCallUi(
    val name: String,
    val argumentsJson: String,
    val result: String?,
    val isError: Boolean,
    /** Output stream text of the call — empty by default. */
    val stream: String = "",
    /** Images attached to the call — empty by default. */
    val images: List<ImageAttachment> = emptyList(),
    /** PNG chart as base64, if any. */
    val chartPngBase64: String? = null,
) {
    /**
     * A call without a result counts as running; an empty result string still counts as finished.
     */
    val running: Boolean get() = result == null
    /**
     * Tool kind is decided only by exact name match.
     */
    val isScriptTool: Boolean get() = name == "script_run"
    val isEditTool: Boolean get() = name == "local_edit_file"
    /** True when there is a chart or at least one image. */
    val hasMedia: Boolean get() = chartPngBase64 != null || images.isNotEmpty()
}
