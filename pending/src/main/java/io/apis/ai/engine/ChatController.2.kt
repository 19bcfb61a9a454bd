package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.RewindDraft
import io.apis.ai.model.ScriptRunState
import io.apis.ai.model.TaskList
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.update.UpdateChecker
import io.apis.ai.update.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Controller for the multi-conversation chat bot */
class ChatController {

    /**
     * Sessions keyed by conversation id, held in a state map so additions and removals trigger
     * recomposition.
     */
    private val sessions = mutableStateMapOf<String, ChatSession>()
    /**
     * Coroutines launched here run on the main thread, so the state they write is updated there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Each property is backed by Compose state with a private setter: composables reading it
     * recompose on change, but only this class can write it.
     */
    private val activeScriptIdDelegate = mutableStateOf<String?>(null)
    var activeScriptId: String?
        get() = activeScriptIdDelegate.value
        private set(value) { activeScriptIdDelegate.value = value }
    var scriptRuns by mutableStateOf<Map<String, ScriptRunState>>(emptyMap())
        internal set
    private val workflowRunsDelegate = mutableStateOf<Map<String, WorkflowRunState>>(emptyMap())
    var workflowRuns: Map<String, WorkflowRunState>
        get() = workflowRunsDelegate.value
        private set(value) { workflowRunsDelegate.value = value }
    private val activeWorkflowIdDelegate = mutableStateOf<String?>(null)
    private val activeWorkflowRunIdDelegate = mutableStateOf<String?>(null)
    private val pendingNodeInsertDelegate = mutableStateOf<WorkflowNodeType?>(null)

    var activeWorkflowId: String?
        get() = activeWorkflowIdDelegate.value
        private set(value) { activeWorkflowIdDelegate.value = value }
    var activeWorkflowRunId: String?
        get() = activeWorkflowRunIdDelegate.value
        private set(value) { activeWorkflowRunIdDelegate.value = value }
    var pendingNodeInsert: WorkflowNodeType?
        get() = pendingNodeInsertDelegate.value
        private set(value) { pendingNodeInsertDelegate.value = value }

    private val currentConversationIdDelegate = mutableStateOf<String?>(null)
    var currentConversationId: String?
        get() = currentConversationIdDelegate.value
        private set(value) { currentConversationIdDelegate.value = value }

    private val pendingRewindDraftDelegate = mutableStateOf<RewindDraft?>(null)
    var pendingRewindDraft: RewindDraft?
        get() = pendingRewindDraftDelegate.value
        private set(value) { pendingRewindDraftDelegate.value = value }

    private val rewindScrollTokenDelegate = mutableStateOf(0)
    var rewindScrollToken: Int
        get() = rewindScrollTokenDelegate.value
        private set(value) { rewindScrollTokenDelegate.value = value }

    // Model list cache
    private val modelCache = ModelListCache()
    private val modelsLoadingDelegate = mutableStateOf(false)
    private val loadingProvidersDelegate = mutableStateOf<Set<String>>(emptySet())

    var modelsLoading: Boolean
        get() = modelsLoadingDelegate.value
        private set(value) { modelsLoadingDelegate.value = value }
    var loadingProviders: Set<String>
        get() = loadingProvidersDelegate.value
        private set(value) { loadingProvidersDelegate.value = value }

    // Update state
    private val updateStateDelegate = mutableStateOf<UpdateState>(UpdateState.Idle)
    var updateState: UpdateState
        get() = updateStateDelegate.value
        private set(value) { updateStateDelegate.value = value }
    private val isUpdateDismissedDelegate = mutableStateOf(false)
    var isUpdateDismissed: Boolean
        get() = isUpdateDismissedDelegate.value
        private set(value) { isUpdateDismissedDelegate.value = value }
    private var updateJob: Job? = null

    // Per-provider sets of models without tool support / with vision support, with the time they were stored
    private val modelsWithoutToolsCache = mutableMapOf<String, Pair<Long, Set<String>>>()
    private val modelsWithVisionCache = mutableMapOf<String, Pair<Long, Set<String>>>()

    fun requestNodeInsert(type: WorkflowNodeType) {
        pendingNodeInsert = type
    }

    /**
     * mutableStateOf compares values structurally by default, so the same node type requested
     * twice in a row only notifies observers if the request was cleared in between.
     */
    fun consumeNodeInsert() {
        pendingNodeInsert = null
    }

    fun checkForUpdates(force: Boolean = false) {
        // A second non-forced call while a check is running is dropped, so only one check runs at
        // a time.
        if (updateState is UpdateState.Checking && !force) return
        // Cancelling the earlier job on a forced check stops a stale result from landing after the
        // new one and overwriting it.
        updateJob?.cancel()
        updateState = UpdateState.Checking
        updateJob = scope.launch {
            val state = UpdateChecker.checkForUpdates(currentVersion = "0.1.45")
            updateState = state
            // The dismissed flag is reset only when an update is found, so a failed or up-to-date
            // result leaves the user's earlier dismissal in place.
            if (state is UpdateState.UpdateAvailable) {
                isUpdateDismissed = false
            }
        }
    }

    fun dismissUpdate() {
        isUpdateDismissed = true
    }

    /** Get available models for the current provider */
    fun getAvailableModels(): List<String> = modelsForProvider(chatProvider().id)

    /** Get available models for a specific provider */
    fun modelsForProvider(providerId: String): List<String> = modelCache.models(providerId)

    /** Check if models are loading for a specific provider */
    fun isModelsLoadingFor(providerId: String): Boolean = providerId in loadingProviders || (modelsLoading && providerId == chatProvider().id)

    /** Get models that don't support tool calling */
    fun modelsWithoutToolsFor(providerId: String): Set<String> {
        // A provider with no entry yields an empty set, so no model is treated as lacking tool
        // support.
        return modelsWithoutToolsCache[providerId]?.second ?: emptySet()
    }

    /** Get models that support vision input. */
    fun modelsWithVisionFor(providerId: String): Set<String> {
        return modelsWithVisionCache[providerId]?.second ?: emptySet()
    }

    /** Get the current active session */
    fun getCurrentSession(): ChatSession? {
        // The id is read once so the null check and the map lookup see the same value; an id with
        // no session gives null.
        val conversationId = currentConversationId
        return conversationId?.let { sessions[it] }
    }

    /** Get the current conversation */
    fun getCurrentConversation(): Conversation? = getCurrentSession()?.conversation

    /** Get chat conversations */
    fun getChatConversations() = getConversations().filter { it.type == ConversationType.CHAT }

    /** Get workflow conversations */
    fun getWorkflowConversations() = getConversations().filter { it.type == ConversationType.WORKFLOW }

    /** Get learning mode conversations */
    fun getLearningConversations() = getConversations().filter { it.type == ConversationType.LEARNING }

    /** Get the live message state for current session */
    fun getLiveMessage(): LiveMessageState? = getCurrentSession()?.liveMessage

    /** Check if the current session is generating */
    fun isGenerating(): Boolean = getCurrentSession()?.isGenerating ?: false

    /** Check if compression is pending */
    fun getCompressionPending(): Boolean = getCurrentSession()?.compressionPending ?: false

    /** Get compression summary */
    fun getCompressionSummary(): String? = getCurrentSession()?.compressionSummary

    /** Get status text */
    fun getStatusText(): String? = getCurrentSession()?.statusText

    /** Get error */
    fun getError(): String? = getCurrentSession()?.error

    /** Get pending approval request */
    fun getApprovalRequest(): ApprovalRequest? = getCurrentSession()?.approvalRequest

    /** Get pending follow-up question request */
    fun getQuestionRequest(): QuestionRequest? = getCurrentSession()?.questionRequest

    /** Get rate limit remaining */
    fun getRateLimitRemaining(): Long? = getCurrentSession()?.rateLimitRemaining

    fun getRateLimitAttempt(): Int = getCurrentSession()?.rateLimitAttempt ?: 0

    /** Get context percentage */
    fun getContextPercentage(): Int? = getCurrentSession()?.contextPercentage

    /** Get current task list */
    fun getTaskList(): TaskList = getCurrentSession()?.taskList ?: TaskList()

    /** Get current plan list */
    fun getPlanList(): TaskList = getCurrentSession()?.planList ?: TaskList()

    /** Get artifacts for the current conversation, including the in-flight message. */
    fun getCurrentArtifacts(): List<ChatArtifact> {
        // With no current conversation the stored message list is empty and only the live message
        // can contribute artifacts.
        return collectArtifacts(getCurrentConversation()?.messages.orEmpty(), getLiveMessage())
    }


}
