/*
 * Runs workflows node by node in background coroutines and keeps one persisted conversation per
 * run as the record of every step. start goes through createAndLaunchRun, which validates the
 * workflow, builds the initial WorkflowRunState and launches executeWorkflow. Each state change
 * flows back through an updateState callback into onRunStateChanged or a parent run's listener,
 * and the final state also completes the run's deferred. executeWorkflow walks orderedNodes and
 * handles metadata nodes inline. It sends every other node to runSubWorkflow, runScriptNode or
 * executeNode, keeps sharedMessages as the in-memory history and saves it to ConversationStore
 * after each change. previousOutput carries each node's result to the next node, and the top-level
 * functions below turn a node, that output and the history into the messages, handover packages,
 * metadata attachments and script arguments a step needs.
 */
package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.CustomScript
import io.apis.ai.model.EnvironmentContext
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.MetadataResolutionContext
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Rule
import io.apis.ai.model.ScriptArgSource
import io.apis.ai.model.Skill
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.SubWorkflowInputSource
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowContextMode
import io.apis.ai.model.WorkflowMetadata
import io.apis.ai.model.WorkflowMetadataInjectTarget
import io.apis.ai.model.WorkflowMetadataMode
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeState
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.composeStepKey
import io.apis.ai.model.effectiveOpenTasksReminderEnabled
import io.apis.ai.model.effectiveShellSandboxEnabled
import io.apis.ai.model.newConversation
import io.apis.ai.model.orderedNodes
import io.apis.ai.model.validate
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.slf4j.LoggerFactory

/**
 * Executes Workflows node-by-node, driven by the Chat Engine via streamOnce.
 */
class WorkflowRunner(
    /** Liefert die aktuellen Einstellungen. */
    private val getSettings: () -> AppSettings,
    /** Liefert den aktuell aktiven Provider. */
    private val getActiveProvider: () -> ProviderConfig,
    /** Liefert die IDs der aktuell ohne Tool-Unterstützung bekannten Modelle. */
    private val getModelsWithoutTools: (providerId: String) -> Set<String>,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: ScriptTools = ScriptTools({ emptyList<CustomScript>() }),
    /** Liefert ein Script zur id. */
    private val getScript: (String) -> CustomScript? = { null },
    /** Liefert die aktuellen Skills. */
    private val getSkills: () -> List<Skill> = { emptyList<Skill>() },
    private val getRules: () -> List<Rule> = { emptyList<Rule>() },
) {
    // Uses the Default dispatcher with a SupervisorJob, so a failing top-level run does not cancel
    // the others, and shutdown cancels the whole scope at once.
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // One ScriptRunner instance serves the script nodes of every run and sub-run.
    private val scriptRunner = ScriptRunner()
    // Keyed by run id, it holds top-level runs from start and sub-runs from runSubWorkflow. cancel
    // looks runs up here. A finished run's entry is rewritten with its final state rather than
    // dropped, and stays until shutdown clears the map.
    private val activeRuns = ConcurrentHashMap<String, ActiveRun>()

    /** Wird bei Statuswechseln eines gestarteten Laufs aufgerufen, sofern dieser die UI benachrichtigt. */
    var onRunStateChanged: ((WorkflowRunState) -> Unit)? = null

    /**
     * Startet [workflow] mit [inputText] im Hintergrund und gibt die Run-ID sofort zurück.
     * Ist [existingConversationId] gesetzt, läuft der Workflow in diesem Chat, sonst wird ein
     * neuer Workflow-Chat angelegt.
     */
    fun start(
        workflow: Workflow,
        inputText: String,
        existingConversationId: String? = null,
    ): String {
        // Top-level runs use the runner's own scope, have no parent and an empty ancestor set, and
        // keep the default of notifying onRunStateChanged.
        val r = createAndLaunchRun(
            workflow = workflow,
            inputText = inputText,
            existingConversationId = existingConversationId,
            parentRunId = null,
            ancestorWorkflowIds = emptySet(),
            scope = scope,
        )
        // Registration makes the run reachable through cancel; the returned id is this map key.
        activeRuns[r.runState.runId] = r
        return r.runState.runId
    }

    /**
     * Validiert [workflow], legt den Run-Zustand an und startet die Ausführung in [scope].
     * [notifyOnStateChange] steuert, ob [onRunStateChanged] feuert; [additionalStateListener]
     * erhält jeden Zustandswechsel zusätzlich.
     */
    private fun createAndLaunchRun(
        workflow: Workflow,
        inputText: String,
        existingConversationId: String?,
        parentRunId: String?,
        ancestorWorkflowIds: Set<String>,
        scope: CoroutineScope,
        notifyOnStateChange: Boolean = true,
        additionalStateListener: (suspend (WorkflowRunState) -> Unit)? = null,
        stateKeyPrefix: String = "",
    ): ActiveRun {
        // A script id is accepted only if the script exists; the second check accepts every
        // workflow id (a missing sub-workflow fails its node at run time).
        val validation = workflow.validate(
            { getScript(it) != null },
            { true },
        )
        // An invalid workflow throws IllegalArgumentException before any run id or conversation
        // exists, so nothing is saved for it.
        require(validation.isValid) {
            "Workflow is invalid: ${validation.errors.joinToString(", ")}"
        }
        // The run id comes from nanoTime, the same scheme this class uses for message ids.
        val runId = "run-${System.nanoTime()}"
        // Only a missing id creates and saves a new workflow chat. A shared sub-run passes its
        // parent's id here, so both runs write into one conversation.
        val conversationId = existingConversationId ?: createWorkflowConversation(workflow, inputText).id
        // state is captured and replaced by the launched coroutine. The ActiveRun returned below
        // only carries this initial RUNNING snapshot; the final state arrives through completion
        // and the map update.
        var state = WorkflowRunState(
            workflowId = workflow.id,
            runId = runId,
            status = WorkflowRunStatus.RUNNING,
            nodeStates = workflow.nodes.associate {
                // Every node starts with a default state under its prefixed key, so a sub-run's
                // node states can be merged into its parent's map next to the parent's own keys.
                composeStepKey(stateKeyPrefix, it.id) to WorkflowNodeState()
            },
            conversationId = conversationId,
            parentRunId = parentRunId,
        )

        // runSubWorkflow awaits this to learn how a sub-run ended; it is completed on the normal,
        // cancelled and failed paths alike.
        val completion = CompletableDeferred<WorkflowRunState>()
        // For a sub-run the scope is built from the parent's coroutineContext, so the sub-run's
        // job is a child of the parent's job and stopping the parent stops it too.
        val job = scope.launch {
            try {
                executeWorkflow(
                    workflow = workflow,
                    inputText = inputText,
                    initialRunState = state,
                    updateState = { newState ->
                        // A late report after a stop (a sub-run or a script ending afterwards) must not make
                        // the stopped run running again.
                        if (!isActive && newState.status == WorkflowRunStatus.RUNNING) return@executeWorkflow
                        state = newState
                        if (notifyOnStateChange) onRunStateChanged?.invoke(newState)
                        additionalStateListener?.invoke(newState)
                    },
                    ancestorWorkflowIds = ancestorWorkflowIds,
                    stateKeyPrefix = stateKeyPrefix,
                )
            } catch (ce: CancellationException) {
                // The step that was running when the run was stopped is shown as stopped, not as still running.
                val stopped = state.nodeStates.mapValues { (_, s) ->
                    if (s.status == WorkflowRunStatus.RUNNING) s.copy(status = WorkflowRunStatus.CANCELLED) else s
                }
                state = state.copy(status = WorkflowRunStatus.CANCELLED, finishedAt = System.currentTimeMillis(), nodeStates = stopped)
                if (notifyOnStateChange) onRunStateChanged?.invoke(state)
                // Der Zusatz-Beobachter erhält auch den Endzustand.
                additionalStateListener?.invoke(state)
            } catch (t: Throwable) {
                // Any other throwable that escapes the per-node handling, such as a failing store
                // call, ends the run as ERROR; a null message falls back to the throwable's
                // toString.
                log.error("Workflow {} unerwartet fehlgeschlagen", workflow.id, t)
                val message = t.message ?: t.toString()
                state = state.copy(
                    status = WorkflowRunStatus.ERROR,
                    finishedAt = System.currentTimeMillis(),
                    errorMessage = message,
                )
                if (notifyOnStateChange) onRunStateChanged?.invoke(state)
                additionalStateListener?.invoke(state)
            }
            // Endzustand in den aktiven Run übernehmen und als Ergebnis freigeben.
            activeRuns.computeIfPresent(runId) { _, r -> r.copy(runState = state) }
            // Completing after the map update means whoever awaits sees the same final state the
            // map holds.
            completion.complete(state)
        }
        // Nothing is awaited here: the caller gets the job and the deferred while the run is still
        // going.
        return ActiveRun(state, job, completion)
    }

    /** Bricht einen laufenden Workflow ab. */
    fun cancel(runId: String): Boolean {
        // An unknown id returns false. A known id returns true even when its run has already
        // ended, because cancelling a finished Job does nothing.
        val run = activeRuns[runId] ?: return false
        run.job.cancel()
        return true
    }

    /** Bricht alle Läufe ab und leert die Liste der aktiven Läufe. */
    fun shutdown() {
        // Cancelling the scope stops every top-level run and, through the job hierarchy, every
        // sub-run they launched.
        scope.cancel()
        activeRuns.clear()
    }

    /**
     * Legt den eigenen Chat für diesen Workflow-Lauf an ([newConversation]), mit Typ
     * [ConversationType.WORKFLOW]. Ein nicht leerer Startprompt wird als erste User-Nachricht hinterlegt.
     */
    private fun createWorkflowConversation(workflow: Workflow, inputText: String): Conversation {
        // The provider active right now stamps its id and model on the new chat; nodes may still
        // run on other providers via resolveProvider.
        val provider = getActiveProvider()
        val conversation = newConversation(
            providerId = provider.id,
            model = provider.model,
            type = ConversationType.WORKFLOW,
        ).copy(
            title = workflow.title.ifBlank { "Workflow: ${workflow.id}" },
            messages = if (inputText.isBlank()) {
                emptyList()
            } else {
                listOf(
                    StoredMessage(
                        id = "msg-${System.nanoTime()}",
                        role = MessageRole.USER,
                        content = inputText,
                    ),
                )
            },
        )
        // Saved before returning because executeWorkflow loads the chat by id from the store.
        ConversationStore.save(conversation)
        return conversation
    }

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
        var runState = initialRunState
        // createAndLaunchRun always sets conversationId. If the store has no such chat, the
        // function returns at once without reporting a final status.
        val conversation = ConversationStore.load(runState.conversationId!!) ?: return
        // sharedMessages is the working copy of the history. Every save writes the once-loaded
        // conversation with this list and a fresh updatedAt, so all other conversation fields keep
        // their loaded values.
        var sharedMessages = conversation.messages.toMutableList()
        // progress counts saved step events (messages, summaries, sub-run updates), not nodes, so
        // it can rise several times within one node.
        var progress = runState.progress
        val ordered = workflow.orderedNodes()
        // Starts as the user input and is replaced after each node by its assistantContent or, for
        // metadata nodes, by their JSON. A node that fails without stopping leaves it unchanged.
        var previousOutput = inputText
        // STORE metadata accumulates here. With map addition, a later node's key overwrites an
        // earlier value under the same key.
        var runMetadata = runState.metadata
        // Holds ATTACH metadata nodes paired with their JSON, in run order;
        // buildAttachedMetadataJson picks from this list for each later agent node.
        val metadataAttachments = mutableListOf<Pair<WorkflowNode, String>>()

        // Keys are scoped per nesting level: prefix "sub" and node "n2" give "sub::n2". A blank
        // prefix leaves the bare id.
        fun nodeKey(nodeId: String): String = composeStepKey(stateKeyPrefix, nodeId)

        // Changes only liveStatus and pushes the whole state, so status text never touches node
        // states or progress.
        suspend fun setStatus(text: String) {
            runState = runState.copy(liveStatus = text)
            updateState(runState)
        }

        // Replaces a message with the same id or appends it, then saves the conversation and reports progress.
        suspend fun saveStepResult(message: StoredMessage) {
            // Same-id replacement lets runScriptNode rewrite one chat message as output streams
            // in, yet progress rises on every call. A script printing three chunks calls this 1 +
            // 1 + 3 + 1 = 6 times.
            val idx = sharedMessages.indexOfFirst { it.id == message.id }
            if (idx >= 0) sharedMessages[idx] = message else sharedMessages.add(message)
            ConversationStore.save(
                conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
            )
            progress++
            runState = runState.copy(progress = progress, liveThinking = "")
            updateState(runState)
        }

        for (node in ordered) {
            // Cancellation is checked between nodes. A loop left here reaches ensureActive below,
            // which throws, so the run ends through the CANCELLED path.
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

            // Metadata nodes resolve their fields locally without any model call and count as done
            // straight away.
            if (node.type == WorkflowNodeType.METADATA) {
                runState = runState.copy(
                    currentNodeId = node.id,
                    nodeStates = runState.nodeStates +
                        (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.RUNNING, startedAt = System.currentTimeMillis())),
                    liveThinking = "",
                )
                updateState(runState)

                val context = MetadataResolutionContext(
                    workflow.id,
                    workflow.title,
                    runState.runId,
                    previousOutput,
                    runMetadata,
                )
                // Fields resolve against the workflow id and title, the run id, the previous
                // output and the metadata stored so far.
                val resolved = WorkflowMetadata.resolveFields(node.metadataFields, context)
                val json = WorkflowMetadata.toJson(resolved)
                when (node.metadataMode) {
                    // STORE feeds later prompts' {{metadata.key}} templates and later metadata
                    // contexts. ATTACH instead waits to be prepended to the system prompt of later
                    // agent nodes.
                    WorkflowMetadataMode.STORE -> runMetadata = runMetadata + resolved
                    WorkflowMetadataMode.ATTACH -> metadataAttachments.add(node to json)
                }
                // The JSON is recorded as a SYSTEM message in either mode, so agents with shared
                // history see it there as well.
                val metaMessage = StoredMessage(
                    id = "meta-${System.nanoTime()}",
                    role = MessageRole.SYSTEM,
                    content = json,
                    title = node.title.ifBlank { "Metadaten" },
                    workflowNodeId = node.id,
                )
                sharedMessages.add(metaMessage)
                ConversationStore.save(
                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                )
                progress++
                runState = runState.copy(
                    nodeStates = runState.nodeStates +
                        (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.DONE, finishedAt = System.currentTimeMillis())),
                    progress = progress,
                    liveThinking = "",
                    metadata = runMetadata,
                )
                updateState(runState)
                // The next node receives the metadata JSON as its input, not the output of the
                // node before the metadata node.
                previousOutput = json
                continue
            }

            // Every other node type is marked RUNNING here, and its live texts are cleared before
            // any work starts.
            runState = runState.copy(
                currentNodeId = node.id,
                nodeStates = runState.nodeStates +
                    (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.RUNNING, startedAt = System.currentTimeMillis())),
                liveThinking = "",
                liveStatus = "",
            )
            updateState(runState)

            // Compression runs before this node's messages are built, so the node sees the folded
            // history: compressed messages drop out in toProtocolMessages and the summary takes
            // their place.
            val sharedBeforeCompression = sharedMessages
            sharedMessages = compressSharedHistoryIfNeeded(
                runState.conversationId!!,
                node.id,
                sharedMessages,
            ) { status -> setStatus(status) }.toMutableList()
            // A grown history means an anchor summary was inserted.
            if (sharedMessages.size > sharedBeforeCompression.size) {
                progress++
                runState = runState.copy(progress = progress, liveThinking = "")
                updateState(runState)
            }

            // Yields null for anything but AGENT nodes, or when no earlier attachment applies to
            // this node.
            val attachedMetadataJson = buildAttachedMetadataJson(node, ordered, metadataAttachments)
            // The first non-null of the node, workflow and global limit wins.
            val handoverLimit = resolveHandoverCharLimit(
                node.handoverCharLimit,
                workflow.settings?.handoverCharLimit,
                getSettings().maxHandoverChars,
            )
            // Built before the display prompt and handover record are added below. Those two
            // appear in the chat but not in the history sent for this step, where the task comes
            // as the final user message instead.
            val executionWithIds = buildWorkflowExecutionMessagesWithIds(
                node,
                previousOutput,
                sharedMessages,
                attachedMetadataJson,
                runMetadata,
                handoverLimit,
                if (getSettings().sendEnvironmentContext) EnvironmentContext.build() else null,
            )
            val executionMessages = executionWithIds.map { it.second }
            // Ids are null for the system prompt and the task, and otherwise name the
            // StoredMessage each protocol entry came from. They go to the session with the
            // messages, and the compression callback flags stored messages by id.
            val executionMessageIds = executionWithIds.map { it.first }

            // This is only a visible record of the step's task. It is blank for script and
            // metadata nodes, and it is the previous output when the node prompt is blank.
            val displayPrompt = workflowDisplayPrompt(node, previousOutput)
            if (displayPrompt.isNotBlank()) {
                sharedMessages.add(
                    StoredMessage(
                        id = "prompt-${System.nanoTime()}",
                        role = MessageRole.USER,
                        content = displayPrompt,
                        workflowNodeId = node.id,
                    ),
                )
                ConversationStore.save(
                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                )
            }

            // Handover agents also get a chat record of the package they receive, computed with
            // the same limit as their task text.
            if (node.type == WorkflowNodeType.AGENT && node.effectiveContextMode == WorkflowContextMode.HANDOVER) {
                val pkg = buildHandoverPackage(node.handoverField, previousOutput, handoverLimit)
                if (pkg.isNotBlank()) {
                    sharedMessages.add(
                        StoredMessage(
                            id = "handover-${System.nanoTime()}",
                            role = MessageRole.SYSTEM,
                            title = I18n.strings.format("workflowRun.handoverTitle", node.title),
                            content = I18n.strings.format("workflowRun.handoverContent", pkg.length) + "\n\n" + pkg,
                            workflowNodeId = node.id,
                        ),
                    )
                    ConversationStore.save(
                        conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                    )
                    progress++
                    runState = runState.copy(progress = progress, liveThinking = "")
                    updateState(runState)
                }
            }

            // Marks where this node's own messages begin, so the summary step below only looks at
            // what this node added.
            val nodeMessagesStartIndex = sharedMessages.size
            val stepResult = try {
                // Sub-workflows, scripts and all remaining node types each return a StepResult
                // with the text for the next node and the messages to record.
                if (node.type == WorkflowNodeType.SUBWORKFLOW) {
                    runSubWorkflow(
                        runState,
                        node,
                        previousOutput,
                        ancestorWorkflowIds,
                        nodeKey(node.id),
                        { subRunState ->
                            // Advances by one for each sub-run update.
                            progress++
                            // Merge the sub-run's node states into the parent run and mirror its live status
                            runState = runState.copy(
                                nodeStates = runState.nodeStates + subRunState.nodeStates,
                                progress = progress,
                                liveStatus = subRunState.liveStatus,
                            )
                            updateState(runState)
                        },
                        { status -> setStatus(status) },
                    )
                } else if (node.type == WorkflowNodeType.SCRIPT) {
                    runScriptNode(
                        node,
                        previousOutput,
                        { status -> setStatus(status) },
                        { message -> saveStepResult(message) },
                    )
                } else {
                    // Computed per node from the node itself, the workflow settings and the global
                    // settings, then passed on to the step session.
                    val effectiveShellSandboxEnabled = node.effectiveShellSandboxEnabled(
                        workflow.settings?.shellSandboxEnabled,
                        getSettings().shellSandboxEnabled,
                    )
                    val effectiveOpenTasksReminderEnabled = node.effectiveOpenTasksReminderEnabled(
                        workflow.settings?.openTasksReminderEnabled,
                        getSettings().openTasksReminderEnabled,
                    )
                    // Each call builds a fresh ChatEngine and session. The callbacks route saved
                    // messages, compression, thinking text and status back into this run's state.
                    executeNode(
                        node,
                        executionMessages,
                        executionMessageIds,
                        { message -> saveStepResult(message) },
                        { summary, ids ->
                            // Flags the folded messages and adds the node's compression summary once.
                            var changed = false
                            if (ids.isNotEmpty()) {
                                val idSet = ids.toSet()
                                sharedMessages = sharedMessages.map { msg ->
                                    if (msg.id in idSet) msg.copy(compressed = true) else msg
                                }.toMutableList()
                                changed = true
                            }
                            val exists = sharedMessages.any { msg ->
                                msg.kind == MessageKind.COMPRESSION && msg.workflowNodeId == node.id && msg.content == summary
                            }
                            if (!exists) {
                                sharedMessages.add(
                                    StoredMessage(
                                        id = "compress-${System.nanoTime()}",
                                        role = MessageRole.SYSTEM,
                                        content = summary,
                                        kind = MessageKind.COMPRESSION,
                                        workflowNodeId = node.id,
                                    ),
                                )
                                changed = true
                            }
                            // Progress advances only on change.
                            if (changed) {
                                ConversationStore.save(
                                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                                )
                                progress++
                                runState = runState.copy(progress = progress, liveThinking = "")
                                updateState(runState)
                            }
                        },
                        { text ->
                            runState = runState.copy(liveThinking = runState.liveThinking + text)
                            updateState(runState)
                        },
                        { status -> setStatus(status) },
                        effectiveShellSandboxEnabled,
                        effectiveOpenTasksReminderEnabled,
                    )
                }
            } catch (e: CancellationException) {
                // CancellationException extends IllegalStateException, so it must be rethrown
                // before the generic Exception branch; otherwise a stop would be recorded as a
                // node error.
                throw e
            } catch (e: Exception) {
                log.error("Node {} im Workflow {} fehlgeschlagen", node.id, workflow.id, e)
                // Only the node is marked ERROR here and the run status stays RUNNING. At the end,
                // though, this ERROR node makes the whole run ERROR even if later nodes succeed.
                val nodeState = WorkflowNodeState(
                    WorkflowRunStatus.ERROR,
                    finishedAt = System.currentTimeMillis(),
                    error = e.message,
                )
                runState = runState.copy(
                    nodeStates = runState.nodeStates + (nodeKey(node.id) to nodeState),
                    liveThinking = "",
                )
                updateState(runState)

                // A sub-workflow writes into the same conversation, so reload its messages.
                if (node.type == WorkflowNodeType.SUBWORKFLOW) {
                    sharedMessages = ConversationStore.load(conversation.id)?.messages?.toMutableList() ?: sharedMessages
                }
                // The error is also written into the chat, so the history explains why the step
                // produced nothing.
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
                        workflowNodeId = node.id,
                    ),
                )
                ConversationStore.save(
                    conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                )
                progress++
                runState = runState.copy(
                    progress = progress,
                    liveThinking = "",
                    liveStatus = "",
                    errorMessage = e.message,
                )
                updateState(runState)

                // STOP ends the loop after cleanup. Any other onError value moves on to the next
                // node, with previousOutput still holding the input this node received.
                if (node.onError == WorkflowOnError.STOP) {
                    setStatus(I18n.strings.get("workflowRun.statusCleanup"))
                    // handleCleanup returns the state marked ERROR. If cleanup itself fails, the
                    // node's message is kept, and the cleanup failure's message is used only when
                    // the node error had none.
                    runState = try {
                        handleCleanup(runState, workflow, node, e.message)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (cleanupError: Throwable) {
                        log.error("Cleanup nach Node-Fehler fehlgeschlagen", cleanupError)
                        runState.copy(
                            status = WorkflowRunStatus.ERROR,
                            finishedAt = System.currentTimeMillis(),
                            errorMessage = e.message ?: cleanupError.message,
                        )
                    }
                    runState = runState.copy(liveStatus = "")
                    updateState(runState)
                    // After break, the end-of-loop code still runs and sets ERROR again, because
                    // this node's state is ERROR.
                    break
                }
                continue
            }

            // Messages already saved during the step, such as script updates or anything passed to
            // onNodeMessage, are in sharedMessages under their ids and are skipped, so nothing is
            // stored twice.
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
                // A shared sub-run writes straight into this conversation through the store, so
                // the local list is refreshed to include its messages.
                sharedMessages = ConversationStore.load(conversation.id)?.messages?.toMutableList() ?: sharedMessages
            }
            // previousOutput for the next node becomes this step's assistantContent: the script
            // output, the sub-workflow result or the model reply.
            previousOutput = stepResult.assistantContent

            // Agents without shared context get their own output condensed into a summary.
            if (node.type == WorkflowNodeType.AGENT && node.effectiveContextMode != WorkflowContextMode.SHARED) {
                // From the start index on, only assistant messages with text or tool calls count;
                // prompts, handover records and errors are left out.
                val produced = sharedMessages.drop(nodeMessagesStartIndex)
                    .filter { it.role == MessageRole.ASSISTANT }
                    .filter { it.content.isNotBlank() || it.toolCalls.isNotEmpty() }
                if (produced.isNotEmpty()) {
                    setStatus(I18n.strings.get("workflowRun.statusSummarizingStep"))
                    // A failed or empty summary is logged and tolerated: the node stays DONE and
                    // its messages stay uncondensed.
                    val summary = try {
                        summarizeWorkflowStep(node, produced)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        log.warn(
                            "Zusammenfassung f\u00fcr Node '{}' fehlgeschlagen \u2013 Inhalt bleibt ungek\u00fcrzt im Verlauf",
                            node.title,
                            e,
                        )
                        null
                    } finally {
                        // The status is cleared even when summarizing throws or is cancelled.
                        setStatus("")
                    }
                    if (!summary.isNullOrBlank()) {
                        // The summarized messages stay in the history. The summary is appended after them.
                        sharedMessages.add(
                            StoredMessage(
                                id = "wf-summary-${System.nanoTime()}",
                                role = MessageRole.SYSTEM,
                                title = I18n.strings.format("workflowRun.nodeSummaryTitle", node.title),
                                content = summary,
                                workflowNodeId = node.id,
                            ),
                        )
                        ConversationStore.save(
                            conversation.copy(updatedAt = System.currentTimeMillis(), messages = sharedMessages.toList()),
                        )
                        progress++
                        runState = runState.copy(progress = progress, liveThinking = "")
                        updateState(runState)
                    }
                }
            }

            // Reached only when the step did not throw. Sub-run states merged earlier stay in
            // nodeStates beside this entry.
            runState = runState.copy(
                nodeStates = runState.nodeStates +
                    (nodeKey(node.id) to WorkflowNodeState(WorkflowRunStatus.DONE, finishedAt = System.currentTimeMillis())),
                liveThinking = "",
                liveStatus = "",
            )
            updateState(runState)
        }

        // One node in ERROR is enough, including a node whose error let the run continue. Prefixed
        // keys from sub-workflows and states carried in with initialRunState count too. A loop
        // left through cancellation ends here as cancelled.
        coroutineContext.ensureActive()
        // For example, with node a DONE, node b ERROR under a non-STOP onError and node c DONE,
        // the loop finishes and the run still ends as ERROR.
        val finalStatus = if (runState.nodeStates.values.any { it.status == WorkflowRunStatus.ERROR }) {
            WorkflowRunStatus.ERROR
        } else {
            WorkflowRunStatus.DONE
        }
        runState = runState.copy(status = finalStatus, finishedAt = System.currentTimeMillis())
        updateState(runState)
    }

    // Runs one model-driven node. A ChatEngine bound to the node's provider is wrapped in a
    // WorkflowStepSession configured from the node's settings. The session is seeded with the
    // prepared history and run, and its result is returned as this step's StepResult.
    private suspend fun executeNode(
        node: WorkflowNode,
        executionMessages: List<ProtocolMessage>,
        executionMessageIds: List<String?> = emptyList(),
        onNodeMessage: suspend (StoredMessage) -> Unit = {},
        onCompression: (suspend (String, List<String>) -> Unit)? = null,
        onThinking: suspend (String) -> Unit = {},
        onStatus: suspend (String) -> Unit = {},
        shellSandboxed: Boolean = true,
        openTasksReminderEnabled: Boolean = true,
    ): StepResult {
        val provider = resolveProvider(node)
        val engine =
            ChatEngine(getSettings, { provider }, mcpManager, localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills)
        // A node can only use servers that are enabled globally.
        val globallyEnabledIds = getSettings().mcpServers.filter { it.enabled }.map { it.id }.toSet()
        // When the node overrides or lists servers, its list is filtered by the global set;
        // otherwise every global server is used. Global {a, b} with node [b, c] gives [b], an
        // override with an empty list gives none, and no override with no list gives [a, b].
        val effectiveMcpIds =
            if (node.mcpOverrideEnabled || node.enabledMcpServerIds.isNotEmpty()) {
                node.enabledMcpServerIds.filter { it in globallyEnabledIds }
            } else {
                globallyEnabledIds.toList()
            }
        val session = WorkflowStepSession(
            engine = engine,
            provider = provider,
            getSettings = getSettings,
            getModelsWithoutTools = getModelsWithoutTools,
            accessSharedHistory = node.effectiveContextMode == WorkflowContextMode.SHARED,
            nodeId = node.id,
            forcedToolName = node.forcedToolName,
            enabledMcpServerIds = effectiveMcpIds,
            internalToolsDisabled = node.internalToolsDisabled,
            disabledInternalToolCategories = node.disabledInternalToolCategories.toSet(),
            shellSandboxed = shellSandboxed,
            onCompression = onCompression,
            onStatus = onStatus,
            openTasksReminderEnabled = openTasksReminderEnabled,
        )

        // Ids are passed only when they pair one-to-one with the messages; otherwise the session
        // gets the messages alone.
        if (executionMessageIds.size == executionMessages.size) {
            session.setHistory(executionMessages, executionMessageIds)
        } else {
            session.setHistory(executionMessages)
        }

        return session.run(onNodeMessage, onThinking)
    }

    /** Kurze Zusammenfassung eines isolierten Node-Verlaufs für den Log. */
    private suspend fun summarizeWorkflowStep(
        node: WorkflowNode,
        messages: List<StoredMessage>,
    ): String {
        // Uses the node's provider with a fixed temperature of 0.2, at most 1024 output tokens and
        // no tools, so the reply is plain text only.
        val provider = resolveProvider(node)
        val engine = ChatEngine(getSettings, { provider }, mcpManager, localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills)
        // The system instruction comes first, followed by the given stored messages in protocol
        // form, with compressed ones skipped.
        val msgs = listOf(
            ProtocolMessage.System(
                "Summarize what this isolated workflow step did for the overall progress log. Write in German, max 3 sentences: what was done, the most important results/facts, and anything still open. Reply with only the summary.",
            ),
        ) + messages.toProtocolMessages().summarizationReady()
        val sb = StringBuilder()
        engine.streamOnce(msgs, emptyList(), GenerationParams(0.2, 1024, provider.thinkingEnabled)) { event ->
            if (event is ChatEvent.TextDelta) sb.append(event.text)
        }
        // Blank output throws IllegalStateException, which both callers catch and treat as a
        // failed summary.
        return sb.toString().trim().ifBlank { error("leere Zusammenfassung") }
    }

    // Starts another stored workflow as a child run of this node, waits for it, and turns its
    // outcome into a StepResult. In shared mode it runs in the parent's conversation; in isolated
    // mode it gets its own conversation and only a summary and its final answer come back.
    private suspend fun runSubWorkflow(
        parentRunState: WorkflowRunState,
        node: WorkflowNode,
        inputText: String,
        ancestorWorkflowIds: Set<String>,
        nestedStatePrefix: String,
        onSubRunState: suspend (WorkflowRunState) -> Unit,
        onStatus: suspend (String) -> Unit
    ): StepResult {
        // Validation accepted any workflow id, so a missing stored sub-workflow surfaces here as a
        // node error.
        val subWorkflow = WorkflowStore.load(node.subWorkflowId!!)
            ?: throw IllegalStateException("Sub-workflow '${node.subWorkflowId}' not found.")

        // Cycle-Pruefung: wurde dieser Workflow bereits entlang der Aufrufkette gestartet?
        val chain = ancestorWorkflowIds + parentRunState.workflowId
        // For example, A runs B and B has a node starting A. At B's node the chain is {A} plus B,
        // A is in it, and the node fails instead of recursing.
        if (subWorkflow.id in chain)
            throw IllegalStateException(
                "Cycle detected: '${subWorkflow.title}' is already running in the call chain."
            )

        val isolated = node.subWorkflowIsolated

        // Optional: KI erzeugt/transformiert den Input des Sub-Workflows (vor dem Start).
        if (node.subWorkflowInputSource == SubWorkflowInputSource.AI)
            // The status is shown only for AI input, but the finally clears it for every source.
            onStatus(I18n.strings.get("workflowRun.statusSubWorkflowInput"))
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
                        workflowNodeId = node.id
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
        // Registered like a top-level run, so cancel with the sub-run's id also works.
        activeRuns[subRun.runState.runId] = subRun
        // Suspends until the sub-run ends; cancelling the parent run cancels this wait as well.
        val subResult = subRun.completion.await()

        // A failed sub-run becomes an ordinary node error in the parent. A cancelled one is thrown
        // as cancellation, which executeWorkflow rethrows, so the parent ends cancelled too.
        if (subResult.status == WorkflowRunStatus.ERROR)
            throw IllegalStateException("Sub-workflow '${subWorkflow.title}' failed: ${subResult.errorMessage ?: "Unknown error"}")
        if (subResult.status == WorkflowRunStatus.CANCELLED)
            throw CancellationException("Sub-Workflow '${subWorkflow.title}' wurde abgebrochen.")

        // The launch snapshot always has a conversation id: the new chat when isolated, the
        // parent's otherwise.
        val resultConvId = subRun.runState.conversationId ?: parentConversationId
        val subConv = resultConvId?.let { ConversationStore.load(it) }
        // The result is the text of the last assistant message in that chat; without one, the
        // result is empty.
        val finalOutput = subConv?.messages?.lastOrNull { it.role == MessageRole.ASSISTANT }?.content ?: ""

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
            val summary = try {
                summarizeWorkflowStep(node, subMessages)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                log.warn("Zusammenfassung für isolierten Sub-Workflow '{}' fehlgeschlagen – nur das Ergebnis wird übernommen", subWorkflow.title, e)
                null
            }
            if (!summary.isNullOrBlank()) {
                returned.add(StoredMessage(
                    id = "wf-subsummary-${System.nanoTime()}",
                    role = MessageRole.SYSTEM,
                    content = summary,
                    title = I18n.strings.format("workflowRun.nodeSummaryTitle", node.title),
                    workflowNodeId = node.id
                ))
            }
        }
        // The result is returned as an ASSISTANT message, so later shared nodes see it as a model
        // answer in their history.
        if (finalOutput.isNotBlank()) {
            returned.add(StoredMessage(
                id = "wf-subresult-${System.nanoTime()}",
                role = MessageRole.ASSISTANT,
                content = finalOutput,
                workflowNodeId = node.id
            ))
        }
        log.info("Sub-Workflow '{}' (isoliert) abgeschlossen: {} Nachricht(en) in den Parent-Verlauf übernommen",
            subWorkflow.title, returned.size)
        // These messages have fresh ids, so executeWorkflow adds them to the parent chat and saves
        // them.
        return StepResult(
            finalOutput,
            returned
        )
    }

    // --- Sub-Workflow-Run ---

    /**
     * Ermittelt den Input fuer einen Sub-Workflow gemaess der konfigurierten Quelle:
     * - INPUT: der rohe Output des vorherigen Workflow-Schritts
     * - FIXED: der feste, konfigurierte Wert
     * - AI: eine KI bestimmt den Input aus dem bisherigen Kontext
     */
    private suspend fun resolveSubWorkflowInput(
        node: WorkflowNode,
        subWorkflow: Workflow,
        previousOutput: String,
    ): String = when (node.subWorkflowInputSource) {
        // INPUT passes the previous node's output unchanged.
        SubWorkflowInputSource.INPUT -> previousOutput
        // FIXED uses the configured value even when it is blank.
        SubWorkflowInputSource.FIXED -> node.subWorkflowInputValue
        // AI lets a model produce the input from the context.
        SubWorkflowInputSource.AI -> generateAiSubWorkflowInput(node, subWorkflow, previousOutput)
    }

    /**
     * Laesst eine KI den Input fuer den Sub-Workflow bestimmen. Die KI bekommt den bisherigen
     * Kontext und die Beschreibung des Ziel-Workflows und soll NUR den Input-Text liefern.
     */
    private suspend fun generateAiSubWorkflowInput(
        node: WorkflowNode,
        subWorkflow: Workflow,
        previousOutput: String,
    ): String {
        // Makes one tool-less model call with the node's provider and the global temperature and
        // token limit; the trimmed reply becomes the input.
        log.info("Sub-Workflow '{}': KI bestimmt den Input (Kontext {} Zeichen)", subWorkflow.title, previousOutput.length)
        val provider = resolveProvider(node)
        val engine = ChatEngine(getSettings, { provider }, mcpManager,
            localTools, shellTools, scriptTools = scriptTools, getSkills = getSkills)

        // The context names the target workflow, adds its description when present, and then adds
        // the previous output, or a placeholder when that is blank.
        val context = buildString {
            append("Ziel-Workflow: ${subWorkflow.title}").append('\n')
            if (subWorkflow.description.isNotBlank()) {
                append("Beschreibung: ${subWorkflow.description}").append('\n')
            }
            append('\n')
            append("Kontext des aktuellen Workflows (User-Input / Ergebnis des vorherigen Schritts):").append('\n')
            append(previousOutput.ifBlank { "(kein Kontext vorhanden)" }).append('\n')
        }

        val messages = listOf<ProtocolMessage>(
            ProtocolMessage.System(
                "You prepare the input for a sub-workflow that is started from the current workflow. " +
                "Determine what input the target workflow needs based on the given context. " +
                "Reply with ONLY the input text for the target workflow. " +
                "Do NOT call any tools. Do NOT write prose, explanations or markdown. " +
                "If there is no meaningful input, reply with an empty string."
            ),
            ProtocolMessage.User(context),
        )
        val sb = StringBuilder()
        // Collects the streamed text chunks into sb
        engine.streamOnce(
            messages, emptyList(),
            GenerationParams(getSettings().temperature, getSettings().maxTokens, provider.thinkingEnabled),
            { event -> if (event is ChatEvent.TextDelta) sb.append(event.text) },
        )
        // An empty reply means a blank sub-workflow input. runSubWorkflow then writes no input
        // message, and an isolated sub-run starts with an empty chat.
        val input = sb.toString().trim()
        log.info("Sub-Workflow '{}': KI-Input bestimmt: {}", subWorkflow.title, input.take(200))
        return input
    }

    /** Führt einen Skript-Knoten aus und schreibt das Ergebnis wie ein Skript-Prompt in den Chat. */
    private suspend fun runScriptNode(
        node: WorkflowNode,
        previousOutput: String,
        onStatus: suspend (String) -> Unit,
        onNodeMessage: suspend (StoredMessage) -> Unit = {},
    ): StepResult {
        // An unknown script fails the node through error(), an IllegalStateException, before
        // anything is shown in the chat.
        val script = getScript(node.scriptId ?: "")
            ?: error("Skript '${node.scriptId}' wurde nicht gefunden.")

        // Argumente auffüllen: feste Werte werden übernommen, leere zunächst von der KI bestimmt.
        val plan = planScriptArguments(node, script, previousOutput)
        // Arguments the plan left null are the ones the model must fill; when there are none, no
        // model call happens.
        val aiNeeded = plan.filter { it.value == null }
        val aiValues = if (aiNeeded.isEmpty()) {
            emptyMap()
        } else {
            onStatus(I18n.strings["workflowRun.statusScriptArgs"])
            try { generateAiScriptArguments(node, script, previousOutput, aiNeeded) }
            finally { onStatus("") }
        }
        // Values keep the script's argument order. Model values are looked up by argument id, and
        // a missing one becomes an empty string.
        val args = plan.map { it.value ?: aiValues[it.argument.id].orEmpty() }
        // The note lists the model-chosen values by name, so the chat shows where they came from.
        val aiNote = if (aiNeeded.isNotEmpty()) {
            "Argumente (KI bestimmt):\n" + aiNeeded.joinToString("\n") { p ->
                "- ${p.argument.name} = ${aiValues[p.argument.id].orEmpty()}"
            }
        } else null

        // This command line is only shown in the chat; scriptRunner.run gets the script and the
        // args list directly. Each argument is single-quoted, with inner quotes written as '\'' so
        // it reads as shell input: it's becomes 'it'\''s'.
        val commandLine = buildString {
            append("bash ").append(script.path)
            args.forEach { append(" '").append(it.replace("'", "'\\''")).append("'") }
        }
        val promptText = buildString {
            if (aiNote != null) append(aiNote).append("\n\n")
            append("Befehl: ").append(commandLine)
        }

        // Schreibt die Skript-Meldung in den Chat des Knotens – die Ausgabe wird live ergänzt.
        val messageId = "script-${System.nanoTime()}"
        val scriptName = script.scriptDisplayName()
        // This first message and every later update share messageId, so saveStepResult replaces
        // one chat entry in place instead of adding new ones.
        var message = StoredMessage(
            id = messageId,
            role = MessageRole.SYSTEM,
            content = if (aiNeeded.isNotEmpty()) {
                "Die KI bestimmt ${aiNeeded.size} Argument(e) aus dem Kontext…\n\nSkript läuft…"
            } else {
                "$promptText\n\nSkript läuft…"
            },
            title = "Skript: $scriptName",
            kind = MessageKind.SCRIPT,
            workflowNodeId = node.id,
        )
        onNodeMessage(message)

        // Once the values are known, the placeholder text is replaced by the note and the command.
        message = message.copy(content = "$promptText\n\nSkript läuft…")
        onNodeMessage(message)

        // Live-Ausgabe: jeder Chunk aktualisiert die Nachricht im Chat.
        val outputBuilder = StringBuilder()
        // Each chunk is appended, and the message is rewritten with the output so far, trimmed at
        // the end, plus the running marker.
        val result = scriptRunner.run(script, args) { chunk ->
            outputBuilder.append(chunk)
            message = message.copy(content = "$promptText\n\n${outputBuilder.toString().trimEnd()}\n\nSkript läuft…")
            onNodeMessage(message)
        }

        val output = result.output
        // The final text uses the runner's output and error flag instead of the streamed buffer.
        message = message.copy(
            content = "$promptText\n\n$output",
            isError = result.isError,
        )
        onNodeMessage(message)

        // Thrown after the final message is saved, so the chat keeps the output and the error flag
        // while the node fails with the exit code.
        if (result.isError) {
            error("Skript '$scriptName' fehlgeschlagen (Exit-Code ${result.exitCode}).")
        }
        // The returned message is already in sharedMessages under the same id, so executeWorkflow
        // does not add it again.
        return StepResult(output, listOf(message))
    }

    /**
     * Lässt die KI die Werte der benötigten Skript-Argumente aus dem Workflow-Kontext
     * bestimmen und liefert sie als Zuordnung Argument-Name → Wert.
     */
    private suspend fun generateAiScriptArguments(
        node: WorkflowNode,
        script: CustomScript,
        previousOutput: String,
        needed: List<PlannedScriptArg>
    ): Map<String, String> {
        // Builds a tool-less model call from the script name, its description, the previous output
        // and one line per needed argument. It then parses the reply into values keyed by argument
        // id, not by name.
        log.info("Skript '{}': KI bestimmt {} Argument(e) (Kontext {} Zeichen)",
            script.scriptDisplayName(), needed.size, previousOutput.length)
        val provider = resolveProvider(node)
        val engine = ChatEngine(
            getSettings = getSettings,
            getProvider = { provider },
            mcpManager = mcpManager,
            localTools = localTools,
            shellTools = shellTools,
            scriptTools = scriptTools,
            getSkills = getSkills
        )

        // Counted only to tell the model how many of the listed arguments are required.
        val requiredCount = needed.count { it.argument.required }
        val argLines = needed.joinToString("\n") { arg ->
            val req = if (arg.argument.required) "erforderlich" else "optional"
            val desc = arg.argument.description.ifBlank { "–" }
            "- ${arg.argument.name} [$req]: $desc"
        }

        // The model is asked for a JSON object keyed by argument name; parseAiArgumentValues also
        // accepts label or id keys.
        val system = "You determine argument values for a local script that runs in a workflow. " +
            "The script receives its arguments in positional order. " +
            "Reply with ONLY a JSON object that maps each argument name to its value, " +
            "e.g. {\"url\": \"https://example.com/video\"}. " +
            "Do NOT call any tools. Do NOT write prose, explanations or markdown. " +
            "You may reason internally before answering."

        val user = buildString {
            appendLine("Skript: ${script.scriptDisplayName()}")
            if (script.description.isNotBlank()) {
                appendLine("Beschreibung: ${script.description}")
            }
            appendLine()
            appendLine("Kontext des Workflows (User-Input / Ergebnis des vorherigen Schritts):")
            appendLine(previousOutput.ifBlank { "(kein Kontext vorhanden)" })
            appendLine()
            appendLine("Das Skript erwartet ${needed.size} Argumente (davon $requiredCount erforderlich).")
            appendLine("Argumente:")
            appendLine(argLines)
            appendLine()
            appendLine("Bestimme die Werte aus dem Kontext und liefere sie als JSON-Objekt.")
        }

        val messages = listOf(
            ProtocolMessage.System(system),
            ProtocolMessage.User(user),
        )
        val buffer = StringBuilder()
        engine.streamOnce(
            messages = messages,
            tools = emptyList(),
            params = GenerationParams(
                temperature = getSettings().temperature,
                maxTokens = getSettings().maxTokens,
                thinking = provider.thinkingEnabled
            ),
            onEvent = { event -> if (event is ChatEvent.TextDelta) buffer.append(event.text) }
        )
        // Only the first 500 characters of the raw reply are logged.
        log.info("Skript '{}': KI-Antwort (Argumente): {}",
            script.scriptDisplayName(), buffer.toString().take(500))
        // Throws when the reply has no JSON object or a required argument ends up blank, which
        // fails the script node.
        val values = parseAiArgumentValues(buffer.toString(), needed)
        log.info("Skript '{}': KI-Argumente bestimmt: {}", script.scriptDisplayName(), values)
        return values
    }

    /**
     * Komprimiert die geteilte History:
     * - Summary wird an der TAIL-Grenze eingefuegt (nicht am Anfang!)
     * - Nur NICHT-komprimierte Nachrichten werden verdichtet (keine Doppel-Komprimierung)
     * - Bestehende Kompressions-Summaries werden in die neue gemergt
     */
    private suspend fun compressSharedHistoryIfNeeded(
        convId: String,
        toNodeId: String,
        messages: List<StoredMessage>,
        onStatus: suspend (String) -> Unit,
    ): List<StoredMessage> {
        // The budgets come from the active provider's context window, not from the node's
        // provider.
        val settings = getSettings()
        val contextWindow = getActiveProvider().contextWindow
        val usableBudget = ContextBudget.usableInputTokens(contextWindow, settings.maxTokens)
        val triggerTokens = ContextBudget.compressionTriggerTokens(
            contextWindow, settings.maxTokens, settings.compressionThreshold,
        )
        // The estimate covers only uncompressed messages, since toProtocolMessages skips
        // compressed ones.
        val totalPromptTokens = estimateTokens(messages.toProtocolMessages())

        // Below the trigger, or with two or fewer messages, the same list is returned, which the
        // caller reads as no compression.
        if (totalPromptTokens < triggerTokens || messages.size <= 2) return messages

        // At least one message is kept. The loop below keeps at least two whenever enough
        // uncompressed messages exist.
        val keepCount = settings.keepMessagesOnCompression.coerceAtLeast(1)
        val tailTokens = ContextBudget.preserveRecentTokens(usableBudget, settings.keepTokensOnCompression)

        // Tail von hinten sammeln; bereits komprimierte Nachrichten zaehlen nicht mit
        var keptCount = 0
        var tailTokenCount = 0L
        var compressEndIndex = messages.size
        // Index 0 is never part of the tail. Walking back, each uncompressed message joins the
        // tail until at least two are kept and either keepCount or the token budget is reached.
        // With six uncompressed messages, keepCount 3 and a large budget, 5, 4 and 3 are kept, the
        // loop breaks at 2, and compressEndIndex is 3.
        for (i in messages.size - 1 downTo 1) {
            val msg = messages[i]
            if (msg.compressed) {
                // Compressed messages are passed over but still move the boundary, so they end up
                // on the tail side.
                compressEndIndex = i
                continue
            }
            if (keptCount >= 2 && (keptCount >= keepCount || tailTokenCount >= tailTokens)) break
            tailTokenCount += estimateTokens(listOf(msg).toProtocolMessages())
            keptCount++
            compressEndIndex = i
        }
        // Every message from index 1 on is already compressed, so there is nothing new to fold.
        if (keptCount == 0) return messages

        // Tool-Ende nicht vom Call trennen
        var cutIndex = compressEndIndex
        // The cut moves back past TOOL messages so tool results stay in the tail. If messages[3]
        // is TOOL and messages[2] is not, the cut moves to 2.
        while (cutIndex > 1 && cutIndex < messages.size && messages[cutIndex].role == MessageRole.TOOL) {
            cutIndex--
        }
        // A cut at 1 or below would leave at most the first message in the head, so nothing is
        // compressed.
        if (cutIndex <= 1) return messages

        // Summaries from any position, the tail included, are merged into the new one.
        val priorSummaries = messages.filter { it.kind == MessageKind.COMPRESSION && !it.compressed }
        val uncompressedHead = messages.take(cutIndex).filter { !it.compressed }
        // distinctBy keeps a summary that lies in the head from being sent twice.
        val messagesToCompress = (uncompressedHead + priorSummaries).distinctBy { it.id }
        if (messagesToCompress.isEmpty()) return messages

        log.info(
            "Workflow {}: Komprimiere geteilte History ({} Nachrichten, usable={}, threshold={}, Tail-Budget={}, Summaries gemerged: {})",
            convId, messagesToCompress.size, usableBudget, triggerTokens, tailTokens, priorSummaries.size,
        )

        val compressor = ChatEngine(
            getSettings = getSettings,
            getProvider = getActiveProvider,
            mcpManager = mcpManager,
            localTools = localTools,
            shellTools = shellTools,
            scriptTools = scriptTools,
            getSkills = getSkills,
        )
        onStatus(I18n.strings["bubble.compressing"])
        val headings = CompressionHeadings.current()
        // The last argument tells summarize whether earlier summaries are part of the input.
        var summary = compressor.summarize(
            messagesToCompress.toProtocolMessages(), headings, priorSummaries.isNotEmpty(),
        )
        // An invalid report gets exactly one retry, and the retry wins only with a strictly higher
        // score.
        var validation = SummaryValidator.validate(summary, headings, null)
        if (!validation.valid) {
            log.warn(
                "Workflow {}: Report ungültig (fehlend: {}, leer: {}) – zweiter Versuch",
                convId, validation.missingHeadings, validation.emptySections,
            )
            val retry = compressor.summarize(
                messagesToCompress.toProtocolMessages(), headings, priorSummaries.isNotEmpty(),
            )
            val retryValidation = SummaryValidator.validate(retry, headings, null)
            // Den besser bewerteten der beiden Reports behalten
            if (retryValidation.score > validation.score) {
                summary = retry
                validation = retryValidation
            }
        }
        onStatus("")

        // A report that is still invalid is dropped only when it has no substance; one that merely
        // deviates in format is kept.
        if (!validation.valid) {
            if (!validation.hasSubstance) {
                log.error(
                    "Workflow {}: Komprimierung abgebrochen, Report ohne Inhalt (fehlend: {}, leer: {})",
                    convId, validation.missingHeadings, validation.emptySections,
                )
                return messages
            }
            log.warn(
                "Workflow {}: Report weicht vom Format ab (fehlend: {}, Reihenfolge: {}) – wird trotzdem übernommen",
                convId, validation.missingHeadings, validation.outOfOrder,
            )
        }

        // Verdichtete Nachrichten bleiben erhalten, werden aber als komprimiert markiert
        val toFoldIds = messagesToCompress.map { it.id }.toSet()
        // Everything summarized, including earlier summaries in the tail, is flagged compressed
        // rather than deleted, so the chat keeps it while model requests skip it.
        val folded = messages.map { m ->
            if (toFoldIds.contains(m.id) && !m.compressed) m.copy(compressed = true) else m
        }

        // The summary goes at the cut, between head and tail. With cut 3, [m0, m1, m2, m3, m4, m5]
        // becomes [m0*, m1*, m2*, summary, m3, m4, m5], where * means flagged.
        val newConversation = folded.take(cutIndex) +
            StoredMessage(
                id = "compress-" + System.nanoTime(),
                role = MessageRole.SYSTEM,
                content = summary,
                kind = MessageKind.COMPRESSION,
                workflowNodeId = toNodeId,
            ) +
            folded.drop(cutIndex)

        // Persists by reloading the stored chat. If the chat is gone nothing is saved, but the new
        // list is still returned and used by the caller.
        ConversationStore.load(convId)?.let { conversation ->
            ConversationStore.save(conversation.copy(
                messages = newConversation,
                updatedAt = System.currentTimeMillis(),
            ))
        }
        return newConversation
    }

    // Pairs a run's state with the Job that cancel stops and the deferred that carries its final
    // state.
    data class ActiveRun(
        val runState: WorkflowRunState,
        val job: Job,
        val completion: CompletableDeferred<WorkflowRunState> = CompletableDeferred(),
    )

    /** Resolves the provider a node should use — its own override, else the active provider. */
    private fun resolveProvider(node: WorkflowNode): ProviderConfig {
        /**
         * A blank providerId, or one not found in the settings, falls back to the active provider
         * unchanged.
         */
        val override = if (node.providerId.isNotBlank()) {
            getSettings().providers.find { it.id == node.providerId }
        } else null
        val active = getActiveProvider()
        return if (override != null) {
            // With a match, a non-blank node modelId replaces the provider's model; otherwise the
            // provider's own model is kept.
            override.copy(model = node.modelId.ifBlank { override.model })
        } else active
    }

    /**
     * Asks the model whether the failed workflow needs cleanup or can simply
     * be ended; it must not carry out the original task.
     *
     * Posts the answer to the run's conversation and returns the run state
     * marked as ERROR.
     */
    private suspend fun handleCleanup(
        runState: WorkflowRunState,
        workflow: Workflow,
        failedNode: WorkflowNode,
        errorMessage: String?,
    ): WorkflowRunState {
        // Cleanup uses the active provider, not the failed node's provider.
        val active = getActiveProvider()
        val engine = ChatEngine(
            getSettings = getSettings,
            getProvider = { active },
            mcpManager = mcpManager,
            localTools = localTools,
            shellTools = shellTools,
            scriptTools = scriptTools,
            getSkills = getSkills,
        )

        val failureContext = buildString {
            appendLine("Workflow: ${workflow.title}")
            appendLine("Failed step: ${failedNode.title} (${failedNode.id})")
            appendLine("Error: ${errorMessage ?: "Unknown error"}")
            appendLine("Decide whether the workflow should be cleaned up or simply ended.")
        }

        val messages = listOf(
            ProtocolMessage.System(
                "You are a workflow manager. A workflow step has failed. " +
                    "Decide whether cleanup work is needed, or whether the workflow can simply be ended. " +
                    "You must NOT carry out the original task anyway.",
            ),
            ProtocolMessage.User(failureContext),
        )

        val sb = StringBuilder()
        // No tools are offered, so the model can only answer in text; this step records a decision
        // and carries out no actions itself.
        engine.streamOnce(
            messages = messages,
            tools = emptyList(),
            params = GenerationParams(
                temperature = getSettings().temperature,
                maxTokens = getSettings().maxTokens,
                thinking = active.thinkingEnabled,
            ),
        ) { event -> if (event is ChatEvent.TextDelta) sb.append(event.text) }

        val result = sb.toString().trim()
        // An empty reply is replaced by a fixed German notice, so the chat always gets a record of
        // the failure.
        val summary = result.ifBlank {
            "Workflow wegen Fehler beendet."
        }

        // Persist the cleanup result on the conversation.
        val conv = ConversationStore.load(runState.conversationId!!)
        // The message is saved straight to the store. executeWorkflow stops after this call and
        // saves no list of its own afterwards, so this record stays.
        if (conv != null) {
            val messages = conv.messages + StoredMessage(
                id = "sys-${System.nanoTime()}",
                role = MessageRole.SYSTEM,
                content = summary,
                title = "Workflow-Fehler",
            )
            ConversationStore.save(conv.copy(messages = messages, updatedAt = System.currentTimeMillis()))
        }

        // The result is always ERROR and carries the node's message as given, which may be null.
        return runState.copy(
            status = WorkflowRunStatus.ERROR,
            finishedAt = System.currentTimeMillis(),
            errorMessage = errorMessage,
        )
    }
}

/**
 * File-level logger used by WorkflowRunner.
 */
private val log = LoggerFactory.getLogger("Apis.WorkflowRunner")

/**
 * Baut die Nachrichten für einen Workflow-Node.
 *
 * - [WorkflowContextMode.SHARED]: **History-first Kontext-Kette.** Die Historie
 *   des Workflow-Chats (System-Prompt + alle bisherigen Nachrichten inkl. Tool-Calls und
 *   Tool-Ergebnisse) wird als echte Protocol-Messages angehängt — der Agent sieht den
 *   gesamten bisherigen Lauf. Der Node-Prompt kommt als **letzte User-Message**
 *   (frische Aufgabe).
 * - [WorkflowContextMode.ISOLATED]: Nur System + Prompt — keine Historie.
 * - [WorkflowContextMode.HANDOVER]: Wie ISOLATED, aber mit zusätzlichem „Übergabe-Paket"
 *   (Feld aus dem vorherigen JSON-Output via [WorkflowNode.handoverField]).
 */
fun buildWorkflowExecutionMessages(
    node: WorkflowNode,
    previousOutput: String,
    sharedMessages: List<StoredMessage>,
    metadataJson: String? = null,
    storedMetadata: Map<String, String> = emptyMap(),
    environmentInfo: String? = null,
): List<ProtocolMessage> =
    buildWorkflowExecutionMessagesWithIds(node, previousOutput, sharedMessages, metadataJson, storedMetadata, environmentInfo = environmentInfo)
        .map { (_, msg) -> msg }

/**
 * Produces the same messages as buildWorkflowExecutionMessages, each paired with the id of the
 * StoredMessage it came from, or null for the system prompt and the task; only this variant takes
 * a handover limit. The order is the system prompt, then the shared history for SHARED only, then
 * the task as the last user message.
 */
fun buildWorkflowExecutionMessagesWithIds(
    node: WorkflowNode,
    previousOutput: String,
    sharedMessages: List<StoredMessage>,
    metadataJson: String? = null,
    storedMetadata: Map<String, String> = emptyMap(),
    handoverCharLimit: Int? = null,
    environmentInfo: String? = null,
): List<Pair<String?, ProtocolMessage>> {
    val contextMode = node.effectiveContextMode
    // Templates are resolved before trimming, and the resolved prompt is used everywhere below,
    // including the handover task.
    val nodePrompt = resolveNodePromptTemplates(node.prompt, storedMetadata).trim()
    val currentTask = when (contextMode) {
        // For SHARED and ISOLATED the task is the prompt itself, so previousOutput never enters
        // their messages here; SHARED nodes see it only through the history.
        WorkflowContextMode.SHARED, WorkflowContextMode.ISOLATED -> workflowCurrentTask(nodePrompt)
        WorkflowContextMode.HANDOVER -> workflowHandoverTask(node.copy(prompt = nodePrompt), previousOutput, handoverCharLimit)
    }

    // Historie nur bei SHARED als Protocol-Messages (für den Tool-Loop echt angehängt).
    val baseHistory = if (contextMode == WorkflowContextMode.SHARED) {
        sharedMessages.toProtocolMessagesWithIds()
    } else emptyList()

    return buildList {
        // System-Prompt (+ ggf. angehängte Metadaten davor).
        val systemPrompt = buildString {
            if (!metadataJson.isNullOrBlank()) append(metadataJson).append("\n\n")
            if (!environmentInfo.isNullOrBlank()) append(environmentInfo).append("\n\n")
            append(nodePrompt)
        }
        // A node with no prompt, no metadata and no environment info gets no system message.
        if (systemPrompt.isNotBlank()) add((null to ProtocolMessage.System(systemPrompt)))

        if (contextMode == WorkflowContextMode.SHARED) {
            addAll(baseHistory)
        }

        // Aktuelle Aufgabe/Input als letzte User-Message (frischer Turn).
        if (currentTask.isNotBlank()) {
            // A blank task, such as an ISOLATED node with an empty prompt, means no user message
            // at all.
            add((null to ProtocolMessage.User(workflowUserTaskText(currentTask, nodePrompt))))
        }
    }
}

/**
 * Covers four cases. A prompt and a package give the prompt followed by the labelled package; a
 * prompt alone is used as is; no prompt and no package fall back to previousOutput; otherwise the
 * package is used alone. The prompt "Fix it" with the package "abc" gives "Fix it", a blank line,
 * the label line and "abc".
 */
internal fun workflowHandoverTask(node: WorkflowNode, previousOutput: String, handoverCharLimit: Int? = null): String {
    val nodePrompt = node.prompt.trim()
    val pkg = buildHandoverPackage(node.handoverField, previousOutput, handoverCharLimit)
    return when {
        nodePrompt.isNotBlank() && pkg.isNotBlank() ->
            nodePrompt + "\n\nÜbergabe-Paket (Handover vom vorherigen Schritt):\n" + pkg
        nodePrompt.isNotBlank() -> nodePrompt
        // pkg is blank when previousOutput is blank, or when the extracted field is blank, such as
        // {"a": ""} with field "a". In that case the whole output is returned untruncated.
        pkg.isBlank() -> previousOutput
        else -> pkg
    }
}

/**
 * Extrahiert ein Übergabe-Feld per Dot-Pfad (z. B. "result.code") aus dem vorherigen
 * Output (erwartet JSON). Leerer Pfad → voller Output.
 */
internal fun buildHandoverPackage(
    handoverField: String,
    previousOutput: String,
    handoverCharLimit: Int? = null,
): String {
    // A blank output yields an empty package whatever the field.
    if (previousOutput.isBlank()) return ""
    val field = handoverField.trim()
    // A path that cannot be resolved, or output that is not JSON, falls back to the whole output.
    val extracted = if (field.isEmpty()) previousOutput
    else extractJsonPath(previousOutput, field) ?: previousOutput
    return truncateHandover(extracted, handoverCharLimit)
}

/**
 * Harte Obergrenze für das Handover-Paket.
 */
internal fun truncateHandover(text: String, limit: Int?): String {
    // A null or non-positive limit means no cap.
    if (text.isBlank() || limit == null || limit <= 0) return text
    if (text.length <= limit) return text
    // For example, 25 characters with limit 10 give the first 10 characters plus a note reading 25
    // → 10, so the result exceeds the limit by the length of the note.
    return text.take(limit) + "\n\n[… gekürzt: ${text.length} → $limit Zeichen]"
}

/**
 * Effektives Handover-Limit mit Priorität NODE > FLOW > global. `null` = kein Cap.
 * Reine Funktion → testbar.
 */
fun resolveHandoverCharLimit(nodeLimit: Int?, workflowLimit: Int?, globalLimit: Int?): Int? =
    nodeLimit ?: workflowLimit ?: globalLimit

/** Einfacher Dot-Pfad-Resolver für JSON (z. B. "result.code", "items.0.name"). */
internal fun extractJsonPath(jsonText: String, path: String): String? {
    // Unparseable text gives null, which buildHandoverPackage treats as not found.
    val root = try {
        Json.parseToJsonElement(jsonText)
    } catch (e: Exception) {
        return null
    }
    var current: JsonElement = root
    // Segments are trimmed and empty ones skipped, so "a..b" equals "a.b", and an empty or all-dot
    // path returns the root.
    for (segment in path.split('.').map { it.trim() }.filter { it.isNotEmpty() }) {
        // Objects are stepped into by key and arrays by numeric index. A missing key, a bad or
        // out-of-range index, or a primitive in the middle of the path gives null.
        current = when (val c = current) {
            is JsonObject -> c[segment] ?: return null
            is JsonArray -> c.getOrNull(segment.toIntOrNull() ?: return null) ?: return null
            else -> return null
        }
    }
    // Primitives come back unquoted, with JSON null as the text null; objects and arrays come back
    // as pretty-printed JSON. {"items":[{"name":"x"}]} with "items.0.name" gives x.
    return when (current) {
        is JsonPrimitive -> current.content
        else -> Json { prettyPrint = true }.encodeToString(JsonElement.serializer(), current)
    }
}

/**
 * Aus welchen angehängten Metadata-Nodes soll die Zielnode Metadaten bekommen?
 * Bestimmung über die Reihenfolge im Ablauf: Ein
 * Metadata-Node `m` wirkt auf ein Ziel `t`, wenn `m` im Flow **vor** `t` steht.
 *  - [WorkflowMetadataInjectTarget.ALL_NEXT]: wirkt auf jeden späteren AGENT-Node.
 *  - [WorkflowMetadataInjectTarget.SELECTED]: nur auf die explizit ausgewählten Nodes
 *    ([WorkflowNode.metadataTargetNodeIds]).
 */
fun buildAttachedMetadataJson(
    node: WorkflowNode,
    ordered: List<WorkflowNode>,
    attachments: List<Pair<WorkflowNode, String>>,
): String? {
    // Only AGENT nodes receive attached metadata.
    if (attachments.isEmpty() || node.type != WorkflowNodeType.AGENT) return null
    val nodeIndex = ordered.indexOfFirst { it.id == node.id }
    if (nodeIndex < 0) return null

    // An attachment applies when its node comes earlier in the order and either targets all
    // following nodes or lists this node.
    val applicable = attachments
        .filter { (m, _) -> ordered.indexOfFirst { it.id == m.id } < nodeIndex }
        .filter { (m, _) ->
            when (m.metadataInjectTarget) {
                WorkflowMetadataInjectTarget.ALL_NEXT -> true
                WorkflowMetadataInjectTarget.SELECTED -> node.id in m.metadataTargetNodeIds
            }
        }

    // The applicable JSON blocks are joined with blank lines, in the order they were collected.
    val sections = applicable.joinToString("\n\n") { (_, json) -> json }
    return sections.takeIf { it.isNotBlank() }
}

internal fun resolveNodePromptTemplates(prompt: String, storedMetadata: Map<String, String>): String {
    // Exits early when nothing is stored or no placeholder can be present.
    if (storedMetadata.isEmpty() || !prompt.contains("{{")) return prompt
    // For example, stored {"lang": "de"} turns both "{{ meta.lang }}" and "{{metadata.lang}}" into
    // de; an unknown key leaves the placeholder text untouched.
    return storedMetadataTemplatePattern.replace(prompt) { match ->
        storedMetadata[match.groupValues[1].trim()] ?: match.value
    }
}

/**
 * Matches metadata. or meta. followed by a key without braces, with optional spaces inside the
 * braces; the key is trimmed before lookup.
 */
private val storedMetadataTemplatePattern = Regex("""\{\{\s*(?:metadata|meta)\.([^{}]+?)\s*}}""")

/**
 * Adds the German instruction only when the task is exactly the prompt, which holds for every
 * non-blank SHARED or ISOLATED task. Handover tasks that carry a package or the previous output
 * are sent unchanged.
 */
fun workflowUserTaskText(currentTask: String, nodePrompt: String): String =
    if (currentTask.trim() == nodePrompt) "Erledige folgende Aufgabe:\n$currentTask" else currentTask


/** Reines Anzeige-Feld: bei SCRIPT/METADATA leer. Sonst die Node-Aufgabe
 *  (bzw. der vorherige Output, wenn die Aufgabe leer ist). */
fun workflowDisplayPrompt(node: WorkflowNode, previousOutput: String): String {
    // Sub-workflow and all other node types fall through to the prompt or the previous output.
    if (node.type == WorkflowNodeType.SCRIPT || node.type == WorkflowNodeType.METADATA) return ""
    val nodePrompt = node.prompt.trim()
    return nodePrompt.ifBlank { previousOutput }
}

/**
 * A second trim, so callers may pass an untrimmed prompt.
 */
fun workflowCurrentTask(nodePrompt: String): String = nodePrompt.trim()

/**
 * Konvertiert gespeicherte Chat-Nachrichten in [ProtocolMessage]s; komprimierte
 * Nachrichten werden übersprungen. Tool-Ergebnisse werden jeweils als eigene
 * `Tool`-Message hinter ihre `Assistant`-Nachricht gehängt.
 */
fun List<StoredMessage>.toProtocolMessages(): List<ProtocolMessage> =
    toProtocolMessagesWithIds().map { (_, msg) -> msg }

/**
 * Compressed messages vanish, and user and objection messages become user turns. System and tool
 * messages map one-to-one; a TOOL message gets an empty name and, without a toolCallId, an empty
 * call id.
 */
private fun List<StoredMessage>.toProtocolMessagesWithIds(): List<Pair<String?, ProtocolMessage>> =
    flatMap { msg ->
        if (msg.compressed) return@flatMap emptyList()
        when (msg.role) {
            MessageRole.USER, MessageRole.OBJECTION ->
                listOf((msg.id to (ProtocolMessage.User(msg.content) as ProtocolMessage)))
            MessageRole.ASSISTANT -> {
                // Each stored tool result becomes a Tool message right after its assistant turn,
                // tagged with the assistant's id; calls without a result produce none.
                val toolCalls = msg.toolCalls.map {
                    ProtocolToolCall(
                        id = it.id,
                        name = it.name,
                        argumentsJson = it.argumentsJson,
                        thoughtSignature = it.thoughtSignature,
                    )
                }
                val thinking = msg.thinking
                // reasoningFieldPresent is set when the stored flag is set or any thinking text
                // exists.
                val assistant = (msg.id to ProtocolMessage.Assistant(
                    content = msg.content,
                    toolCalls = toolCalls,
                    thinking = thinking,
                    reasoningFieldPresent = msg.reasoningFieldPresent || !thinking.isNullOrBlank(),
                ))
                // Tool-Messages hinter der Assistant-Message.
                listOf<Pair<String?, ProtocolMessage>>(assistant) + msg.toolCalls.mapNotNull { tc ->
                    val result = tc.result ?: return@mapNotNull null
                    (msg.id to ProtocolMessage.Tool(tc.id, tc.name, result, tc.isError))
                }
            }
            MessageRole.SYSTEM ->
                listOf((msg.id to (ProtocolMessage.System(msg.content) as ProtocolMessage)))
            MessageRole.TOOL ->
                listOf((msg.id to (ProtocolMessage.Tool(msg.toolCallId ?: "", "", msg.content, msg.isError) as ProtocolMessage)))
        }
    }

/**
 * Löst für jeden Parameter des [script] den Default-Wert in einem deterministischen
 * Vor-Schritt auf — OHNE LLM: aus dem Binding des Nodes (FIXED → statisch,
 * INPUT → vorheriger Node-Output) oder aus dem manuellen Default des Skripts. Parameter
 * mit [ScriptArgSource.AI] bleiben `null` (werden per KI befüllt). Reine Funktion → testbar.
 */
fun planScriptArguments(
    node: WorkflowNode,
    script: CustomScript,
    previousOutput: String,
): List<PlannedScriptArg> = script.arguments.map { arg ->
    val binding = node.scriptArgBindings[arg.id]
    // FIXED uses the bound value. INPUT uses the previous output, but stays null when it is blank,
    // so the model fills it. AI stays null. With no binding, the script's default is used even
    // when it is blank, so no model call is made for that argument.
    val default: String? = when (binding?.effectiveSource) {
        ScriptArgSource.FIXED -> binding.value
        ScriptArgSource.INPUT -> previousOutput.takeIf { it.isNotBlank() }
        ScriptArgSource.AI -> null
        null -> arg.defaultValue
    }
    PlannedScriptArg(arg, default)
}

/**
 * Parst die KI-Antwort (JSON `{"param": "wert", …}`) für die `AI`-Quellen. Toleriert
 * Markdown-Fences. Bricht mit klarer Fehlermeldung ab, wenn ein benötigter
 * Parameter fehlt.
 *
 * @return Map Argument-ID → Wert für alle [needed]-Parameter.
 */
fun parseAiArgumentValues(raw: String, needed: List<PlannedScriptArg>): Map<String, String> {
    // Strips a leading ```json or ``` fence and a trailing ``` fence.
    val cleaned = raw.trim()
        .removePrefix("```json").removePrefix("```").trim()
        .removeSuffix("```").trim()
    // Erstes JSON-Objekt extrahieren, falls die KI plaudert.
    val start = cleaned.indexOf('{'); val end = cleaned.lastIndexOf('}')
    // The slice runs from the first { to the last }, dropping chatter around them; without such a
    // pair the cleaned text is parsed as is.
    val json = if (start in 0..<end) cleaned.substring(start, end + 1) else cleaned
    // Anything that is not a JSON object throws, with the raw reply in the message.
    val obj = try {
        Json.parseToJsonElement(json).jsonObject
    } catch (e: Exception) {
        throw IllegalStateException("KI konnte die Skript-Argumente nicht bestimmen (kein JSON). Antwort: $raw")
    }
    // Each argument is looked up under its name, then its label, then its id; a non-primitive or
    // absent value counts as empty.
    return needed.associate { p ->
        val key = listOf(p.argument.name, p.argument.label, p.argument.id).firstOrNull { obj.containsKey(it) }
        val value = key?.let { (obj[it] as? JsonPrimitive)?.content } ?: ""
        // Default als Fallback, wenn die KI keinen Wert geliefert hat.
        val v = value.ifBlank { p.argument.defaultValue }
        // A required argument with no reply value and a blank default throws; an optional one in
        // the same case becomes an empty string.
        if (v.isBlank() && p.argument.required) {
            throw IllegalStateException("KI hat keinen Wert für das benötigte Argument '${p.argument.name}' geliefert. Antwort: $raw")
        }
        // The map is keyed by argument id, which is how runScriptNode reads it.
        p.argument.id to v
    }
}
