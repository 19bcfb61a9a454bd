package io.apis.ai.tools

/**
 * Traversal state threaded through a search walk. [visited] counts traversed nodes; [stop]
 * latches once the walk should short-circuit.
 */
internal class SearchBudget(var visited: Int = 0, var stop: Boolean = false)
