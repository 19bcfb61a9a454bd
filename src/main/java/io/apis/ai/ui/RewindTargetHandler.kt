/*
 * Callback that stores the chosen message as the rewind target in shared state.
 */
package io.apis.ai.ui

import androidx.compose.runtime.MutableState

import io.apis.ai.model.StoredMessage

/** Sets the rewind target message. */
internal class RewindTargetHandler(private val rewindTargetState: MutableState<StoredMessage?>) : (StoredMessage) -> Unit {
    /**
     * Each call overwrites the previous target, and nothing here sets it back to null.
     */
    override fun invoke(target: StoredMessage) { rewindTargetState.value = target }
}
