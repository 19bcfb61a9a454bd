package io.apis.ai.engine

import io.apis.ai.mcp.McpManager
import io.apis.ai.model.McpServerConfig
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hält den UI-beobachtbaren Zustand des App-Layers und behandelt Nutzeraktionen.
 */
class ChatController(
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: ScriptTools,
    private val scope: CoroutineScope,
) {

    fun reloadMcpServer(serverId: String) {
        // The id is marked before the coroutine starts, so a repeated request during a running
        // reconnect returns here.
        if (serverId in mcpReloadingServerIds) return
        val cfg = settings.mcpServers.find { it.id == serverId && it.enabled } ?: return
        mcpReloadingServerIds = mcpReloadingServerIds + serverId
        scope.launch {
            // The finally block refreshes the status and clears the reloading mark even if the
            // reconnect throws. Without it, the server would stay blocked from further reloads.
            try { mcpManager.reconnectServer(cfg) } finally {
                refreshMcpStatus()
                mcpReloadingServerIds = mcpReloadingServerIds - serverId
            }
        }
    }

    fun authorizeMcpServer(config: McpServerConfig) {
        if (config.id in mcpAuthorizingIds) return
        mcpAuthorizingIds = mcpAuthorizingIds + config.id
        mcpAuthProgress = mcpAuthProgress + (config.id to "Starte Anmeldung…")
        scope.launch {
            try {
                mcpManager.authorize(config) { phase ->
                    mcpAuthProgress = mcpAuthProgress + (config.id to phase)
                }
            } finally {
                // Progress and the authorizing mark are removed even when authorization fails. A
                // later attempt can then pass the guard.
                refreshMcpStatus()
                mcpAuthorizingIds = mcpAuthorizingIds - config.id
                mcpAuthProgress = mcpAuthProgress - config.id
            }
        }
    }

    // ================= Workflows =================

    fun setActiveWorkflow(id: String?) { activeWorkflowId = id; activeWorkflowRunId = null }
    fun setActiveWorkflowRun(runId: String?) { activeWorkflowRunId = runId }

    fun newWorkflow() {
        val wf = io.apis.ai.model.newWorkflow()
        workflows = listOf(wf) + workflows
        WorkflowStore.save(wf)
        activeWorkflowId = wf.id
        activeWorkflowRunId = null
    }

    /**
     * Dupliziert einen vorhandenen Workflow unter neuem Titel und liefert die neue Id.
     * Ein vorhandener Zeitplan wird deaktiviert übernommen.
     */
    fun duplicateWorkflow(sourceId: String, newTitle: String): String? {
        val src = workflows.find { it.id == sourceId } ?: return null
        val now = System.currentTimeMillis()
        // The schedule is copied disabled with lastRunAt reset, so the copy never fires alongside
        // its source. A blank title such as "  " falls back to the source title.
        val dup = src.copy(
            id = "wf-$now",
            title = newTitle.trim().ifEmpty { src.title },
            schedule = src.schedule?.copy(enabled = false, lastRunAt = 0L),
            lastRunAt = null,
            createdAt = now,
            updatedAt = now,
        )
        workflows = listOf(dup) + workflows
        WorkflowStore.save(dup)
        log.info("Workflow '{}' als '{}' dupliziert", src.title, dup.title)
        return dup.id
    }

    fun loadWorkflows() { workflows = WorkflowStore.list() }

    /** Alle im Workflow-Editor wählbaren KI-Tools (lokal + Shell + Scripte + MCP). */
    fun getWorkflowToolNames(): List<String> {
        val names = localTools.definitions().map { it.name } +
            shellTools.definitions().map { it.name } +
            scriptTools.definitions().map { it.name } +
            mcpManager.allTools().map { it.name }
        // Zusätzliche, nicht aus dem KI-Tool-Katalog kommende Aktionen:
        val taskActions = listOf(
            "create_chart", "task_create", "task_toggle", "task_delete", "task_set_status",
        )
        // A tool name may come from several catalogs. distinct keeps one entry, and sorting gives
        // the editor a fixed order.
        return (names + taskActions).distinct()
            .sorted()
    }

    /** Id des MCP-Servers, der das Tool bereitstellt, oder `null`. */
    fun mcpServerIdOfTool(name: String): String? = mcpManager.serverIdOfTool(name)

    fun saveWorkflow(workflow: Workflow) {
        val updated = workflow.copy(updatedAt = System.currentTimeMillis())
        // Only an id already in the list is replaced. An unknown workflow is still saved to the
        // store but only appears after loadWorkflows.
        workflows = workflows.map { if (it.id == updated.id) updated else it }
        WorkflowStore.save(updated)
    }

    fun deleteWorkflow(id: String) {
        // Workflows mit laufendem Run werden nicht gelöscht.
        if (workflowRuns.values.any { it.workflowId == id && it.status == WorkflowRunStatus.RUNNING }) {
            log.warn("Workflow {} hat einen laufenden Run – Löschen abgelehnt", id)
            return
        }
        workflows = workflows.filter { it.id != id }
        WorkflowStore.delete(id)
        // The run selection belonged to the deleted workflow, so it is cleared too.
        if (activeWorkflowId == id) {
            activeWorkflowId = null; activeWorkflowRunId = null
        }
    }

}
