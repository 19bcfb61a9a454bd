package io.apis.ai.ui.components

import androidx.compose.runtime.MutableState
import io.apis.ai.mcp.McpRegistry
import io.apis.ai.model.McpLibraryEntry
import kotlinx.coroutines.CancellationException

/**
 * Loads one page of the MCP registry for [query]. With [reset] the list starts over; without it
 * the page after [cursor] is appended, and nothing happens when there is no further page.
 * A failure leaves the entries as they were and puts its message into [error].
 */
internal suspend fun registryTabSearch(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    cursor: MutableState<String?>,
    entries: MutableState<List<McpLibraryEntry>>,
    query: String,
    reset: Boolean,
) {
    if (!reset && cursor.value == null) return
    loading.value = true
    error.value = ""
    try {
        val page = McpRegistry.fetch(query.trim(), if (reset) null else cursor.value)
        entries.value = if (reset) page.entries else entries.value + page.entries
        cursor.value = page.nextCursor
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    } finally {
        loading.value = false
    }
}
