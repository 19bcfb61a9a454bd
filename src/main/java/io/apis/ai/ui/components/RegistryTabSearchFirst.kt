/*
 * Holds the search states it shares with the caller and runs registryTabSearch on them as a
 * suspend function object.
 */
package io.apis.ai.ui.components

import androidx.compose.runtime.MutableState
import io.apis.ai.model.McpLibraryEntry
import kotlinx.coroutines.CoroutineScope

class RegistryTabSearchFirst(
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val cursor: MutableState<String?>,
    private val entries: MutableState<List<McpLibraryEntry>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Reads query.value on each invocation, so any edit made before the call is the text that
        // is searched.
        registryTabSearch(loading, error, cursor, entries, query.value, reset = true)
}
}
