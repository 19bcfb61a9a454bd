package io.apis.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** One renderable chart: its summary text, base64 data and decoded image. */
data class ChartItem(
    /** Text summary of the chart. */
    val summary: String,
    /** Base64-encoded image data. */
    val base64: String,
    val bitmap: ImageBitmap?,
)
