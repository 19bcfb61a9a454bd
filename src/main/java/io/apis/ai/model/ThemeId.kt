package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Farbschema der Oberfläche; der kleingeschriebene Name wählt auch das Logo. */
@Serializable
enum class ThemeId { SEAFOAM, OCEAN, SUNSET, FOREST, BERRY, MONOCHROME, LAVENDER, MIDNIGHT, SAKURA, GOLD }
