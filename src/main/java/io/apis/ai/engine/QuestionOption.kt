/*
 * Serializable answer choice with a label, optional description and recommended flag.
 */
package io.apis.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOption(
    val label: String,
    val description: String = "",
    val isRecommended: Boolean = false,
)
