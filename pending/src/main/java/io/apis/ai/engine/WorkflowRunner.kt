package io.apis.ai.engine

import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.CustomScript
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNodeState
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.composeStepKey
import io.apis.ai.model.newConversation
import io.apis.ai.model.validate
import io.apis.ai.storage.ConversationStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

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
    // SupervisorJob keeps one failing run from cancelling the other runs in this scope.
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val scriptRunner = ScriptRunner()
    private val activeRuns = mutableMapOf<String, ActiveRun>()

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
        val r = createAndLaunchRun(
            workflow = workflow,
            inputText = inputText,
            existingConversationId = existingConversationId,
            parentRunId = null,
            ancestorWorkflowIds = emptySet(),
            scope = scope,
        )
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
        // An MCP server id is accepted only if it is configured in the current settings; the
        // second check accepts every value.
        val validation = workflow.validate(
            { it in getSettings().mcpServers.map { it.id }.toSet() },
            { true },
        )
        // Throws before any chat is created or job launched, so an invalid workflow leaves nothing
        // behind.
        require(validation.isValid) {
            "Workflow is invalid: ${validation.errors.joinToString(", ")}"
        }
        val runId = "run-${System.nanoTime()}"
        val conversationId = existingConversationId ?: createWorkflowConversation(workflow, inputText).id
        var state = WorkflowRunState(
            workflowId = workflow.id,
            runId = runId,
            status = WorkflowRunStatus.RUNNING,
            nodeStates = workflow.nodes.associate {
                // Every node starts with a default WorkflowNodeState under a key built from
                // stateKeyPrefix and the node id.
                composeStepKey(stateKeyPrefix, it.id) to WorkflowNodeState()
            },
            conversationId = conversationId,
            parentRunId = parentRunId,
        )

        // Completed with the final state on every path, so callers can await the end of the run.
        val completion = CompletableDeferred<WorkflowRunState>()
        val job = scope.launch {
            try {
                executeWorkflow(
                    workflow = workflow,
                    inputText = inputText,
                    initialState = state,
                    listener = { newState ->
                        state = newState
                        if (notifyOnStateChange) onRunStateChanged?.invoke(newState)
                        additionalStateListener?.invoke(newState)
                    },
                    ancestorWorkflowIds = ancestorWorkflowIds,
                    stateKeyPrefix = stateKeyPrefix,
                )
            } catch (ce: CancellationException) {
                state = state.copy(status = WorkflowRunStatus.CANCELLED, finishedAt = System.currentTimeMillis())
                if (notifyOnStateChange) onRunStateChanged?.invoke(state)
                // Der Zusatz-Beobachter erhält auch den Endzustand.
                additionalStateListener?.invoke(state)
            } catch (t: Throwable) {
                log.error("Workflow {} unerwartet fehlgeschlagen", workflow.id, t)
                // Falls back to toString() when the exception has no message.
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
            activeRuns[runId]?.let { activeRuns[runId] = it.copy(runState = state) }
            completion.complete(state)
        }
        // runState holds the value of state at return time; later changes reach activeRuns only
        // through the update at the end of the job.
        return ActiveRun(state, job, completion)
    }

    /** Bricht einen laufenden Workflow ab. */
    fun cancel(runId: String): Boolean {
        val run = activeRuns[runId] ?: return false
        // Returns true for any stored run id, even one already finished; the entry stays in
        // activeRuns.
        run.job.cancel()
        return true
    }

    /** Bricht alle Läufe ab und leert die Liste der aktiven Läufe. */
    fun shutdown() {
        // The scope is not recreated, so runs launched after shutdown do not execute.
        scope.cancel()
        activeRuns.clear()
    }

    /**
     * Legt den eigenen Chat für diesen Workflow-Lauf an ([newConversation]), mit Typ
     * [ConversationType.WORKFLOW]. Ein nicht leerer Startprompt wird als erste User-Nachricht hinterlegt.
     */
    private fun createWorkflowConversation(workflow: Workflow, inputText: String): Conversation {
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
                        text = inputText,
                    ),
                )
            },
        )
        // Saved before the run starts, so the run can write into an existing chat.
        ConversationStore.save(conversation)
        return conversation
    }
}
