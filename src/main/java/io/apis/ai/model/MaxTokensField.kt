package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Name des Felds für die Antwortlänge im Request; AUTO probiert die übrigen der Reihe nach. */
@Serializable
enum class MaxTokensField { AUTO, MAX_TOKENS, MAX_COMPLETION_TOKENS, NUM_PREDICT, MAX_OUTPUT_TOKENS }
