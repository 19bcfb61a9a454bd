/*
 * A serializable enum with exactly the two values DARK and LIGHT.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode { DARK, LIGHT }
