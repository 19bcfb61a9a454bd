package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.model.AppSettings
import io.apis.ai.model.EnvironmentContext
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.MetadataResolutionContext
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowContextMode
import io.apis.ai.model.WorkflowMetadata
import io.apis.ai.model.WorkflowMetadataMode
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeState
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.effectiveOpenTasksReminderEnabled
import io.apis.ai.model.effectiveShellSandboxEnabled
import io.apis.ai.model.orderedNodes
import io.apis.ai.storage.ConversationStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class WorkflowRunner(
    private val getSettings: () -> AppSettings,
) {
    /**
     * Runs the nodes of a workflow in order: records node states, resolves metadata,
     * executes each node, keeps the shared conversation history up to date and finally
     * sets the run status.
     */
    private suspend fun executeWorkflow(
        workflow: Workflow,
        inputText: String,
        initialRunState: WorkflowRunState,
        updateState: suspend (WorkflowRunState) -> Unit,
        ancestorWorkflowIds: Set<String>,
        stateKeyPrefix: String,
    ) {
        // runState is a var because setStatus and the step callbacks update it while a node runs.
        // Every update is passed on through updateState.
        var runState = initialRunState
        // A run without a conversationId throws here. A conversation that cannot be loaded ends
        // the run silently, without a final status.
        val conversation = ConversationStore.load(runState.conversationId!!) ?: return
        var sharedMessages = conversation.messages.toMutableList()
        var progress = runState.progress
        val ordered = workflow.orderedNodes()
        var previousOutput = inputText
        var runMetadata = runState.metadata
        val metadataAttachments = mutableListOf<Pair<WorkflowNode, String>>()

        // Keys are scoped per nesting level: prefix "sub" and node "n2" give "sub/n2". A blank
        // prefix leaves the bare id.
        fun nodeKey(nodeId: String): String = if (stateKeyPrefix.isBlank()) nodeId else "$stateKeyPrefix/$nodeId"

        suspend fun setStatus(text: String) {
            runState = runState.copy(statusLabel = text)
            updateState(runState)
        }

        for (node in ordered) {
            // On cancellation the loop stops and the remaining nodes are left without a state.
            if (!coroutineContext.isActive) break

            // Input and start nodes only mark themselves as done.
            if (node.type == WorkflowNodeType.INPUT || node.type == WorkflowNodeType.START) {
                runState = runState.copy(
                    currentNodeId = node.id,
                    nodeStates = runState.nodeStates +
                        (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.DONE, finishedAt = System.currentTimeMillis())),
                )
                updateState(runState)
                continue
            }

            if (node.type == WorkflowNodeType.METADATA) {
                runState = runState.copy(
                    currentNodeId = node.id,
                    nodeStates = runState.nodeStates +
                        (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.RUNNING, startedAt = System.currentTimeMillis())),
                    streamingContent = "",
                )
                updateState(runState)

                val context = MetadataResolutionContext(
                    workflow.id,
                    workflow.title,
                    runState.runId,
                    previousOutput,
                    runMetadata,
                )
                val resolved = WorkflowMetadata.resolveFields(node.metadataFields, context)
                val json = WorkflowMetadata.toJson(resolved)
                when (node.metadataMode) {
                    // STORE makes the values available to every later node through runMetadata.
                    // ATTACH only queues them for buildAttachedMetadataJson on later nodes.
                    WorkflowMetadataMode.STORE -> runMetadata = runMetadata + resolved
                    WorkflowMetadataMode.ATTACH -> metadataAttachments.add(node to json)
                }
                val metaMessage = StoredMessage(
                    id = "meta-${System.nanoTime()}",
                    role = MessageRole.SYSTEM,
                    content = json,
                    title = node.title.ifBlank { "Metadaten" },
                    nodeId = node.id,
                )
                sharedMessages.add(metaMessage)
                ConversationStore.save(
                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                )
                // Progress rises by one for each message appended to the history, matching the
                // other appends in this loop.
                progress++
                runState = runState.copy(
                    nodeStates = runState.nodeStates +
                        (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.DONE, finishedAt = System.currentTimeMillis())),
                    progress = progress,
                    streamingContent = "",
                    metadata = runMetadata,
                )
                updateState(runState)
                // The resolved JSON becomes the input of the next node in place of the previous
                // text.
                previousOutput = json
                continue
            }

            runState = runState.copy(
                currentNodeId = node.id,
                nodeStates = runState.nodeStates +
                    (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.RUNNING, startedAt = System.currentTimeMillis())),
                streamingContent = "",
                statusLabel = "",
            )
            updateState(runState)

            // The list is kept before compression so its size can be compared with the result.
            val sharedBeforeCompression = sharedMessages
            sharedMessages = compressSharedHistoryIfNeeded(
                runState.conversationId!!,
                node.id,
                sharedMessages,
            ) { status -> setStatus(status) }.toMutableList()
            // A grown history means an anchor summary was inserted.
            if (sharedMessages.size > sharedBeforeCompression.size) {
                progress++
                runState = runState.copy(progress = progress, streamingContent = "")
                updateState(runState)
            }

            val attachedMetadataJson = buildAttachedMetadataJson(node, ordered, metadataAttachments)
            // The node, workflow and app limits are all passed in. Which one applies is decided in
            // resolveHandoverCharLimit.
            val handoverLimit = resolveHandoverCharLimit(
                node.handoverCharLimit,
                workflow.settings?.handoverCharLimit,
                getSettings().maxHandoverChars,
            )
            // The execution messages are built before the display prompt and handover package are
            // appended to the history.
            val executionWithIds = buildWorkflowExecutionMessagesWithIds(
                node,
                previousOutput,
                sharedMessages,
                attachedMetadataJson,
                runMetadata,
                handoverLimit,
                if (getSettings().sendEnvironmentContext) EnvironmentContext.build() else null,
            )
            // Both lists keep the order of the pairs, so an id and its message share the same
            // index.
            val executionMessages = executionWithIds.map { it.second }
            val executionMessageIds = executionWithIds.map { it.first }

            val displayPrompt = workflowDisplayPrompt(node, previousOutput)
            if (displayPrompt.isNotBlank()) {
                sharedMessages.add(
                    StoredMessage(
                        id = "prompt-${System.nanoTime()}",
                        role = MessageRole.USER,
                        content = displayPrompt,
                        nodeId = node.id,
                    ),
                )
                ConversationStore.save(
                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                )
            }

            // A handover package is only built for agents in HANDOVER mode. It is sized with the
            // same limit that was given to the execution messages.
            if (node.type == WorkflowNodeType.AGENT && node.effectiveContextMode == WorkflowContextMode.HANDOVER) {
                val pkg = buildHandoverPackage(node.handoverField, previousOutput, handoverLimit)
                if (pkg.isNotBlank()) {
                    sharedMessages.add(
                        StoredMessage(
                            id = "handover-${System.nanoTime()}",
                            role = MessageRole.SYSTEM,
                            title = I18n.strings.format("workflowRun.handoverTitle", node.title),
                            content = I18n.strings.format("workflowRun.handoverContent", pkg.length) + "\n\n" + pkg,
                            collapsed = true,
                            nodeId = node.id,
                        ),
                    )
                    ConversationStore.save(
                        conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                    )
                    // Progress only moves when a handover message was actually added. An empty
                    // package adds nothing.
                    progress++
                    runState = runState.copy(progress = progress, streamingContent = "")
                    updateState(runState)
                }
            }

            // This index is taken after the display prompt and handover message were appended, so
            // the summary step below only sees what the node itself produced.
            val nodeMessagesStartIndex = sharedMessages.size
            val stepResult = try {
                if (node.type == WorkflowNodeType.SUBWORKFLOW) {
                    runSubWorkflow(
                        runState,
                        node,
                        previousOutput,
                        ancestorWorkflowIds,
                        nodeKey(node.id),
                        { steps ->
                            progress += steps
                            // A sub-workflow reports its steps in batches, which are added to this
                            // run's progress.
                            runState = runState.copy(progress = progress)
                            updateState(runState)
                        },
                        { status -> setStatus(status) },
                    )
                } else if (node.type == WorkflowNodeType.SCRIPT) {
                    runScriptNode(
                        node,
                        previousOutput,
                        { text ->
                            runState = runState.copy(streamingContent = text)
                            updateState(runState)
                        },
                        { message ->
                            sharedMessages.add(message)
                            ConversationStore.save(
                                conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                            )
                            progress++
                            runState = runState.copy(progress = progress, streamingContent = "")
                            updateState(runState)
                        },
                    )
                } else {
                    val effectiveShellSandboxEnabled = node.effectiveShellSandboxEnabled(
                        workflow.settings?.shellSandboxEnabled,
                        getSettings().shellSandboxEnabled,
                    )
                    val effectiveOpenTasksReminderEnabled = node.effectiveOpenTasksReminderEnabled(
                        workflow.settings?.openTasksReminderEnabled,
                        getSettings().openTasksReminderEnabled,
                    )
                    executeNode(
                        node,
                        executionMessages,
                        executionMessageIds,
                        { message ->
                            sharedMessages.add(message)
                            ConversationStore.save(
                                conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                            )
                            progress++
                            runState = runState.copy(progress = progress, streamingContent = "")
                            updateState(runState)
                        },
                        { role, content ->
                            sharedMessages.add(
                                StoredMessage(
                                    id = "msg-${System.nanoTime()}",
                                    role = role,
                                    content = content,
                                    nodeId = node.id,
                                ),
                            )
                            ConversationStore.save(
                                conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                            )
                            progress++
                            runState = runState.copy(progress = progress, streamingContent = "")
                            updateState(runState)
                        },
                        { text ->
                            runState = runState.copy(streamingContent = text)
                            updateState(runState)
                        },
                        { status -> setStatus(status) },
                        effectiveShellSandboxEnabled,
                        effectiveOpenTasksReminderEnabled,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the coroutine is not recorded as a
                // node error or logged.
                throw e
            } catch (e: Exception) {
                log.error("Node {} im Workflow {} fehlgeschlagen", node.id, workflow.id, e)
                val nodeState = WorkflowNodeState(
                    WorkflowRunStatus.ERROR,
                    finishedAt = System.currentTimeMillis(),
                    error = e.message,
                )
                runState = runState.copy(
                    nodeStates = runState.nodeStates + (nodeKey(node.id) to nodeState),
                    streamingContent = "",
                )
                updateState(runState)

                // A sub-workflow writes into the same conversation, so reload its messages.
                if (node.type == WorkflowNodeType.SUBWORKFLOW) {
                    // If the conversation cannot be reloaded, the in-memory list is used instead.
                    sharedMessages = ConversationStore.load(conversation.id)?.messages?.toMutableList() ?: sharedMessages
                }
                sharedMessages.add(
                    StoredMessage(
                        id = "wf-error-${System.nanoTime()}",
                        role = MessageRole.SYSTEM,
                        title = I18n.strings.get("workflowRun.nodeErrorTitle"),
                        content = I18n.strings.format(
                            "workflowRun.nodeErrorContent",
                            node.title,
                            e.message ?: "Unbekannter Fehler",
                        ),
                        isError = true,
                        kind = MessageKind.NORMAL,
                        nodeId = node.id,
                    ),
                )
                ConversationStore.save(
                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                )
                progress++
                runState = runState.copy(
                    progress = progress,
                    streamingContent = "",
                    statusLabel = "",
                    errorMessage = e.message,
                )
                updateState(runState)

                // Only STOP runs cleanup and ends the loop. The status label is cleared afterwards
                // so the cleanup text does not stay visible.
                if (node.onError == WorkflowOnError.STOP) {
                    setStatus(I18n.strings.get("workflowRun.statusCleanup"))
                    // If cleanup itself throws, the run still ends as ERROR. The node's message is
                    // kept in preference to the cleanup error's.
                    runState = try {
                        handleCleanup(runState, workflow, node, e.message)
                    } catch (cleanupError: Throwable) {
                        log.error("Cleanup nach Node-Fehler fehlgeschlagen", cleanupError)
                        runState.copy(
                            status = WorkflowRunStatus.ERROR,
                            finishedAt = System.currentTimeMillis(),
                            errorMessage = e.message ?: cleanupError.message,
                        )
                    }
                    runState = runState.copy(statusLabel = "")
                    updateState(runState)
                    break
                }
                // With any policy other than STOP the run goes on. previousOutput is not updated,
                // so the next node receives the output of the last node that succeeded.
                continue
            }

            // Messages already appended through the callbacks are in sharedMessages under the same
            // id, so only the ones the step did not report yet are added here. This keeps a
            // message from being stored twice.
            val newMessages = stepResult.messages.filter { message ->
                sharedMessages.none { it.id == message.id }
            }
            if (newMessages.isNotEmpty()) {
                sharedMessages.addAll(newMessages)
                val updatedConversation = conversation.copy(
                    updatedAt = System.currentTimeMillis(),
                    messages = sharedMessages.toList(),
                )
                ConversationStore.save(updatedConversation)
            }
            if (node.type == WorkflowNodeType.SUBWORKFLOW) {
                // The sub-workflow saved its own messages into the same conversation. Reloading
                // keeps the next save from overwriting them with this run's older list.
                sharedMessages = ConversationStore.load(conversation.id)?.messages?.toMutableList() ?: sharedMessages
            }
            previousOutput = stepResult.assistantContent

            // Agents without shared context get their own output condensed into a summary.
            if (node.type == WorkflowNodeType.AGENT && node.effectiveContextMode != WorkflowContextMode.SHARED) {
                // The node's assistant output is taken from the history, counted from the index
                // recorded before it ran.
                val produced = sharedMessages.drop(nodeMessagesStartIndex)
                    .filter { it.role == MessageRole.ASSISTANT }
                    .filter { it.content.isNotBlank() || it.toolCalls.isNotEmpty() }
                if (produced.isNotEmpty()) {
                    setStatus(I18n.strings.get("workflowRun.statusSummarizingStep"))
                    val summary = try {
                        summarizeWorkflowStep(node, produced)
                    } catch (e: Exception) {
                        log.warn(
                            "Zusammenfassung f\u00fcr Node '{}' fehlgeschlagen \u2013 Inhalt bleibt ungek\u00fcrzt im Verlauf",
                            node.title,
                            e,
                        )
                        // A failed summary leaves the node's messages expanded and adds no summary
                        // message.
                        null
                    } finally {
                        // The status label is cleared whether summarizing succeeded or failed.
                        setStatus("")
                    }
                    if (!summary.isNullOrBlank()) {
                        val producedIds = produced.map { it.id }.toSet()
                        // The summarized messages stay in the history and are only collapsed. The
                        // summary is appended after them.
                        sharedMessages = sharedMessages
                            .map { if (it.id in producedIds) it.copy(collapsed = true) else it }
                            .toMutableList()
                        sharedMessages.add(
                            StoredMessage(
                                id = "wf-summary-${System.nanoTime()}",
                                role = MessageRole.SYSTEM,
                                title = I18n.strings.format("workflowRun.nodeSummaryTitle", node.title),
                                content = summary,
                                nodeId = node.id,
                            ),
                        )
                        ConversationStore.save(
                            conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                        )
                        progress++
                        runState = runState.copy(progress = progress, streamingContent = "")
                        updateState(runState)
                    }
                }
            }

            runState = runState.copy(
                nodeStates = runState.nodeStates +
                    (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.DONE, finishedAt = System.currentTimeMillis())),
                streamingContent = "",
                statusLabel = "",
            )
            updateState(runState)
        }

        // One node in ERROR is enough, including a node whose error let the run continue. Prefixed
        // keys from sub-workflows and states carried in with initialRunState count too. A loop
        // left through cancellation also reaches this point.
        val finalStatus = if (runState.nodeStates.values.any { it.status == WorkflowRunStatus.ERROR }) {
            WorkflowRunStatus.ERROR
        } else {
            WorkflowRunStatus.DONE
        }
        runState = runState.copy(status = finalStatus, finishedAt = System.currentTimeMillis())
        updateState(runState)
    }
}
