package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ConversationType
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.newMessageId

class ChatSession(
    private val getSettings: () -> AppSettings,
    private val engine: ChatEngine
) {

    private var todoReminderTracker = OpenTasksReminderTracker()
    private var todoReminderFallbackSentThisRun = false
    /**
     * Counts task reminders injected by validateOpenTasks. It is compared against the cap of 3.
     */
    private var taskEnforcementAttempts = 0
    private var toolFailureTracker = ToolFailureReminderTracker()
    /**
     * The transcript sent to the model. Reminders are appended here and may differ from the
     * messages stored in the conversation.
     */
    internal val history: MutableList<ProtocolMessage> = mutableListOf()

        /**
         * Erzeugt automatisch einen prägnanten Chat-Titel aus einer User-Nachricht.
         * Greift nur, solange der Titel noch der Standardtitel ist.
         */
        private suspend fun generateTitleFromUserMessage(userText: String) {
            if (conversation.title != "Neue Konversation") return

            try {
                val titlePrompt = listOf(
                    ProtocolMessage.System(
                        "Summarize the following message/request in 3-5 words as a short chat title. " +
                        "Reply with only the title, without any introduction or additional explanations."
                    ),
                    ProtocolMessage.User(userText)
                )

                val responseBuilder = StringBuilder()
                engine.provider().streamChat(
                    titlePrompt,
                    emptyList(),
                    GenerationParams(0.2, 64, false)
                ) { chunk -> responseBuilder.append(chunk) }

                // Strips markdown characters (hyphens too), collapses whitespace, drops at most
                // one trailing ":", ".", "?" and "!" in that order, and caps the title at 32
                // characters. Example: "**Kotlin Hilfe.**" becomes "Kotlin Hilfe". A blank result
                // falls back to the default title.
                val semanticTitle = responseBuilder.toString()
                    .trim()
                    .replace(Regex("[#*_`>\\-~|\"]+"), "")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .removeSuffix(":")
                    .removeSuffix(".")
                    .removeSuffix("?")
                    .removeSuffix("!")
                    .take(32)
                    .trim()
                    .ifBlank { "Neue Konversation" }

                // streamChat suspends, so the title may have changed meanwhile. Re-check so a
                // title set during generation is never overwritten.
                if (conversation.title == "Neue Konversation") {
                    conversation = conversation.copy(
                        title = semanticTitle,
                        updatedAt = System.currentTimeMillis()
                    )
                    saveConversation()
                }
            } catch (e: Exception) {
                // A failure only logs. The title stays at the default, so a later call tries
                // again.
                log.warn("Fallback-Titelgenerierung fehlgeschlagen: {}", e.message)
            }
        }

    /**
     * Injiziert alle N User-Turns im Lernmodus eine Lehrkraft-Erinnerung als SYSTEM-Nachricht.
     * Nur bei LEARNING-Konversationen, nur wenn [AppSettings.learningModeReminderEnabled] aktiv ist.
     */
    private fun maybeInjectLearningReminder() {
        val conv = conversation
        if (conv.type != ConversationType.LEARNING) return
        val sett = getSettings()
        if (!sett.learningModeReminderEnabled) return
        // Clamped to at least 1 so the modulo below never divides by zero.
        val interval = sett.learningModeReminderIntervalTurns.coerceAtLeast(1)
        val userTurns = conv.messages.count { it.role == MessageRole.USER }
        // The first user turn never gets a reminder. With interval 3 it fires at user turns 4, 7,
        // 10 and so on.
        if (userTurns <= 1) return
        if ((userTurns - 1) % interval != 0) return

        val content = buildLearningReminderModelContent()
        // The model receives the bare reminder. The stored copy gets a "[SYSTEM REMINDER]" prefix
        // and a localized display title for the user.
        history.add(ProtocolMessage.System(content))
        val msg = StoredMessage(
            id = newMessageId("sys-learn"),
            role = MessageRole.SYSTEM,
            kind = MessageKind.NORMAL,
            displayText = I18n.strings["chat.learningReminderTitle"],
            content = "[SYSTEM REMINDER]\n\n$content"
        )
        conversation = conv.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conv.messages + msg,
        )
        saveConversation()
        log.info("Lernmodus-Erinnerung injiziert (User-Turn {}, Intervall {})", userTurns, interval)
    }

    /**
     * Erinnert die KI an offene Plan-Tasks, solange noch welche offen sind.
     */
    private fun maybeInjectPlanReminder() {
        if (planTasks.isEmpty()) return
        val openPlanTasks = openPlanCount()
        if (openPlanTasks <= 0) return
        val content = buildPlanReminderModelContent(formatOpenPlanTasks(), openPlanTasks)
        // This reminder goes into the model history only and is not stored in the conversation.
        history.add(ProtocolMessage.System(content))
        log.info("Langfristiger-Plan-Erinnerung injiziert ({} offen)", openPlanTasks)
    }

    /** Erinnert die KI im Plan-Modus an die Plan-Modus-Regeln. */
    private fun maybeInjectPlanModeReminder() {
        if (!conversation.planMode) return
        history.add(ProtocolMessage.System(buildPlanModeReminderModelContent()))
        log.debug("Plan-Modus-Erinnerung injiziert (conv={})", id)
    }

    /**
     * Tool-Fehler-Erinnerung: wird injiziert, wenn der [ToolFailureReminderTracker] meldet,
     * dass dasselbe Tool mehrfach hintereinander fehlgeschlagen ist.
     */
    private fun maybeInjectToolFailureReminder() {
        if (!toolFailureTracker.shouldRemind()) return
        // If no tool name is reported, nothing is injected and onReminderSent is not called.
        val toolName = toolFailureTracker.failedToolName ?: return
        val count = toolFailureTracker.failureCount

        val content = buildToolFailureReminderModelContent(toolName, count)
        history.add(ProtocolMessage.System(content))
        val msg = StoredMessage(
            id = newMessageId("sys-toolfail"),
            role = MessageRole.SYSTEM,
            kind = MessageKind.NORMAL,
            displayText = I18n.strings["chat.toolFailureReminderTitle"],
            content = I18n.strings.format("chat.toolFailureReminderContent", toolName, count)
        )
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conversation.messages + msg,
        )
        saveConversation()
        // Called only after the reminder is stored and saved.
        toolFailureTracker.onReminderSent()
        log.info("Tool-Fehler-Erinnerung (#88): Tool '{}' {}x hintereinander fehlgeschlagen", toolName, count)
    }

    /**
     * Tasklist-Reminder (Self-Verification).
     * Prüft, ob noch To-Dos offen sind, und erinnert die KI vehement daran.
     * Liefert true, wenn eine Erinnerung eingefügt wurde.
     */
    private suspend fun validateOpenTasks(lastResult: StreamResult): Boolean {
        if (!effectiveOpenTasksReminderEnabled()) return false

        // Abbruchbedingungen: Alle erledigt oder keine Tasks vorhanden
        if (allTasksCompleted() || taskList.tasks.isEmpty()) return false

        // Empty-Response-Check: KI hat nur Thinking gesendet, keinen sichtbaren Content → nicht erzwingen
        if (lastResult.content.isBlank() && lastResult.toolCalls.isEmpty()) {
            log.warn("KI lieferte leere Antwort (nur Thinking?) bei offenen Tasks – breche Task-Loop ab")
            return false
        }

        // After 3 reminders in this session the loop stops even with tasks still open. A visible
        // warning is stored, and returning false ends the response.
        if (taskEnforcementAttempts >= 3) {
            val openCount = openTaskCount()
            log.warn("validateOpenTasks: Erzwingungs-Limit ({}) erreicht – beende Antwort trotz {} offener Tasks", 3, openCount)
            val warn = StoredMessage(
                id = newMessageId("sys"),
                role = MessageRole.SYSTEM,
                kind = MessageKind.NORMAL,
                displayText = I18n.strings["chat.taskEnforcementCapTitle"],
                content = I18n.strings.format("chat.taskEnforcementCapContent", openCount)
            )
            conversation = conversation.copy(
                updatedAt = System.currentTimeMillis(),
                messages = conversation.messages + warn,
            )
            saveConversation()
            return false
        }
        val openCount = openTaskCount()
        val totalCount = taskList.countTotal()

        // Voller Reminder im Legacy-Modus, bei fälligem Fallback oder beim ersten Check des Durchlaufs
        val legacy = !todoReminderTracker.fallbackActive
        val shouldSendFallback = todoReminderTracker.shouldSendFallback(openCount)
        val firstCheckOfThisRun = !todoReminderFallbackSentThisRun
        val useFullReminder = legacy || shouldSendFallback || firstCheckOfThisRun

        // In tracker mode, a full reminder marks this run's first check as done. After that, only
        // a due fallback brings the full text back. Legacy mode never touches this flag or the
        // tracker.
        if (useFullReminder && !legacy) {
            todoReminderFallbackSentThisRun = true
            todoReminderTracker.onReminderSent()
        }

        log.info("validateOpenTasks: $openCount/$totalCount Tasks noch offen; legacy=$legacy fallbackDue=$shouldSendFallback firstCheck=$firstCheckOfThisRun fullReminder=$useFullReminder")
        val reminderContent = if (useFullReminder) {
            if (legacy) {
                "You still have $openCount of $totalCount tasks unresolved. Before you can end your response, every task must be either completed or cancelled - otherwise the system will keep reminding you.\nTasks are scoped to THIS response only and cannot carry over to the next user message. If a task cannot be completed with tools right now (e.g. it needs the user's next message, an approval, or a future external event), mark it as cancelled and mention that remaining step in your reply text instead - do NOT keep it open and do NOT wait for a reply.\nOtherwise set exactly ONE open task to 'in_progress' via task_set_status (always only ONE task at a time) and work through it. Set finished tasks to 'completed'. Do NOT ask the user for a task ID - the IDs are listed below.\n\nOpen tasks:\n${formatOpenTaskList()}"
            } else {
                "Have you checked off everything you have already done? You still have $openCount open todo(s). If a todo was already completed by your recent tool calls (e.g. a file was written, a commit was made, a patch applied, or a targeted MCP action for exactly that todo succeeded), mark it as completed via task_toggle / task_set_status now. If a todo is no longer relevant - including one that can only continue after the user's next message - mark it as cancelled and mention the remaining step in your reply text. Do NOT start redundant work for todos that are already done and do NOT ask the user for task IDs.\n\nOpen todos:\n${formatOpenTaskList()}"
            }
        } else {
            "You still have $openCount open todo(s). You may only close your response when all todos are completed or cancelled. Tasks are scoped to this response only: mark finished todos as completed, and mark todos that can only continue after the user's next message (or another future event) as cancelled now via task_toggle / task_set_status."
        }
        // The prefix tells the model this text comes from the system and not from the user.
        history.add(ProtocolMessage.System("[SYSTEM REMINDER - not from user] $reminderContent"))

        // Fügt einen SYSTEM-Eintrag zur Konversation hinzu, damit der User die Reminder nachvollziehen kann.
        val reminderMsg = StoredMessage(
            id = newMessageId("sys"),
            role = MessageRole.SYSTEM,
            kind = MessageKind.NORMAL,
            displayText = if (useFullReminder) "Hast du alles abgehackt?" else "Open todos",
            content = "[SYSTEM REMINDER]\n\n$reminderContent"
        )
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = conversation.messages + reminderMsg
        )
        saveConversation()

        // Counted only when a reminder was actually added. This counter is what the cap of 3
        // checks.
        taskEnforcementAttempts++
        return true
    }
}
