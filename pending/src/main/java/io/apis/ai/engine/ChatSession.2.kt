package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ConversationType
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ModelToolProfile
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.effectiveSystemPrompt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Zustand und Ablauf eines zusammenhängenden Gesprächs mit dem Bot.
 *
 * Den kompletten bisherigen Verlauf hält sie im Speicher.
 */
class ChatSession(
    private val getSettings: () -> AppSettings,
    private val getSkills: () -> List<Skill>,
    private val getRules: () -> List<Rule>,
    private val engine: ChatEngine,
) {
    /** Der komplette bisherige Verlauf. */
    private val history = mutableListOf<ProtocolMessage>()

    /** Grobe Token-Schätzung für [history]. */
    private var estimatedTokens = 0L

    /** Die zuletzt gemeldete Tool-Budget-Stufe (s. notifyToolBudgetStage()). */
    private var lastToolBudgetStage = ToolBudgetStage.FULL

    /** Die Pfade, die der Agent in diesem Turn angefasst hat (Tool-Args) – für pfad-getriggerte Regeln. */
    private val turnTriggerPaths = mutableListOf<String>()

    /** Bereits injizierte getriggerte Kontexte – keine Wiederholung. */
    private val injectedTriggerSigs = mutableSetOf<String>()

    /** Der Text des laufenden Turns – für inhalts-getriggerte Regeln. */
    private var turnTriggerText = ""

    /** Bereits geladene AGENTS.md-Dateien (Pfade). */
    private val loadedAgentsFiles = mutableSetOf<String>()

    /**
     * Reduziert die Tools stufenweise, bis sie in den Kontext passen: erst ohne MCP-Tools,
     * dann nur das Basis-Set, zuletzt eine leere Liste (der Aufruf geht dann ohne Tools raus).
     */
    private fun fitToolsToContext(
        tools: List<ToolDefinition>,
        planMode: Boolean,
        estimatedMessages: Long,
        usable: Long,
    ): Pair<List<ToolDefinition>, ToolBudgetStage> {
        // An empty tool list or a budget of zero or less skips all reduction, and the stage is
        // reported as FULL.
        if (tools.isEmpty() || usable <= 0L) return tools to ToolBudgetStage.FULL

        fun fits(candidate: List<ToolDefinition>): Boolean =
            estimatedMessages + estimateToolTokens(candidate) <= usable

        if (fits(tools)) return tools to ToolBudgetStage.FULL

        // 1. MCP-Server-Tools raus
        val withoutMcp = tools.filter { ModelToolGroup.ofTool(it.name) != null }
        // Stage 1 only counts if it actually dropped MCP tools. If nothing was removed, the list
        // is the same one that just failed `fits`.
        if (withoutMcp.isNotEmpty() && withoutMcp.size < tools.size &&
            fits(withoutMcp)
        ) {
            return withoutMcp to ToolBudgetStage.WITHOUT_MCP
        }

        // 2. nur das Basis-Set bleibt – im Plan-Modus inkl. Plan und Rückfragen
        val basicGroups = if (planMode) BASIC_TOOL_GROUPS + setOf(
            ModelToolGroup.PLAN,
            ModelToolGroup.QUESTIONS,
        ) else BASIC_TOOL_GROUPS
        // MCP tools have no group, so they can never land in the basic set. Filtering `withoutMcp`
        // instead of `tools` gives the same result.
        val basic = withoutMcp.filter { ModelToolGroup.ofTool(it.name) in basicGroups }
        // If no basic tools exist, this falls through to NONE rather than reporting an empty BASIC
        // stage.
        if (basic.isNotEmpty() && fits(basic)) {
            return basic to ToolBudgetStage.BASIC
        }

        // 3. Notausstieg: Anfrage ohne Tools.
        return emptyList<ToolDefinition>() to ToolBudgetStage.NONE
    }

    /**
     * Meldet eine Abstufung der Tools einmalig als System-Hinweis – nur wenn sich die Stufe
     * seit der letzten Anfrage verschlechtert hat.
     */
    private fun notifyToolBudgetStage(stage: ToolBudgetStage, tools: List<ToolDefinition>, toolTokens: Long) {
        // Stage is stored before the early returns below. Recovering to FULL or a better stage
        // resets the baseline, so a later decline warns again.
        if (stage == lastToolBudgetStage) return
        val previous = lastToolBudgetStage
        lastToolBudgetStage = stage
        if (stage == ToolBudgetStage.FULL) return // alles wieder dabei: kein Abwertungs-Hinweis
        // A lower ordinal counts as a better stage. ToolBudgetStage must declare its stages from
        // best to worst for this check to hold.
        if (stage.ordinal < previous.ordinal) return // Stufe hat sich verbessert: kein Hinweis
        // This is only for the log line. After stages 1 and 2, `tools` holds no MCP tools, so the
        // count is normally 0.
        val mcpCount = tools.count { ModelToolGroup.ofTool(it.name) == null }
        val content = when (stage) {
            ToolBudgetStage.WITHOUT_MCP -> "Der Kontext ist fast voll. Für diese Anfrage werden nur " +
                "die internen Tools gesendet (${tools.size} Tools, ~$toolTokens Tokens) – die " +
                "MCP-Tools entfallen, damit System-Prompt und Verlauf Platz behalten. Wieder mit " +
                "MCP: Chat komprimieren oder neu starten, ein engeres Modell-Tool-Profil wählen " +
                "oder das Kontextfenster erhöhen."
            ToolBudgetStage.BASIC -> "Der Kontext ist fast voll. Es werden nur die Basis-Tools " +
                "gesendet (Dateien + Shell, ${tools.size} Tools, ~$toolTokens Tokens)."
            else -> "Der Kontext ist voll. Diese Anfrage geht ohne Tools raus – komprimiere den " +
                "Chat oder starte einen neuen."
        }
        log.warn(
            "Tool-Budget: Stufe {} ({} Tools, ~{} Tokens, MCP-Tools darin: {})",
            stage, tools.size, toolTokens, mcpCount,
        )
        appendSystemNotice(content, "chat.toolsDeactivatedTitle")
    }

    /**
     * Profil-Gate für einen einzelnen Tool-Aufruf: blockiert Tools aus deaktivierten Gruppen
     * oder von deaktivierten MCP-Servern.
     *
     * @return die Fehlermeldung für das Modell, oder null wenn das Tool erlaubt ist
     */
    private fun profileBlockedTool(toolName: String): String? {
        // Without a tool profile for this chat, every tool call is allowed.
        val profile = chatToolProfile() ?: return null
        val group = ModelToolGroup.ofTool(toolName)
        // The group check comes first. Internal tools resolve to a group; MCP tools do not, so
        // they reach the server check below.
        if (group != null && !profile.isToolGroupEnabled(group)) {
            log.warn("Tool '{}' blockiert – Gruppe '{}' ist im Modell-Profil ({}) deaktiviert",
                toolName, group.id, chatProvider().model)
            // The reply goes to the model, not the user, and tells it to carry on rather than
            // retry.
            return "Tool '$toolName' is disabled for this model (tool group '${group.id}'). " +
                "Do not call it; continue with the tools you have."
        }
        // A tool that has neither a group nor an MCP server is not blocked.
        val serverId = engine.mcpServerIdOfTool(toolName) ?: return null
        if (!profile.isMcpServerEnabled(serverId, true)) {
            log.warn("Tool '{}' blockiert – MCP-Server '{}' ist im Modell-Profil deaktiviert",
                toolName, serverId)
            return "Tool '$toolName' is disabled for this model (MCP server '$serverId'). " +
                "Do not call it; continue with the tools you have."
        }
        return null
    }

    /**
     * Protokolliert, welche Tools an welches Modell gehen und welches Modell-Tool-Profil dabei
     * greift (Profil "alle aktiv" sieht dabei anders aus als "kein Profil").
     */
    private fun logToolProfile(
        provider: ProviderConfig,
        toolProfile: ModelToolProfile?,
        tools: List<ToolDefinition>,
    ) {
        if (toolProfile == null) {
            log.debug("Tools für {}/{}: {} Tools, kein Eintrag in der Tool-Auswahl",
                provider.id, provider.model, tools.size)
            return
        }
        // A default profile is logged apart from a missing one: present but unrestricted versus no
        // entry at all.
        if (toolProfile.isDefault()) {
            log.debug("Tools für {}/{}: {} Tools, Eintrag ohne Einschränkung (alle Tools aktiv)",
                provider.id, provider.model, tools.size)
            return
        }
        // Null means every globally enabled server. An empty list joins to "" and is logged as
        // "keine".
        val mcp = when (val ids = toolProfile.enabledMcpServerIds) {
            null -> "alle (global aktivierte)"
            else -> ids.joinToString(", ").ifBlank { "keine" }
        }
        val disabled = toolProfile.disabledToolGroups
            .joinToString(", ") { it.id }
            .ifBlank { "keine" }
        log.info("Modell-Tool-Profil aktiv für {}/{}: {} Tools, MCP-Server={}, deaktivierte interne Gruppen={}",
            provider.id, provider.model, tools.size, mcp, disabled)
    }

    /**
     * System-Prompt für diesen Chat: Basis-Prompt + Regeln + Skills, im Plan- bzw. Lernmodus
     * mit vorangestellter Modus-Anweisung.
     */
    private fun composedSystemPrompt(): String {
        // Profil und Plan-Modus addieren sich bei den deaktivierten Gruppen.
        val promptDisabledGroups = buildSet {
            // The profile's and plan mode's disabled groups are merged. The set removes
            // duplicates, so a group disabled by both appears once.
            chatToolProfile()?.let { addAll(it.disabledToolGroups) }
            if (conversation.planMode) addAll(PlanModeRules.PROMPT_DISABLED_GROUPS)
        }
        val base = SkillService.composeBaseSystemPrompt(
            getSettings().effectiveSystemPrompt(promptDisabledGroups),
            getRules(),
            getSkills(),
            conversation.activeSkillIds.toSet(),
        )
        // Im Plan-Modus steht die Modus-Anweisung vor dem Basis-Prompt.
        if (conversation.planMode) {
            // Plan mode is checked first and returns. A LEARNING conversation in plan mode gets
            // only the plan instructions, not the tutor text.
            return buildString {
                appendLine("PLAN MODE (plan first, then execute):")
                appendLine("You are in plan mode. Your job is to understand the task, research what is needed and produce a concrete plan - NOT to execute it.")
                appendLine()
                appendLine("Core rules:")
                appendLine("- Do NOT change anything. Write, edit and delete tools, script execution, chart creation and the task list are disabled; every such call is rejected. Never claim you did something you did not do.")
                appendLine("- Research first: read the relevant files, list folders, grep, inspect the history archive, and use the enabled MCP servers when they help (documentation, issues, tickets).")
                appendLine("- Ask instead of guessing. Whenever a requirement is ambiguous, a decision has several reasonable options, or you need missing information, call ask_questions with concrete, answerable options. Do not ask about things you can find out yourself by reading.")
                appendLine("- Keep the number of questions small and focused: one round of questions per open decision, not a questionnaire.")
                appendLine("- Write the plan into the long-term plan (plan_create / plan_set_status) when it spans several steps or messages, and present it in your answer as a short, ordered list: what will be changed, where (file paths), and in which order.")
                appendLine("- Name the risks and the assumptions you made explicitly.")
                appendLine("- End your answer with the plan and a clear request for approval. Only after the user leaves plan mode do you execute the steps.")
                appendLine("- If the user asks you to execute something right now, explain that plan mode is active and ask them to switch it off (plus menu > Plan mode).")
                appendLine()
                appendLine("This mode overrides any default behavior of executing a task immediately.")
                appendLine()
                append(base)
            }
        }

        // Lernmodus: Tutor-Anweisung vor dem Basis-Prompt.
        if (conversation.type == ConversationType.LEARNING) {
            return buildString {
                appendLine("LEARNING MODE (tutor):")
                appendLine("You are in learning mode. Your job is to help the learner understand and solve the problem THEMSELVES - not to solve it for them.")
                appendLine()
                appendLine("Core rules:")
                appendLine("- NEVER state the final solution, result, code, or answer directly, not even \"for orientation\". ")
                appendLine("- Guide instead: ask focused questions, point to the relevant concept, name the next small step, or give a concrete hint.")
                appendLine("- Work in small steps and let the learner do the actual work. Wait for their attempt before moving on.")
                appendLine("- When the learner is stuck, give progressively stronger hints - from a nudge to a worked example on a DIFFERENT problem - but keep the final step for them.")
                appendLine("- Explain the reasoning and the \"why\" behind each hint as it fits the level of the learner.")
                appendLine("- If the learner only wants a specific sub-step explained, explain that sub-step without revealing the whole solution.")
                appendLine("- Praise real progress and correct mistakes by asking questions that let the learner spot the error.")
                appendLine("- Only reveal the full solution when the learner explicitly asks for it after several genuine attempts; before that, offer to guide instead.")
                appendLine()
                appendLine("This mode overrides any default behavior of giving complete answers.")
                appendLine()
                append(base)
            }
        }
        // Outside plan and learning mode, the prompt is the base prompt unchanged.
        return base
    }

    /**
     * Fügt den zu den Pfaden und dem Text dieses Turns passenden getriggerten Kontext
     * (Regeln, Skills) als System-Nachricht in den Verlauf ein – jeden Kontext nur einmal.
     */
    private fun maybeInjectTriggeredContext() {
        val context = SkillService.triggeredContext(
            getRules(),
            getSkills(),
            turnTriggerPaths,
            turnTriggerText,
        ) ?: return
        // The whole context text acts as its own signature. Identical text is never added twice,
        // but any change in the matched rules or skills yields new text and a new system message.
        if (injectedTriggerSigs.add(context)) {
            history.add(ProtocolMessage.System(context))
            // The estimate is rebuilt over the full history instead of adding this message's
            // share.
            estimatedTokens = estimateTokens(history)
            updateContextPercentage()
        }
    }

    /** Das Pfad-Argument (path, file oder folder) eines Tool-Aufrufs, oder null. */
    private fun extractToolPath(argsJson: String): String? =
        try {
            // Keys are tried in the order path, file, folder; a JSON null falls through to the
            // next. Invalid JSON, a non-object, or a non-primitive value under a tried key all
            // throw and end in null.
            val obj = Json.parseToJsonElement(argsJson).jsonObject
            (obj["path"]?.jsonPrimitive?.contentOrNull
                ?: obj["file"]?.jsonPrimitive?.contentOrNull
                ?: obj["folder"]?.jsonPrimitive?.contentOrNull
            )?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }

    /**
     * Lädt die zu den angefassten Pfaden gehörenden AGENTS.md-Dateien (Projekt-Anweisungen)
     * als System-Nachricht in den Verlauf, jede Datei höchstens einmal.
     */
    private fun maybeLoadAgentsFiles(paths: List<String>) {
        // Blank paths cannot locate an AGENTS.md and are dropped.
        val clean = paths.filter { it.isNotBlank() }
        if (clean.isEmpty()) return

        val roots = getSettings().allowedFolders + conversation.chatFolders
        // `distinct` makes a file found via several touched paths appear only once in this batch.
        val candidates = clean.flatMap { ProjectInstructions.candidateFiles(it, roots) }.distinct()
        // Loaded files are tracked by their string form. Two spellings of the same path would both
        // count as new.
        val new = candidates.filter { it.toString() !in loadedAgentsFiles }
        if (new.isEmpty()) return

        val content = buildString {
            for (file in new) {
                // A file that cannot be read is skipped and not marked as loaded, so a later turn
                // tries it again.
                val text = ProjectInstructions.read(file) ?: continue
                loadedAgentsFiles.add(file.toString())
                appendLine("## project instructions: (AGENTS.md in ${file.parent})")
                appendLine()
                appendLine(text)
                appendLine()
            }
        }
        // If every candidate failed to read, no empty system message is added.
        if (content.isBlank()) return

        history.add(ProtocolMessage.System(
            "Consider the following project instructions:\n\n${content.trim()}"
        ))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
        // This logs all new candidates, including ones whose read failed above.
        log.info(
            "Projekt-Anweisungen geladen: {}",
            new.joinToString { it.toString() },
        )
    }

}
