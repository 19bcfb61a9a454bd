package io.apis.ai.engine

import io.apis.ai.model.StoredMessage
import kotlin.jvm.internal.Ref

private suspend fun appendScriptChunk(
    chunk: String,
    outputBuilder: StringBuilder,
    message: Ref.ObjectRef<StoredMessage>,
    commandPrefix: String,
    onNodeMessage: suspend (StoredMessage) -> Unit
) {
    outputBuilder.append(chunk)
    // Content is rebuilt from all output so far on every chunk; only the shown copy is trimmed.
    message.element = message.element.copy(content = "$commandPrefix\n\n${outputBuilder.toString().trimEnd()}\n\nSkript läuft…")
    onNodeMessage(message.element)
}
