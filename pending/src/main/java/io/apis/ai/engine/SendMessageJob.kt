package io.apis.ai.engine

import io.apis.ai.llm.sanitizeToolSequence
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatSession")

internal suspend fun runSendMessageJob(
    session: ChatSession,
    running: Job?,
    text: String,
    attachments: List<FileAttachment>,
    images: List<ImageAttachment>,
    documents: List<DocumentAttachment>
) {
    // cancelAndJoin waits until the previous job has finished, so it no longer touches history
    // while it is cleaned below.
    if (running?.isActive == true) {
        running.cancelAndJoin()
        session.resetTransientGenerationState()
    }
    // Well-Formedness: ein Abbruch mitten im Tool-Auswärtstrip kann
    // tool_use/tool_result-Paare zerrissen hinterlassen - so wird die Historie
    // vor der neuen Runde garantiert wieder ein lueckenloser Satz.
    val (cleaned, dropped) = sanitizeToolSequence(session.history)
    // History is replaced only when something was dropped. Otherwise it stays as is.
    if (dropped > 0) {
        log.warn("History nach Abbruch bereinigt: {} verwaiste Tool-/Aufruf-Nachrichten entfernt", dropped)
        session.history.clear()
        session.history.addAll(cleaned)
    }
    // The new user message is added only after cleanup, and generation starts after it.
    session.appendUserMessage(text, attachments, images, documents)
    session.runGeneration()
}
