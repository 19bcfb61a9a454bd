/*
 * Models a workflow as nodes joined by edges and walks it as one chain: the start is the first
 * node that no edge points to, and each node's successor comes from the first edge leaving it.
 * hasCycle and orderedNodes both follow that nextNode chain, and validate adds structural checks
 * to it, collecting every message instead of stopping at the first. The setting resolvers pick the
 * most specific non-null value. Step keys join nested node ids with a separator so that their
 * ancestors can be recovered by splitting.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Ein Workflow: Knoten, die über Kanten nacheinander laufen, mit optionalem Zeitplan.
 * Nur id und title müssen beim Decodieren vorhanden sein.
 */
@Serializable
data class Workflow(
    val id: String,
    val title: String,
    val description: String = "",
    val nodes: List<WorkflowNode> = emptyList(),
    val edges: List<WorkflowEdge> = emptyList(),
    val settings: WorkflowSettings = WorkflowSettings(),
    val schedule: WorkflowSchedule? = null,
    val lastRunAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)

/** Trenner zwischen den Teilen eines verschachtelten Schritt-Schlüssels. */
const val WORKFLOW_STEP_KEY_SEPARATOR = "::"

/**
 * The id is "wf-" plus the current time in milliseconds; every field except id and title takes its
 * class default.
 */
fun newWorkflow(title: String = "Neuer Workflow"): Workflow =
    Workflow(id = "wf-${System.currentTimeMillis()}", title = title)

/** Startknoten = Knoten ohne eingehende Kante. */
fun Workflow.startNode(): WorkflowNode? {
    // If several nodes lack an incoming edge, list order decides which one is returned; an empty
    // list or a graph where every node has an incoming edge (A->B, B->A) gives null.
    val targets = edges.map { it.toId }.toSet()
    return nodes.firstOrNull { it.id !in targets }
}

/** Nachfolger eines Knotens (im MVP lineare Kante) — `null` am Ende. */
fun Workflow.nextNode(nodeId: String): WorkflowNode? {
    // Only the first matching edge in list order is followed; an edge whose target id is not among
    // the nodes also gives null.
    val nextId = edges.firstOrNull { it.fromId == nodeId }?.toId ?: return null
    return nodes.firstOrNull { it.id == nextId }
}

/** Erkennt Zyklen entlang der Nachfolger-Kanten. */
fun Workflow.hasCycle(): Boolean {
    // visited marks nodes already explored from any start; stack holds the chain being followed
    // now. Example A->B, B->A: visit(A) pushes A, visit(B) pushes B, and B's successor A is on the
    // stack, so the result is true.
    val visited = mutableSetOf<String>()
    val stack = mutableSetOf<String>()
    fun visit(id: String): Boolean {
        if (id in stack) return true
        if (id in visited) return false
        visited += id
        stack += id
        val next = nextNode(id)?.id
        if (next != null && visit(next)) return true
        // Popping after the chain ends keeps a later walk that reaches this node from being
        // reported as a cycle.
        stack -= id
        return false
    }
    // Starting from every node also finds cycles that cannot be reached from a start node,
    // including when startNode() is null.
    for (node in nodes) if (visit(node.id)) return true
    return false
}

/** Knotenreihenfolge ab dem Startknoten; bricht bei einem bereits besuchten Knoten ab. */
fun Workflow.orderedNodes(): List<WorkflowNode> {
    val ordered = mutableListOf<WorkflowNode>()
    var current = startNode()
    val visited = mutableSetOf<String>()
    // Stopping at the first repeated id keeps a cyclic chain finite; nodes off the chain from the
    // start are not included.
    while (current != null && current.id !in visited) {
        ordered += current
        visited += current.id
        current = nextNode(current.id)
    }
    return ordered
}

/** Node-Override vor Workflow-Override vor globaler Einstellung. */
fun WorkflowNode.effectiveShellSandboxEnabled(
    workflowOverride: Boolean?,
    globalEnabled: Boolean,
): Boolean = shellSandboxEnabled ?: workflowOverride ?: globalEnabled

/**
 * Resolves at workflow level only, with no node override in between.
 */
fun WorkflowSettings.effectiveShellSandboxEnabled(globalEnabled: Boolean): Boolean =
    shellSandboxEnabled ?: globalEnabled

/** Node-Override vor Workflow-Override vor globaler Einstellung. */
fun WorkflowNode.effectiveOpenTasksReminderEnabled(
    workflowOverride: Boolean?,
    globalEnabled: Boolean,
): Boolean = openTasksReminderEnabled ?: workflowOverride ?: globalEnabled

fun WorkflowSettings.effectiveOpenTasksReminderEnabled(globalEnabled: Boolean): Boolean =
    openTasksReminderEnabled ?: globalEnabled

/**
 * Example: prefix "a" and node "b" give "a::b"; a blank prefix returns the node id alone, so
 * top-level keys contain no separator.
 */
fun composeStepKey(prefix: String, nodeId: String): String =
    if (prefix.isBlank()) nodeId else "$prefix$WORKFLOW_STEP_KEY_SEPARATOR$nodeId"

/** Alle übergeordneten Schlüssel, vom nächsten zum äußersten. */
fun stepKeyAncestors(key: String): List<String> {
    val parts = key.split(WORKFLOW_STEP_KEY_SEPARATOR)
    // Example: "a::b::c" splits into [a, b, c]; n runs 2 down to 1, which gives ["a::b", "a"]. A
    // key without a separator gives an empty list.
    return (parts.size - 1 downTo 1).map { n -> parts.take(n).joinToString(WORKFLOW_STEP_KEY_SEPARATOR) }
}

/** `true` für die Endzustände DONE, ERROR und CANCELLED. */
val WorkflowRunStatus.isFinished: Boolean
    get() = this == WorkflowRunStatus.DONE ||
        this == WorkflowRunStatus.ERROR ||
        this == WorkflowRunStatus.CANCELLED

/** `true`, wenn der Run beendet ist und an eine Konversation gebunden ist. */
val WorkflowRunState.isContinuable: Boolean
    get() = status.isFinished && conversationId != null

/** Prüft den Graphen und sammelt alle gefundenen Fehler. */
fun Workflow.validate(
    scriptExists: (String) -> Boolean = { true },
    workflowExists: (String) -> Boolean = { true },
): WorkflowValidationResult {
    val errors = mutableListOf<String>()
    if (nodes.isEmpty()) errors += "Workflow enthält keine Nodes."
    val inputNodes = nodes.filter { it.type == WorkflowNodeType.INPUT }
    if (inputNodes.size > 1) {
        errors += "Workflow darf im MVP nur einen INPUT-Knoten haben."
    }
    val startDefinitions = nodes.filter { it.type == WorkflowNodeType.START }
    if (startDefinitions.size > 1) {
        errors += "Workflow darf nur einen START-Knoten haben."
    }
    if (inputNodes.isNotEmpty() && startDefinitions.isNotEmpty()) {
        errors += "Workflow darf nicht gleichzeitig INPUT- und START-Knoten enthalten."
    }

    val start = startNode()
    if (start == null) {
        errors += "Workflow hat keinen Startknoten (es muss einen Knoten ohne eingehende Kante geben)."
    } else if (start.type != WorkflowNodeType.INPUT && start.type != WorkflowNodeType.START) {
        errors += "Der Startknoten muss ein INPUT- oder START-Knoten sein."
    }

    val nodeIds = nodes.map { it.id }.toSet()
    for (edge in edges) {
        if (!nodeIds.contains(edge.fromId)) errors += "Edge verweist auf unbekannte Node '${edge.fromId}'."
        if (!nodeIds.contains(edge.toId)) errors += "Edge verweist auf unbekannte Node '${edge.toId}'."
        // A self-edge also makes hasCycle true, so it adds both this message and the cycle
        // message.
        if (edge.fromId == edge.toId) errors += "Selbstreferenzierende Edges sind nicht erlaubt."
    }
    if (hasCycle()) errors += "Workflow enthält einen Zyklus."

    // Since nextNode follows only the first outgoing edge, any node with more than one edge is
    // rejected here.
    val outgoing = edges.groupingBy { it.fromId }.eachCount()
    outgoing.forEach { (nodeId, count) ->
        if (count > 1) errors += "Node '$nodeId' hat mehrere ausgehende Pfeile (im MVP nicht erlaubt)."
    }

    for (node in nodes.filter { it.type == WorkflowNodeType.SUBWORKFLOW }) {
        // When there is no start node, start?.id is null and this check never matches.
        if (node.id == start?.id) {
            errors += "Sub-Workflow-Node '${node.title}' darf nicht Startknoten sein."
        }
        val targetId = node.subWorkflowId
        if (targetId.isNullOrBlank()) {
            errors += "Sub-Workflow-Node '${node.title}' hat keinen Ziel-Workflow."
        } else if (targetId == id) {
            errors += "Sub-Workflow-Node '${node.title}' darf nicht auf sich selbst verweisen."
        } else if (!workflowExists(targetId)) {
            errors += "Sub-Workflow-Node '${node.title}' verweist auf einen unbekannten Workflow."
        }
    }
    for (node in nodes.filter { it.type == WorkflowNodeType.SCRIPT }) {
        val targetId = node.scriptId
        if (targetId.isNullOrBlank()) {
            errors += "Skript-Node '${node.title}' hat kein Skript ausgewählt."
        } else if (!scriptExists(targetId)) {
            errors += "Skript-Node '${node.title}' verweist auf ein unbekanntes Skript."
        }
    }
    // isValid is true exactly when no message was collected.
    return WorkflowValidationResult(isValid = errors.isEmpty(), errors = errors)
}
