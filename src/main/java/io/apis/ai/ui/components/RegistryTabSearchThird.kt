/*
 * Holds the five shared Compose states and runs registryTabSearch on them when invoked; the only
 * difference from the other two variants is the last argument.
 */
package io.apis.ai.ui.components

import androidx.compose.runtime.MutableState
import io.apis.ai.model.McpLibraryEntry
import kotlinx.coroutines.CoroutineScope

class RegistryTabSearchThird(
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val cursor: MutableState<String?>,
    private val entries: MutableState<List<McpLibraryEntry>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Passes false as the sixth argument, where the other variants pass true.
        registryTabSearch(loading, error, cursor, entries, query.value, false)
}
}
