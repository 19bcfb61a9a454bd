package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.SubWorkflowInputSource
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.WorkflowStore
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class WorkflowRunner {

    private val activeRuns = mutableMapOf<String, ActiveRun>()

    private suspend fun runSubWorkflow(
        parentRunState: WorkflowRunState,
        node: WorkflowNode,
        inputText: String,
        ancestorWorkflowIds: Set<String>,
        nestedStatePrefix: String,
        onSubRunState: suspend (WorkflowRunState) -> Unit,
        onStatus: suspend (String) -> Unit
    ): StepResult {
        val subWorkflow = WorkflowStore.load(node.subWorkflowId!!)
            ?: throw IllegalStateException("Sub-workflow '${node.subWorkflowId}' not found.")

        // Cycle-Pruefung: wurde dieser Workflow bereits entlang der Aufrufkette gestartet?
        val chain = ancestorWorkflowIds + parentRunState.workflowId
        // The chain holds every ancestor plus the parent, so indirect loops are caught too: with
        // ancestors {A} and parent B, starting A again throws.
        if (subWorkflow.id in chain)
            throw IllegalStateException(
                "Cycle detected: '${subWorkflow.title}' is already running in the call chain."
            )

        val isolated = node.subWorkflowIsolated

        // Optional: KI erzeugt/transformiert den Input des Sub-Workflows (vor dem Start).
        if (node.subWorkflowInputSource == SubWorkflowInputSource.AI)
            onStatus(I18n.strings.get("workflowRun.statusSubWorkflowInput"))
        // The status is cleared in finally even when input resolution throws; it is cleared even
        // when no AI status was shown.
        val effectiveInput = try {
            resolveSubWorkflowInput(node, subWorkflow, inputText)
        } finally {
            onStatus("")
        }
        if (effectiveInput.isNotBlank() && effectiveInput != inputText) {
            log.info("Sub-Workflow '{}': Input überschrieben (Quelle {})", subWorkflow.title, node.subWorkflowInputSource)
        }

        val parentConversationId = parentRunState.conversationId
        val parentLiveConversation = parentConversationId

        if (isolated) {
            log.info("Sub-Workflow '{}': läuft ISOLIERT in eigener Conversation (Input {} Zeichen)",
                subWorkflow.title, effectiveInput.length)
        } else {
            // Den (ggf. überschriebenen) Input in den Parent-Verlauf schreiben
            if (parentLiveConversation != null && effectiveInput.isNotBlank() && effectiveInput != inputText) {
                ConversationStore.load(parentLiveConversation)?.let { conv ->
                    val updated = conv.messages + StoredMessage(
                        id = "sub-input-${System.nanoTime()}",
                        role = MessageRole.USER,
                        content = effectiveInput,
                        nodeId = node.id
                    )
                    ConversationStore.save(conv.copy(updatedAt = System.currentTimeMillis(), messages = updated))
                }
            }
        }

        // Sub-Workflow-Run starten. Isoliert: eigene Conversation (conversationId=null).
        // Nicht-isoliert: weiterhin in der gemeinsamen Parent-Conversation.
        val subRun = createAndLaunchRun(
            subWorkflow,
            effectiveInput,
            if (isolated) null else parentConversationId,
            parentRunState.runId,
            chain,
            CoroutineScope(coroutineContext),
            false,
            { newState -> onSubRunState(newState) },
            nestedStatePrefix
        )
        // The sub-run is registered in activeRuns before its completion is awaited.
        activeRuns[subRun.runState.runId] = subRun
        val subResult = subRun.completion.await()

        if (subResult.status == WorkflowRunStatus.ERROR)
            throw IllegalStateException("Sub-workflow '${subWorkflow.title}' failed: ${subResult.errorMessage ?: "Unknown error"}")
        // CancellationException is the coroutine cancellation type on the JVM, so a cancelled
        // sub-run propagates as cancellation rather than as a failure.
        if (subResult.status == WorkflowRunStatus.CANCELLED)
            throw CancellationException("Sub-Workflow '${subWorkflow.title}' wurde abgebrochen.")

        // An isolated run gets its own conversation, and the result is read from it; otherwise the
        // shared parent conversation is used.
        val resultConvId = subRun.runState.conversationId ?: parentConversationId
        val subConv = resultConvId?.let { ConversationStore.load(it) }
        // Without any assistant message the output is an empty string.
        val finalOutput = subConv?.messages?.lastOrNull { it.role == MessageRole.ASSISTANT }?.content ?: ""

        // In non-isolated mode the transcript already lives in the parent conversation, so no
        // messages are returned.
        if (!isolated) {
            // Klassisch: Ergebnis bleibt in der gemeinsamen Parent-Conversation, kein Kontext-Return.
            return StepResult(finalOutput, emptyList())
        }

        // Isoliert: In den Parent-Verlauf übernehmen = KI-Zusammenfassung der
        // Sub-Workflow-Arbeit + das Ergebnis – OHNE den Sub-Workflow-Transcript.
        val subMessages = subConv?.messages.orEmpty()
            .filter { it.role == MessageRole.ASSISTANT && (it.content.isNotBlank() || it.toolCalls.isNotEmpty()) }
        val returned = mutableListOf<StoredMessage>()
        if (subMessages.isNotEmpty()) {
            // A failed summary is only logged, and the result message is still returned.
            val summary = try {
                summarizeWorkflowStep(node, subMessages)
            } catch (e: Exception) {
                log.warn("Zusammenfassung für isolierten Sub-Workflow '{}' fehlgeschlagen – nur das Ergebnis wird übernommen", subWorkflow.title, e)
                null
            }
            // The summary is added before the result, so the result stays the last message.
            if (!summary.isNullOrBlank()) {
                returned.add(StoredMessage(
                    id = "wf-subsummary-${System.nanoTime()}",
                    role = MessageRole.SYSTEM,
                    content = summary,
                    workflowNodeTitle = I18n.strings.format("workflowRun.nodeSummaryTitle", node.title),
                    nodeId = node.id
                ))
            }
        }
        if (finalOutput.isNotBlank()) {
            returned.add(StoredMessage(
                id = "wf-subresult-${System.nanoTime()}",
                role = MessageRole.ASSISTANT,
                content = finalOutput,
                nodeId = node.id
            ))
        }
        log.info("Sub-Workflow '{}' (isoliert) abgeschlossen: {} Nachricht(en) in den Parent-Verlauf übernommen",
            subWorkflow.title, returned.size)
        return StepResult(
            finalOutput,
            returned
        )
    }

}
