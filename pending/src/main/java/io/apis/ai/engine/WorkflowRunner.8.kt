package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.Skill
import io.apis.ai.model.StoredMessage
import io.apis.ai.storage.ConversationStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools

class WorkflowRunner(
    private val getSettings: () -> AppSettings,
    private val getActiveProvider: () -> ProviderConfig,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: ScriptTools,
    private val getSkills: () -> List<Skill>,
) {

    /**
     * Komprimiert die geteilte History:
     * - Summary wird an der TAIL-Grenze eingefuegt (nicht am Anfang!)
     * - Nur NICHT-komprimierte Nachrichten werden verdichtet (keine Doppel-Komprimierung)
     * - Bestehende Kompressions-Summaries werden in die neue gemergt
     */
    private suspend fun compressSharedHistoryIfNeeded(
        convId: String,
        toNodeId: String,
        messages: List<StoredMessage>,
        onStatus: suspend (String) -> Unit,
    ): List<StoredMessage> {
        val settings = getSettings()
        val contextWindow = getActiveProvider().contextWindow
        val usableBudget = ContextBudget.usableInputTokens(contextWindow, settings.maxTokens)
        val triggerTokens = ContextBudget.compressionTriggerTokens(
            contextWindow, settings.maxTokens, settings.compressionThreshold,
        )
        val totalPromptTokens = estimateTokens(messages.toProtocolMessages())

        if (totalPromptTokens < triggerTokens || messages.size <= 2) return messages

        val keepCount = settings.keepMessagesOnCompression.coerceAtLeast(1)
        val tailTokens = ContextBudget.preserveRecentTokens(usableBudget, settings.keepTokensOnCompression)

        // Tail von hinten sammeln; bereits komprimierte Nachrichten zaehlen nicht mit
        var keptCount = 0
        var tailTokenCount = 0L
        var compressEndIndex = messages.size
        // Index 0 is never part of the tail, so the first message always stays in the head.
        // Compressed messages are skipped and not counted, but they move the boundary.
        for (i in messages.size - 1 downTo 1) {
            val msg = messages[i]
            if (msg.compressed) {
                compressEndIndex = i
                continue
            }
            // At least two uncompressed messages are always kept, even when keepCount is 1 or the
            // token budget is already used up. After that, the first limit reached ends the tail.
            if (keptCount >= 2 && (keptCount >= keepCount || tailTokenCount >= tailTokens)) break
            tailTokenCount += estimateTokens(listOf(msg).toProtocolMessages())
            keptCount++
            compressEndIndex = i
        }
        if (keptCount == 0) return messages

        // Tool-Ende nicht vom Call trennen
        var cutIndex = compressEndIndex
        // If the tail would start with a TOOL result, the boundary moves back so that result stays
        // next to the message before it.
        while (cutIndex > 1 && cutIndex < messages.size && messages[cutIndex].role == MessageRole.TOOL) {
            cutIndex--
        }
        // A boundary at 0 or 1 leaves nothing to fold, because index 0 always stays.
        if (cutIndex <= 1) return messages

        val priorSummaries = messages.filter { it.kind == MessageKind.COMPRESSION && !it.compressed }
        val uncompressedHead = messages.take(cutIndex).filter { !it.compressed }
        // A summary that is already in the head would otherwise be sent twice.
        val messagesToCompress = (uncompressedHead + priorSummaries).distinctBy { it.id }
        if (messagesToCompress.isEmpty()) return messages

        log.info(
            "Workflow {}: Komprimiere geteilte History ({} Nachrichten, usable={}, threshold={}, Tail-Budget={}, Summaries gemerged: {})",
            convId, messagesToCompress.size, usableBudget, triggerTokens, tailTokens, priorSummaries.size,
        )

        val compressor = ChatEngine(
            getSettings = getSettings,
            getActiveProvider = getActiveProvider,
            mcpManager = mcpManager,
            localTools = localTools,
            shellTools = shellTools,
            scriptTools = scriptTools,
            getSkills = getSkills,
        )
        onStatus(I18n.strings["bubble.compressing"])
        val headings = CompressionHeadings.current()
        var summary = compressor.summarize(
            messagesToCompress.toProtocolMessages(), headings, priorSummaries.isNotEmpty(),
        )
        var validation = SummaryValidator.validate(summary, headings, null)
        if (!validation.valid) {
            log.warn(
                "Workflow {}: Report ungültig (fehlend: {}, leer: {}) – zweiter Versuch",
                convId, validation.missingHeadings, validation.emptySections,
            )
            val retry = compressor.summarize(
                messagesToCompress.toProtocolMessages(), headings, priorSummaries.isNotEmpty(),
            )
            val retryValidation = SummaryValidator.validate(retry, headings, null)
            // Den besser bewerteten der beiden Reports behalten
            if (retryValidation.score > validation.score) {
                summary = retry
                validation = retryValidation
            }
        }
        onStatus("")

        if (!validation.valid) {
            // An invalid report with substance is still used. Only one without substance leaves
            // the history unchanged.
            if (!validation.hasSubstance) {
                log.error(
                    "Workflow {}: Komprimierung abgebrochen, Report ohne Inhalt (fehlend: {}, leer: {})",
                    convId, validation.missingHeadings, validation.emptySections,
                )
                return messages
            }
            log.warn(
                "Workflow {}: Report weicht vom Format ab (fehlend: {}, Reihenfolge: {}) – wird trotzdem übernommen",
                convId, validation.missingHeadings, validation.outOfOrder,
            )
        }

        // Verdichtete Nachrichten bleiben erhalten, werden aber als komprimiert markiert
        val toFoldIds = messagesToCompress.map { it.id }.toSet()
        // Folded messages are marked, not removed, and the next run skips them.
        val folded = messages.map { m ->
            if (toFoldIds.contains(m.id) && !m.compressed) m.copy(compressed = true) else m
        }

        // Inserting at cutIndex places the summary directly before the first tail message.
        val newConversation = folded.take(cutIndex) +
            StoredMessage(
                id = "compress-" + System.nanoTime(),
                role = MessageRole.SYSTEM,
                content = summary,
                kind = MessageKind.COMPRESSION,
                fromNodeId = toNodeId,
            ) +
            folded.drop(cutIndex)

        // The history is saved only if the conversation still exists. The new list is returned
        // either way.
        ConversationStore.load(convId)?.let { conversation ->
            ConversationStore.save(conversation.copy(
                messages = newConversation,
                updatedAt = System.currentTimeMillis(),
            ))
        }
        return newConversation
    }

}
