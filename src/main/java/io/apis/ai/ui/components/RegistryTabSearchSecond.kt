/*
 * Holds the same five Compose states as the first variant and runs registryTabSearch on them when
 * invoked from a coroutine.
 */
package io.apis.ai.ui.components

import androidx.compose.runtime.MutableState
import io.apis.ai.model.McpLibraryEntry
import kotlinx.coroutines.CoroutineScope

class RegistryTabSearchSecond (
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val cursor: MutableState<String?>,
    private val entries: MutableState<List<McpLibraryEntry>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // This is the same call as the first variant, but it passes true as a positional sixth
        // argument.
        registryTabSearch(loading, error, cursor, entries, query.value, true)
}
}
