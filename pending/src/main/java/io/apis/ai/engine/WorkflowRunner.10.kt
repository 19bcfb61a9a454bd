package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.CustomScript
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ScriptArgSource
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowContextMode
import io.apis.ai.model.WorkflowMetadataInjectTarget
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.slf4j.LoggerFactory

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
    val nodePrompt = resolveNodePromptTemplates(node.prompt, storedMetadata).trim()
    val currentTask = when (contextMode) {
        WorkflowContextMode.SHARED, WorkflowContextMode.ISOLATED -> workflowCurrentTask(nodePrompt)
        WorkflowContextMode.HANDOVER -> workflowHandoverTask(node, previousOutput, handoverCharLimit)
    }

    // Historie nur bei SHARED als Protocol-Messages (für den Tool-Loop echt angehängt).
    val baseHistory = if (contextMode == WorkflowContextMode.SHARED) {
        sharedMessages.toProtocolMessagesWithIds()
    } else emptyList()

    return buildList {
        // System-Prompt (+ ggf. angehängte Metadaten davor).
        val systemPrompt = buildString {
            // The order is metadata, then environment info, then node prompt, each separated by a
            // blank line.
            if (!metadataJson.isNullOrBlank()) append(metadataJson).append("\n\n")
            if (!environmentInfo.isNullOrBlank()) append(environmentInfo).append("\n\n")
            append(nodePrompt)
        }
        // When all three parts are blank, no system message is emitted.
        if (systemPrompt.isNotBlank()) add((null to ProtocolMessage.System(systemPrompt)))

        // History sits between system and task, so the current task stays the last message.
        if (contextMode == WorkflowContextMode.SHARED) {
            addAll(baseHistory)
        }

        // Aktuelle Aufgabe/Input als letzte User-Message (frischer Turn).
        if (currentTask.isNotBlank()) {
            add((null to ProtocolMessage.User(workflowUserTaskText(currentTask, nodePrompt))))
        }
    }
}

internal fun workflowHandoverTask(node: WorkflowNode, previousOutput: String, handoverCharLimit: Int? = null): String {
    val nodePrompt = node.prompt.trim()
    val pkg = buildHandoverPackage(node.handoverField, previousOutput, handoverCharLimit)
    return when {
        nodePrompt.isNotBlank() && pkg.isNotBlank() ->
            nodePrompt + "\n\nÜbergabe-Paket (Handover vom vorherigen Schritt):\n" + pkg
        nodePrompt.isNotBlank() -> nodePrompt
        // Blank prompt and blank package fall back to the raw previous output, which may itself be
        // blank.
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
    if (previousOutput.isBlank()) return ""
    val field = handoverField.trim()
    val extracted = if (field.isEmpty()) previousOutput
    else extractJsonPath(previousOutput, field) ?: previousOutput
    return truncateHandover(extracted, handoverCharLimit)
}

/**
 * Harte Obergrenze für das Handover-Paket.
 */
internal fun truncateHandover(text: String, limit: Int?): String {
    // A null, zero or negative limit means uncapped.
    if (text.isBlank() || limit == null || limit <= 0) return text
    if (text.length <= limit) return text
    // The marker is appended after the cut, so the result is longer than limit. For 5000 chars and
    // limit 2000 you get 2000 chars plus "[… gekürzt: 5000 → 2000 Zeichen]".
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
    val root = try {
        Json.parseToJsonElement(jsonText)
    } catch (e: Exception) {
        return null
    }
    var current: JsonElement = root
    // Empty segments are dropped, so "a..b" equals "a.b" and a path of only dots returns the root.
    // Array segments must parse as Int. Out-of-range or negative indexes give null.
    for (segment in path.split('.').map { it.trim() }.filter { it.isNotEmpty() }) {
        current = when (val c = current) {
            is JsonObject -> c[segment] ?: return null
            is JsonArray -> c.getOrNull(segment.toIntOrNull() ?: return null) ?: return null
            else -> return null
        }
    }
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

    val applicable = attachments
        .filter { (m, _) -> ordered.indexOfFirst { it.id == m.id } < nodeIndex }
        .filter { (m, _) ->
            when (m.metadataInjectTarget) {
                WorkflowMetadataInjectTarget.ALL_NEXT -> true
                WorkflowMetadataInjectTarget.SELECTED -> node.id in m.metadataTargetNodeIds
            }
        }

    // Sections follow the order of attachments, not the flow order.
    val sections = applicable.joinToString("\n\n") { (_, json) -> json }
    return sections.takeIf { it.isNotBlank() }
}

internal fun resolveNodePromptTemplates(prompt: String, storedMetadata: Map<String, String>): String {
    // Without stored values or any "{{", the prompt is returned untouched.
    if (storedMetadata.isEmpty() || !prompt.contains("{{")) return prompt
    return storedMetadataTemplatePattern.replace(prompt) { match ->
        storedMetadata[match.groupValues[1].trim()] ?: match.value
    }
}

/**
 * Matches {{metadata.key}} or {{meta.key}}. The key may not contain braces, and trailing
 * whitespace is excluded by the lazy group.
 */
private val storedMetadataTemplatePattern = Regex("""\{\{\s*(?:metadata|meta)\.([^{}]+?)\s*}}""")

fun workflowUserTaskText(currentTask: String, nodePrompt: String): String =
    if (currentTask.trim() == nodePrompt) "Erledige folgende Aufgabe:\n$currentTask" else currentTask


/** Reines Anzeige-Feld: bei SCRIPT/METADATA leer. Sonst die Node-Aufgabe
 *  (bzw. der vorherige Output, wenn die Aufgabe leer ist). */
fun workflowDisplayPrompt(node: WorkflowNode, previousOutput: String): String {
    if (node.type == WorkflowNodeType.SCRIPT || node.type == WorkflowNodeType.METADATA) return ""
    val nodePrompt = node.prompt.trim()
    return nodePrompt.ifBlank { previousOutput }
}

fun workflowCurrentTask(nodePrompt: String): String = nodePrompt.trim()

/**
 * Konvertiert gespeicherte Chat-Nachrichten in [ProtocolMessage]s; komprimierte
 * Nachrichten werden übersprungen. Tool-Ergebnisse werden jeweils als eigene
 * `Tool`-Message hinter ihre `Assistant`-Nachricht gehängt.
 */
fun List<StoredMessage>.toProtocolMessages(): List<ProtocolMessage> =
    toProtocolMessagesWithIds().map { (_, msg) -> msg }

private fun List<StoredMessage>.toProtocolMessagesWithIds(): List<Pair<String?, ProtocolMessage>> =
    flatMap { msg ->
        if (msg.compressed) return@flatMap emptyList()
        when (msg.role) {
            // OBJECTION is sent as a user turn.
            MessageRole.USER, MessageRole.OBJECTION ->
                listOf((msg.id to (ProtocolMessage.User(msg.content) as ProtocolMessage)))
            MessageRole.ASSISTANT -> {
                val toolCalls = msg.toolCalls.map {
                    ProtocolToolCall(
                        id = it.id,
                        name = it.name,
                        argumentsJson = it.argumentsJson,
                        thoughtSignature = it.thoughtSignature,
                    )
                }
                val thinking = msg.thinking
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
    val default: String? = when (binding?.effectiveSource) {
        ScriptArgSource.FIXED -> binding.value
        // A blank previous output gives null, not an empty string.
        ScriptArgSource.INPUT -> previousOutput.takeIf { it.isNotBlank() }
        ScriptArgSource.AI -> null
        // Only without a binding does the script's own default apply.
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
    // The "```json" prefix is stripped before plain "```". The other way round would leave a
    // leading "json" in front of the object.
    val cleaned = raw.trim()
        .removePrefix("```json").removePrefix("```").trim()
        .removeSuffix("```").trim()
    // Erstes JSON-Objekt extrahieren, falls die KI plaudert.
    val start = cleaned.indexOf('{'); val end = cleaned.lastIndexOf('}')
    // Both braces must exist with the first one before the last. Otherwise the whole cleaned text
    // is parsed, and any chatter fails as "no JSON".
    val json = if (start in 0..<end) cleaned.substring(start, end + 1) else cleaned
    val obj = try {
        Json.parseToJsonElement(json).jsonObject
    } catch (e: Exception) {
        throw IllegalStateException("KI konnte die Skript-Argumente nicht bestimmen (kein JSON). Antwort: $raw")
    }
    return needed.associate { p ->
        val key = listOf(p.argument.name, p.argument.label, p.argument.id).firstOrNull { obj.containsKey(it) }
        // Only primitive values count. An object, an array or a missing key yields "" and falls
        // through to the default.
        val value = key?.let { (obj[it] as? JsonPrimitive)?.content } ?: ""
        // Default als Fallback, wenn die KI keinen Wert geliefert hat.
        val v = value.ifBlank { p.argument.defaultValue }
        // The required check runs after the default fallback, so a non-blank script default
        // satisfies a required argument.
        if (v.isBlank() && p.argument.required) {
            throw IllegalStateException("KI hat keinen Wert für das benötigte Argument '${p.argument.name}' geliefert. Antwort: $raw")
        }
        p.argument.id to v
    }
}
