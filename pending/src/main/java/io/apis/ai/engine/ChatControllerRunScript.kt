package io.apis.ai.engine

import io.apis.ai.model.ScriptRunState

private suspend fun appendChunk(
    controller: ChatController,
    outputBuilder: StringBuilder,
    scriptId: String,
    state: ScriptRunState,
    chunk: String,
) {
    outputBuilder.append(chunk)
    // Each chunk republishes the full accumulated output, not just the new chunk.
    controller.scriptRuns += (scriptId to state.copy(output = outputBuilder.toString()))
}
