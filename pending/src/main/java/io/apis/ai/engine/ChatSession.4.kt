package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.RewindDraft
import io.apis.ai.model.Task
import io.apis.ai.model.TaskList
import io.apis.ai.model.TaskStatus
import io.apis.ai.storage.ConversationStore
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger(ChatSession::class.java)

class ChatSession(
    initialConversation: Conversation,
    private val getSettings: () -> AppSettings,
    private val onConversationChanged: () -> Unit
) {
    // SupervisorJob keeps one failed or cancelled generation from cancelling the scope, so later
    // sendMessage calls can still launch.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Tool-Call-basierte Erinnerung an offene Aufgaben; wird an jeder
    // Nachrichtengrenze ([sendMessage]) und beim Rewind neu angelegt.
    private var todoReminderTracker = OpenTasksReminderTracker(
        thresholdCalls = if (effectiveOpenTasksReminderEnabled()) {
            // The interval comes from the settings at construction time and is re-read at each
            // message boundary and rewind.
            getSettings().openTasksReminderIntervalToolcalls
        } else {
            // This threshold is used when the reminder is disabled.
            0
        }
    )

    /**
     * True, sobald im aktuellen Turn bereits eine Fallback-Erinnerung gesendet
     * wurde; wird an jeder Nachrichtengrenze ([sendMessage]) zurückgesetzt.
     */
    private var todoReminderFallbackSentThisRun = false

    /**
     * Anzahl der im aktuellen Turn ausgelösten Enforcement-Wiederholungen;
     * wird an jeder Nachrichtengrenze ([sendMessage]) zurückgesetzt.
     */
    private var taskEnforcementAttempts = 0

    /**
     * Erinnerung an Tool-Fehler ([ToolFailureReminderTracker]); wird wie
     * [todoReminderTracker] an jeder Nachrichtengrenze neu angelegt.
     */
    private var toolFailureTracker = newToolFailureTracker()

    // This stays null until the first message is sent, so awaitGeneration, interrupt and shutdown
    // do nothing before then.
    private var generationJob: Job? = null

    // Protokoll-Verlauf dieser Sitzung im Arbeitsspeicher; wird beim Rewind
    // aus der Konversation neu aufgebaut ([buildProtocolFrom]).
    internal val history = mutableListOf<ProtocolMessage>()

    // Geschätzter Tokenverbrauch des Verlaufs und der zuletzt gemeldete echte API-Wert.
    private var estimatedTokens: Long = 0L
    // This is reset to 0 on rewind, along with the failure notice for compression.
    private var lastKnownUsage: Long = 0L

    /**
     * Ob für den aktuellen Kontext bereits gemeldet wurde, dass keine Komprimierung möglich ist -
     * verhindert, dass der Fehler bei jeder weiteren Anfrage erneut angezeigt wird.
     */
    private var compressionFailureNotified = false

    /**
     * Zählt unmittelbar aufeinanderfolgende Komprimierungen, die keine neue
     * Zusammenfassung erzeugt haben.
     */
    private var consecutiveEmptyCompressions = 0

    /** Setzt IN_PROGRESS-Aufgaben (rekursiv) auf PENDING zurück. */
    private fun clearInProgress(task: Task): Task = task.copy(
        status = if (task.status == TaskStatus.IN_PROGRESS) TaskStatus.PENDING else task.status,
        subtasks = task.subtasks.map { clearInProgress(it) }
    )

    // The search is depth-first over the whole subtree, including the task itself.
    private fun hasTaskId(task: Task, targetId: String): Boolean =
        task.id == targetId || task.subtasks.any { hasTaskId(it, targetId) }

    private fun removeSubtaskRecursive(task: Task, targetId: String): Task = task.copy(
        subtasks = task.subtasks.filter { !hasTaskId(it, targetId) }.map { removeSubtaskRecursive(it, targetId) }
    )

    /**
     * Alle offenen ([TaskStatus.PENDING] oder [TaskStatus.IN_PROGRESS]) Aufgaben aus [list] und ihren Unteraufgaben, flach.
     */
    private fun collectOpenTasks(list: List<Task>): List<OpenTaskInfo> {
        val result = mutableListOf<OpenTaskInfo>()
        for (task in list) {
            val status = task.status
            if (status == TaskStatus.PENDING || status == TaskStatus.IN_PROGRESS)
                result.add(OpenTaskInfo(task.id, status, task.title))
            // Subtasks are collected even when their parent is closed. A parent always comes
            // before its own children in the result.
            result.addAll(collectOpenTasks(task.subtasks))
        }
        return result
    }

    /**
     * Ob [taskId] irgendwo in der Aufgabenliste steht.
     */
    private fun containsTaskId(taskId: String): Boolean =
        taskList.tasks.any { hasTaskId(it, taskId) }

    /**
     * Liste der offenen Aufgaben als Textbaustein für Fehlermeldungen zu unbekannten Aufgaben-IDs.
     */
    private fun formatOpenTaskList(): String {
        val open = collectOpenTasks(taskList.tasks)
        // An empty list yields this placeholder, so error texts always contain a list section.
        if (open.isEmpty()) return "  (no open tasks)"
        return open.joinToString("\n") { info ->
            val mark = if (info.status == TaskStatus.IN_PROGRESS) "▶" else "○"
            "  $mark [${info.id}] ${info.title}"
        }
    }

    /** Fehlertext für einen task_list-Befehl mit unbekannter Aufgaben-ID, samt Liste gültiger IDs. */
    private fun unknownTaskIdError(taskId: String): String =
        "Error: unknown task ID '$taskId'. Do NOT ask the user for IDs - use an ID from this list:\n${formatOpenTaskList()}"

    /** Fehlertext für einen Plan-Befehl mit unbekannter Plan-ID, samt Liste gültiger IDs. */
    private fun unknownPlanIdError(planId: String): String =
        "Error: unknown plan ID '$planId'. Do NOT ask the user for IDs - use an ID from this list:\n${formatOpenPlanTasks()}"

    // ---- Öffentliche Operationen -----------------------------------------

    /**
     * Sendet eine Nachricht vom Benutzer und beginnt mit der Generierung der Antwort.
     * Leere Eingaben ohne Anhänge werden ignoriert.
     */
    fun sendMessage(
        text: String,
        attachments: List<FileAttachment> = emptyList(),
        images: List<ImageAttachment> = emptyList(),
        documents: List<DocumentAttachment> = emptyList()
    ) {
        // Whitespace-only text counts as empty, so it needs at least one attachment, image or
        // document to go through.
        if (text.isBlank() && attachments.isEmpty() && images.isEmpty() && documents.isEmpty()) return
        // Frische Aufgabenliste für die neue Anfrage.
        taskList = TaskList(id = id)
        // Neue Nachrichtengrenze: Fallback-Flag und Enforcement-Zähler zurücksetzen.
        todoReminderFallbackSentThisRun = false
        taskEnforcementAttempts = 0
        // Erinnerungs-Tracker mit dem aktuellen Intervall neu anlegen (0, wenn deaktiviert).
        todoReminderTracker = OpenTasksReminderTracker(
            thresholdCalls = if (effectiveOpenTasksReminderEnabled()) {
                getSettings().openTasksReminderIntervalToolcalls
            } else {
                0
            }
        )
        // Gleiche Grenze für Tool-Fehler: neuer Tracker pro Turn.
        toolFailureTracker = newToolFailureTracker()
        // Captured before generationJob is overwritten, so the new job still holds a reference to
        // the earlier generation.
        val previous = generationJob
        // Lazy start assigns generationJob before the body runs, so code inside the coroutine that
        // reads generationJob sees this job and not the previous one.
        generationJob = scope.launch(start = CoroutineStart.LAZY) {
            sendMessageJob(previous, text, attachments, images, documents)
        }
        generationJob?.start()
    }

    /**
     * Wartet, bis die laufende Generierung beendet ist.
     */
    internal suspend fun awaitGeneration() {
        generationJob?.join()
    }

    /**
     * Bricht die laufende Generierung ab, falls vorhanden.
     */
    fun interrupt() {
        // This is a no-op when nothing is generating. shutdown cancels without this check.
        if (!isGenerating) return
        generationJob?.cancel()
    }

    /**
     * Setzt die Konversation auf den Stand vor der User-Nachricht [targetId] zurück:
     * diese und alle folgenden Nachrichten werden verworfen, der Protokoll-Verlauf
     * wird neu aufgebaut. Gibt den [RewindDraft] mit Text, noch vorhandenen Anhängen
     * und Bildern der verworfenen Nachricht zurück, oder `null`, wenn gerade generiert
     * wird, die Konversation weder Chat noch Lernmodus ist oder die Nachricht nicht
     * gefunden wurde.
     */
    fun rewindToMessage(targetId: String): RewindDraft? {
        if (isGenerating) {
            log.warn("Rewind abgelehnt: Konversation {} generiert gerade", id)
            return null
        }
        // Rewind nur für Chat- und Lernmodus-Konversationen.
        if (conversation.type != ConversationType.CHAT && conversation.type != ConversationType.LEARNING) {
            log.warn("Rewind abgelehnt: Konversation {} ist weder Chat noch Lernmodus (type={})", id, conversation.type)
            return null
        }
        val messages = conversation.messages
        // Only USER messages match, so passing an assistant message id returns null.
        val index = messages.indexOfFirst { it.id == targetId && it.role == MessageRole.USER }
        if (index < 0) {
            // The conversation and history stay untouched when the rewind is refused.
            log.warn("Rewind abgelehnt: User-Nachricht {} nicht gefunden (conv={})", targetId, id)
            return null
        }
        val target = messages[index]
        // 1) Verlauf vor der Zielnachricht ohne Komprimierungsnachrichten; komprimierte
        //    Nachrichten werden wieder als unkomprimiert markiert, die letzte
        //    User-Nachricht wird gekennzeichnet.
        val kept = messages.subList(0, index)
            .filter { it.kind != MessageKind.COMPRESSION }
            .map { if (it.compressed) it.copy(compressed = false) else it }
        // This is -1 when no user message is kept, and then no message is flagged. Example: kept
        // [U, A, U, A] gives 2, so only the second user message gets isLastUserMessage = true.
        val lastUserIdx = kept.indexOfLast { it.role == MessageRole.USER }
        val keptMarked = kept.mapIndexed { i, m ->
            if (m.role == MessageRole.USER) m.copy(isLastUserMessage = i == lastUserIdx) else m
        }
        // The system prompt must come first, followed by the kept messages in their original
        // order.
        history.clear()
        history.add(ProtocolMessage.System(composedSystemPrompt()))
        history.addAll(buildProtocolFrom(keptMarked))
        // 2) Tokenstand neu schätzen und alle laufenden Zustände zurücksetzen.
        lastKnownUsage = 0L
        compressionFailureNotified = false
        // This must run after the history is rebuilt, because it measures the new list.
        estimatedTokens = history.estimateTokens()
        updateContextPercentage()
        // Pending approval and question requests are only dropped here, and their deferreds are
        // not completed.
        liveMessage = null
        statusText = null
        error = null
        approvalRequest = null
        questionRequest = null
        rateLimitRemaining = null
        rateLimitAttempt = 0
        compressionPending = false
        compressionSummary = null
        consecutiveEmptyCompressions = 0
        // Aufgabenliste und Erinnerungs-Tracker wie an einer Nachrichtengrenze neu starten.
        taskList = TaskList(id = id)
        todoReminderFallbackSentThisRun = false
        taskEnforcementAttempts = 0
        todoReminderTracker = OpenTasksReminderTracker(
            thresholdCalls = if (effectiveOpenTasksReminderEnabled()) {
                getSettings().openTasksReminderIntervalToolcalls
            } else {
                0
            }
        )
        toolFailureTracker = newToolFailureTracker()
        // 3) Gekürzte Konversation speichern.
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = keptMarked
        )
        // The shortened conversation is persisted before the draft is returned, so discarded
        // messages are gone even if the draft is dropped.
        ConversationStore.save(conversation)
        onConversationChanged()
        // Noch existierende Anhänge der verworfenen Nachricht in den Entwurf übernehmen;
        // gelöschte Dateien werden übersprungen.
        val attachments = target.attachments.filter {
            // Paths.get can throw on a malformed path, and such an attachment is then treated as
            // missing.
            try {
                Files.exists(Paths.get(it.path))
            } catch (e: Exception) {
                false
            }
        }
        log.info("Rewind auf Nachricht {} (conv={}): {} Nachricht(en) verworfen, {} Attachment(s) übernommen",
            targetId, id, messages.size - index, attachments.size)
        return RewindDraft(content = target.content, attachments = attachments, images = target.images)
    }

    /**
     * Benennt die Konversation um (Titel auf 60 Zeichen gekürzt). Leere oder unveränderte Eingaben werden ignoriert.
     */
    fun renameConversation(newTitle: String) {
        val clean = newTitle.trim()
        if (clean.isBlank() || clean == conversation.title) return
        // The trimmed input is cut to 60 characters, so a 75-character title keeps its first 60.
        conversation = conversation.copy(title = clean.take(60), updatedAt = System.currentTimeMillis())
        saveConversation()
    }

    /**
     * Genehmigt die noch ausstehende Berechtigungsabfrage.
     */
    fun approveApproval() {
        // Only the first completion takes effect, and later calls leave the result unchanged.
        // Without a pending request nothing happens.
        approvalRequest?.deferred?.complete(true)
    }

    /**
     * Verweigert die noch ausstehende Berechtigungsabfrage.
     */
    fun rejectApproval() {
        // Only the first completion takes effect, and later calls leave the result unchanged.
        // Without a pending request nothing happens.
        approvalRequest?.deferred?.complete(false)
    }

    /**
     * Reicht die Antworten des Benutzers auf den noch ausstehenden Fragen-Dialog an den Agenten zurück.
     */
    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        // Only the first completion takes effect, and later calls leave the result unchanged.
        // Without a pending request nothing happens.
        questionRequest?.deferred?.complete(answers)
    }

    /**
     * Blendet die aktuelle Fehlermeldung aus.
     */
    fun dismissError() {
        error = null
    }

    /**
     * Bricht beim Herunterfahren eine laufende Generierung ab.
     */
    fun shutdown() {
        generationJob?.cancel()
    }
}
