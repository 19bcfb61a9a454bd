package io.apis.ai.engine

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.apis.ai.model.BackgroundNotifications
import io.apis.ai.model.CustomScript
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.isContinuable
import io.apis.ai.model.newScript as createScript
import io.apis.ai.storage.RuleStore
import io.apis.ai.storage.ScriptStore
import io.apis.ai.storage.SkillStore
import java.util.concurrent.ConcurrentHashMap

class ChatController {
    /** Startet und steuert Workflow-Runs. */
    private val workflowRunner = WorkflowRunner()

    /** Geplante Runs → Workflow-Titel für die Benachrichtigung. */
    private val scheduledRunTitles = ConcurrentHashMap<String, String>()

    private var onScheduledRunFinished: ((title: String, message: String, error: Boolean) -> Unit)? = null

    private val sessions = SnapshotStateMap<String, ChatSession>()

    // Aktuelles Fortsetzen-Binding eines Workflow-Runs und die Conversation, zu der danach zurückgekehrt wird.
    private var continuedRunId: String? = null
    private var continuedConversationId: String? = null
    private var continuationReturnConversationId: String? = null

    fun startWorkflow(workflowId: String, inputText: String) {
        val wf = workflows.firstOrNull { it.id == workflowId } ?: return
        val runId = workflowRunner.start(wf, inputText)
        setActiveWorkflowRunId(runId)
    }

    private fun startScheduledWorkflow(
        workflow: io.apis.ai.model.Workflow,
        schedule: io.apis.ai.model.WorkflowSchedule,
        nowMs: Long,
    ) {
        val runId = workflowRunner.start(workflow, schedule.inputText)
        // notifyScheduledRunFinished relies on this entry, so runs started without it never
        // notify.
        scheduledRunTitles[runId] = workflow.title
        log.info("Workflow '{}' per Zeitplan gestartet (run {})", workflow.title, runId)
        advanceScheduleNextRun(workflow, schedule, nowMs)
    }

    /** Nächsten Lauf über den Cron-Ausdruck berechnen und speichern. */
    private fun advanceScheduleNextRun(
        workflow: io.apis.ai.model.Workflow,
        schedule: io.apis.ai.model.WorkflowSchedule,
        nowMs: Long,
    ) {
        val next = nextRunAfter(schedule, nowMs)
        // A null result means the cron expression could not be parsed.
        if (next == null) {
            // Ungültiger Cron: Zeitplan abschalten.
            log.warn(
                "Workflow '{}': ungültiger Cron-Ausdruck '{}' – Zeitplan deaktiviert",
                workflow.title, schedule.cronExpression,
            )
            // The schedule is disabled and nextRunMs is reset to 0 so it is no longer due.
            saveWorkflow(
                workflow.copy(schedule = schedule.copy(enabled = false, nextRunMs = 0)),
            )
        } else {
            saveWorkflow(
                workflow.copy(schedule = schedule.copy(nextRunMs = next)),
            )
        }
    }

    /** Fällige Schedules auslösen. [catchUpPass] = Nachhol-Durchlauf. */
    private suspend fun handleScheduledWorkflows(nowMs: Long, catchUpPass: Boolean) {
        val due = scheduledDueWorkflows(workflows, nowMs)
        if (due.isEmpty()) return
        for (workflow in due) {
            val schedule = workflow.schedule ?: continue
            // Ohne Catch-up verpasste Läufe nicht nachholen, nur den nächsten Termin setzen.
            if (catchUpPass && !schedule.catchUpMissed) {
                advanceScheduleNextRun(workflow, schedule, nowMs)
                continue
            }
            // Läuft noch ein Run dieses Workflows, nicht erneut starten.
            val stillRunning = workflowRuns.values.any {
                it.workflowId == workflow.id && it.status == WorkflowRunStatus.RUNNING
            }
            if (stillRunning) {
                continue
            }
            // A failing start is logged and the loop continues with the other workflows. Because
            // advancing happens after the start, a throwing start leaves the schedule due.
            try {
                startScheduledWorkflow(workflow, schedule, nowMs)
            } catch (e: Exception) {
                log.error("Geplanter Start von Workflow '{}' fehlgeschlagen", workflow.title, e)
            }
        }
    }

    /** Meldet das Ende eines geplanten Runs gemäß den Benachrichtigungs-Einstellungen. */
    private fun notifyScheduledRunFinished(runState: WorkflowRunState) {
        // Runs without a stored title were not started by a schedule and produce no notification.
        val title = scheduledRunTitles[runState.runId] ?: return
        val terminal = when (runState.status) {
            WorkflowRunStatus.DONE,
            WorkflowRunStatus.ERROR,
            WorkflowRunStatus.CANCELLED,
                 -> true

            else -> false
        }
        if (!terminal) return
        // The entry is removed on the first terminal status, so each run notifies at most once.
        scheduledRunTitles.remove(runState.runId)
        val mode = settings.backgroundNotifications
        if (mode == BackgroundNotifications.OFF) return
        val isError = runState.status == WorkflowRunStatus.ERROR
        // ERRORS_ONLY suppresses DONE and CANCELLED.
        if (mode == BackgroundNotifications.ERRORS_ONLY && !isError) return
        val notifTitle = when {
            isError -> "$title fehlgeschlagen"
            runState.status == WorkflowRunStatus.CANCELLED -> "$title abgebrochen"
            else -> "$title fertig"
        }
        val text = if (isError) {
            runState.errorMessage ?: "Der geplante Workflow ist fehlgeschlagen."
        } else {
            "Der geplante Workflow wurde ausgeführt."
        }
        onScheduledRunFinished?.invoke(notifTitle, text, isError)
    }

    fun cancelWorkflowRun(runId: String) {
        workflowRunner.cancel(runId)
    }

    /** Workflow-Run in seinem Chat öffnen. */
    fun openWorkflowRunAsConversation(runId: String) {
        val run = workflowRuns[runId] ?: return
        val conversationId = run.conversationId ?: return
        loadConversation(conversationId)
    }

    /** Ob der Chat eines Workflow-Runs fortgesetzt werden kann. */
    fun canContinueWorkflowRun(runId: String): Boolean {
        val run = workflowRuns[runId] ?: return false
        // A run is not continuable while isWorkflowRunRunning reports its conversation as running.
        return isContinuable(run) && !isWorkflowRunRunning(run.conversationId)
    }

    /** Chat auf die Workflow-Conversation umbinden; true, wenn sie danach geöffnet ist. */
    fun enterWorkflowRunContinuation(runId: String): Boolean {
        val run = workflowRuns[runId] ?: return false
        if (!canContinueWorkflowRun(runId)) {
            log.warn(
                "Fortsetzen von Workflow-Run {} abgelehnt (status={}, conversation={})",
                runId, run.status, run.conversationId,
            )
            return false
        }
        val convId = run.conversationId ?: return false
        // alreadyBound only suppresses the log line. The binding is still refreshed and the
        // conversation reloaded.
        val alreadyBound = continuedRunId == runId
        // Rückkehrpunkt merken, falls gerade eine andere Conversation offen ist.
        if (currentConversationId != convId) continuationReturnConversationId = currentConversationId
        continuedRunId = runId
        continuedConversationId = convId
        if (!alreadyBound) log.info("Workflow-Chat von Run {} wird fortgesetzt (Conversation {})", runId, convId)
        // Nicht generierende Session verwerfen, damit die Conversation frisch geladen wird.
        sessions[convId]?.takeIf { !it.isGenerating }?.let {
            it.shutdown()
            sessions.remove(convId)
            log.info("Veraltete Session der Workflow-Conversation {} verworfen", convId)
        }
        loadConversation(convId)
        // Reports whether loadConversation actually switched to the workflow conversation. Callers
        // must not assume the switch happened.
        return currentConversationId == convId
    }

    /** Fortsetzen-Binding lösen und zur vorher geöffneten Conversation zurückkehren. */
    fun exitWorkflowRunContinuation(runId: String) {
        // Calls for a run that is not the current binding are ignored, so a stale exit cannot
        // clear another run's binding.
        if (continuedRunId != runId) return
        val boundConvId = continuedConversationId
        val returnTo = continuationReturnConversationId
        // The binding is cleared whether or not the bound conversation is still shown.
        continuedRunId = null
        continuedConversationId = null
        continuationReturnConversationId = null
        // Navigates only if the bound conversation is still open. If the user already moved
        // elsewhere, the view is left alone.
        if (boundConvId != null && currentConversationId == boundConvId) {
            // The stored return target is used only if it still exists in conversations. A deleted
            // one falls through to no open conversation.
            val target = returnTo?.let { stored -> conversations.firstOrNull { it.id == stored } }
            if (target != null) {
                loadConversation(target.id)
            } else {
                // Keine Rückkehr-Conversation vorhanden.
                currentConversationId = null
            }
            log.info("Fortsetzen des Workflow-Chats von Run {} beendet", runId)
        }
    }

    // ─────── Custom Scripts ───────

    /** Aktives Script setzen (null = keins). */
    fun setActiveScript(id: String?) {
        activeScriptId = id
    }

    fun scriptById(id: String?): CustomScript? = scripts.firstOrNull { it.id == id }

    fun newScript() {
        val s = createScript()
        // New scripts go to the front of the list and become the active script.
        scripts = listOf(s) + scripts
        ScriptStore.save(s)
        activeScriptId = s.id
    }

    fun saveScript(script: CustomScript) {
        val stored = script.copy(updatedAt = System.currentTimeMillis())
        scripts = if (scripts.any { it.id == stored.id }) {
            scripts.map { if (it.id == stored.id) stored else it }
        } else {
            listOf(stored) + scripts
        }
        ScriptStore.save(stored)
    }

    fun deleteScript(id: String) {
        scripts = scripts.filterNot { it.id == id }
        ScriptStore.delete(id)
        scriptRuns = scriptRuns - id // Run-Zeile mit dem Script entfernen
        if (activeScriptId == id) activeScriptId = null
    }

    // ─────── Skills und Rules ───────

    fun saveSkill(skill: Skill) {
        // meta.id is forced to match skill.id, and updatedAt is stamped on the stored copy only.
        val stored = skill.copy(
            meta = skill.meta.copy(id = skill.id, updatedAt = System.currentTimeMillis()),
        )
        skills = if (skills.any { it.id == stored.id }) {
            skills.map { if (it.id == stored.id) stored else it }
        } else {
            (skills + stored).sortedBy { it.id }
        }
        SkillStore.save(stored)
        // Skill-Änderung → Prompts der Sessions neu bauen.
        refreshSessionPrompts()
    }

    fun deleteSkill(id: String) {
        skills = skills.filterNot { it.id == id }
        SkillStore.delete(id)
        // Gelöschten Skill aus den aktiven Skills der Sessions entfernen.
        for (session in sessions.values) {
            if (id in session.conversation.activeSkillIds) {
                session.setActiveSkills(session.conversation.activeSkillIds - id)
            }
        }
        refreshSessionPrompts()
    }

    fun saveRule(rule: Rule) {
        val stored = rule.copy(updatedAt = System.currentTimeMillis())
        rules = if (rules.any { it.id == stored.id }) {
            rules.map { if (it.id == stored.id) stored else it }
        } else {
            (rules + stored).sortedBy { it.id }
        }
        RuleStore.save(stored)
        // Regel-Änderung → Prompts der Sessions neu bauen.
        refreshSessionPrompts()
    }

}
