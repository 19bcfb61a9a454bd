package io.apis.ai.engine

import kotlinx.coroutines.CompletableDeferred

/**
 * An action the user must approve first (e.g. `delete_file` on [filePath]). The tool call suspends
 * on [deferred] until the user approves (true) or rejects (false).
 */
class ApprovalRequest(val action: String, val filePath: String) {
    val deferred = CompletableDeferred<Boolean>()
}
