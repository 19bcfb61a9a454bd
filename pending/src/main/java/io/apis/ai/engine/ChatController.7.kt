package io.apis.ai.engine

import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ScriptRunState
import io.apis.ai.model.ScriptRunStatus
import io.apis.ai.model.Skill
import io.apis.ai.storage.RuleStore
import io.apis.ai.storage.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// This section of the ChatController class holds the operations that act on
// rules, skills, scripts, model lists, rewind and the current chat session.
// The members below are declared in other sections:
//   private val scope: CoroutineScope
//   private val scriptRunner: ScriptRunner
//   private val sessions: SnapshotStateMap<String, ChatSession>
//   private val modelCache: ModelListCache
//   var settings: AppSettings  (setter is private)
//   var rules: List<Rule>  (setter is private)
//   val scripts: List<CustomScript>
//   val skills: List<Skill>
//   var scriptRuns: Map<String, ScriptRunState>
//   var pendingRewindDraft: RewindDraft?  (setter is private)
//   var rewindScrollToken: Int  (setter is private)
//   val currentSession: ChatSession?
//   fun isWorkflowRunRunning(conversationId: String?): Boolean
//   fun chatProvider(): ProviderConfig
//   private suspend fun refreshCurrentAndLlamaModels()
//   private suspend fun loadModels(provider: ProviderConfig, force: Boolean)
// The logger `log` is a top-level property of this file.
class ChatController {

    fun deleteRule(id: String) {
        // The rule is removed from memory and from storage, then every session's system prompt is
        // rebuilt so the deleted rule drops out of open conversations.
        rules = rules.filter { it.id != id }
        RuleStore.delete(id)
        refreshSessionPrompts()
    }

    /** Schaltet einen Skill für die aktuelle Konversation an oder aus. */
    fun toggleActiveSkill(skillId: String) {
        currentSession?.toggleActiveSkill(skillId)
    }

    fun getActiveSkillIds(): List<String> = currentSession?.conversation?.activeSkillIds ?: emptyList()
    fun getActiveSkills(): List<Skill> {
        val ids = getActiveSkillIds().toSet()
        // The result follows the order of skills. Unknown ids are dropped.
        return skills.filter { it.id in ids }
    }
    /**
     * A skill counts only when it is both enabled and marked manual.
     */
    fun getManualSkills(): List<Skill> = skills.filter { it.meta.enabled && it.meta.manual }

    /** Aktualisiert den System-Prompt aller Sessions. */
    private fun refreshSessionPrompts() = sessions.values.forEach { it.updateSystemPrompt() }

    /**
     * Führt ein benutzerdefiniertes Skript **manuell** aus und hält den Lauf
     * inkl. bash-Befehl und Ergebnis in [scriptRuns] fest.
     */
    fun runScript(scriptId: String, arguments: List<String>) {
        val script = scripts.find { it.id == scriptId } ?: return
        // Each argument is wrapped in single quotes, and every quote inside it becomes '\''
        // (close, escaped quote, reopen), so it's is recorded as 'it'\''s' and spaces or $ stay
        // literal in the displayed command.
        val command = "bash " + script.path +
            arguments.joinToString("") { " '" + it.replace("'", "'\\''") + "'" }
        val state = ScriptRunState(
            scriptId = scriptId,
            command = command,
        )
        // The run is recorded before the coroutine starts, so observers see it at once. Any
        // earlier run with the same scriptId is replaced.
        scriptRuns = scriptRuns + (scriptId to state)
        scope.launch {
            // Sammelt die Ausgabe live; result.output dient als Fallback, falls nichts ankam.
            val live = StringBuilder()
            val result = try {
                // Each increment is copied from the initial state, so the status stays unfinished
                // until the final entry is written.
                scriptRunner.run(script, arguments) { increment ->
                    live.append(increment); scriptRuns = scriptRuns + (scriptId to state.copy(output = live.toString()))
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that stopping the scope is not recorded as a script
                // error.
                throw ce
            } catch (e: Exception) {
                ScriptRunner.Result("Fehler bei der Skript-Ausführung: ${e.message}", -1)
            }
            // Streamed output takes precedence. result.output is used only when nothing but
            // whitespace arrived.
            val output = live.toString().trim().ifBlank { result.output }
            // error carries the output only for failed runs and is null otherwise.
            val finished = state.copy(status = if (result.isError) ScriptRunStatus.ERROR else ScriptRunStatus.DONE,
                output = output, finishedAtMs = System.currentTimeMillis(), error = if (result.isError) output else null)
            scriptRuns = scriptRuns + (scriptId to finished)
            log.info("Skript '{}' manuell ausgeführt: exit={}", script.name, result.exitCode)
        }
    }

    /** Merkt/entmerkt [model] als Favorit und persistiert die Liste. Leere Werte werden ignoriert. */
    fun toggleFavoriteModel(model: String) {
        if (model.isBlank()) return
        val current = settings.favoriteModels
        // A model already in the list is removed, otherwise it is added.
        val next = if (model in current) current - model else current + model
        settings = settings.copy(favoriteModels = next)
        SettingsStore.save(settings)
    }

    fun sendMessage(
        text: String,
        attachments: List<FileAttachment> = emptyList(),
        images: List<ImageAttachment> = emptyList(),
        documents: List<DocumentAttachment> = emptyList(),
    ) {
        currentSession?.sendMessage(text, attachments, images, documents)
    }

    fun consumeRewindDraft() {
        pendingRewindDraft = null
    }

    /**
     * Setzt die aktuelle Konversation auf [messageId] zurück und übernimmt den zurückgegebenen Entwurf.
     */
    fun rewindToMessage(messageId: String) {
        val session = currentSession ?: return
        // A rewind is refused while a reply is being generated or while a workflow run uses this
        // conversation.
        if (session.isGenerating) {
            log.warn("Rewind abgelehnt: aktive Konversation generiert gerade")
            return
        }
        if (isWorkflowRunRunning(session.id)) {
            log.warn("Rewind abgelehnt: laufender Workflow-Run referenziert die Konversation {}", session.id)
            return
        }
        val draft = session.rewindToMessage(messageId) ?: return
        pendingRewindDraft = draft
        // The token changes on every successful rewind, so observers scroll again even when the
        // draft looks the same as before.
        rewindScrollToken += 1
    }

    fun renameCurrentConversation(title: String) {
        currentSession?.renameConversation(title)
    }

    fun interrupt() {
        currentSession?.interrupt()
    }

    fun dismissError() {
        currentSession?.dismissError()
    }

    fun approveApproval() {
        currentSession?.approveApproval()
    }

    fun rejectApproval() {
        currentSession?.rejectApproval()
    }

    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        currentSession?.submitQuestionAnswers(answers)
    }

    fun refreshModels() {
        scope.launch { refreshCurrentAndLlamaModels() }
    }

    fun refreshModelsFor(provider: ProviderConfig, force: Boolean = false) {
        scope.launch { loadModels(provider, force) }
    }

    /**
     * Lädt die Modellliste des Chat-Providers erzwungen neu.
     */
    fun reloadModels() {
        val provider = chatProvider()
        log.info("Modellliste erzwungen neu geladen (provider={})", provider.name)
        scope.launch { loadModels(provider, force = true) }
    }

    /**
     * Invalidiert den Modell-Cache des [providerId] für den nächsten regulären Aufruf.
     */
    fun invalidateModelsFor(providerId: String) {
        // This only logs when an entry exists. Invalidation happens either way.
        if (modelCache.get(providerId) != null) {
            log.info("Modellliste-Cache invalidiert (provider={})", providerId)
        }
        modelCache.invalidate(providerId)
    }

    /** Ob der lokale llama.cpp-Server gerade läuft. */
    fun isLocalLlamaServerRunning(): Boolean = LocalLlamaServer.isRunning()

    /** Beendet den lokalen llama.cpp-Server manuell. */
    fun stopLocalLlamaServer() {
        LocalLlamaServer.stopManually()
    }
}
