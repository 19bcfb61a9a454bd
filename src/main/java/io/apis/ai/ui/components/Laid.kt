package io.apis.ai.ui.components

// A laid-out box: width, height and baseline.
internal sealed interface Laid {
    val w: Double
    val h: Double
    val b: Double
}
