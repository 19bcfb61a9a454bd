package io.apis.ai.ui.components

/**
 * Values whose changes signal the chat list to auto-scroll.
 */
internal data class AutoScrollSignal(
    val autoFollow: Boolean,
    val itemCount: Int,
    val contentVersion: Int,
    val laidOutCount: Int
)
