/*
 * Four phase constants, declared from STARTING to PROCESSING_PROMPT, carrying no data of their
 * own.
 */
package io.apis.ai.model

enum class LlamaPhase { STARTING, LOADING_MODEL, PREPARING, PROCESSING_PROMPT }
