package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Lage eines Knotens auf der Editor-Fläche (Welt-Koordinaten, Pixel). */
@Serializable
data class NodePosition(
    val x: Float = 0f,
    val y: Float = 0f,
)
