package io.apis.ai.engine

import io.apis.ai.llm.LocalLlamaServer
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.DocumentAttachment
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.newMessageId
import io.apis.ai.util.ImageUtil
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

internal class ChatSession(
    private val getSettings: () -> AppSettings,
    private val engine: ChatEngine,
) {
    // Internal
    private var generationJob: Job? = null
    internal val history = mutableListOf<ProtocolMessage>()

    /** Laufender Schätzwert der Konversationsgröße in Tokens. */
    private var estimatedTokens = 0L

    /**
     * Hängt eine User-Nachricht an und persistiert sie.
     * Bild-Attachments mit Bild-Endung werden nur bei [ChatEngine.currentModelSupportsVision]
     * als Bilder in die Nachricht gegeben, sonst als Datei behandelt.
     */
    internal fun appendUserMessage(
        text: String,
        attachments: List<FileAttachment> = emptyList(),
        images: List<ImageAttachment> = emptyList(),
        documents: List<DocumentAttachment> = emptyList(),
    ) {
        // Bild-Attachments: natives Image-Part bei Vision-Fähigkeit, sonst Dateipfad.
        val vision = engine.currentModelSupportsVision()
        // Without vision, image files stay ordinary attachments and reach the prompt as file text.
        val (imageFileAttachments, fileAttachments) = if (vision) {
            attachments.partition { !it.isFolder && ImageUtil.isImageFile(it.name) }
        } else {
            Pair(emptyList(), attachments)
        }
        // Images that fail to load are logged and dropped. The message is still sent with the
        // rest.
        val loadedImages = imageFileAttachments.mapNotNull { fa ->
            try { ImageUtil.loadImageFile(Paths.get(fa.path)) }
            catch (e: Exception) { log.warn("Bild-Attachment konnte nicht geladen werden ({}): {}", fa.path, e.message); null }
        }
        val allImages = images + loadedImages
        if (allImages.isNotEmpty()) log.info("User-Nachricht mit {} Bild(ern) (conv={})", allImages.size, id)

        // Dokumente: nativ, wenn das Modell Dokumente unterstützt, sonst als extrahierter Text im Prompt.
        val supportsDocNative = engine.currentModelSupportsDocuments()
        val nativeDocuments = if (documents.isNotEmpty() && supportsDocNative) documents else emptyList()
        // Documents are extracted to text only when none go natively. Text that is already
        // extracted is reused.
        val nonNativeDocuments = if (documents.isNotEmpty() && nativeDocuments.isEmpty()) {
            documents.map { doc ->
                if (doc.extractedText == null) {
                    doc.copy(extractedText = DocumentExtractor.extractText(doc.name, doc.mimeType, doc.base64))
                } else {
                    doc
                }
            }
        } else {
            documents
        }
        if (documents.isNotEmpty()) log.info("User-Nachricht mit {} Dokument(en) (conv={}, native={})", documents.size, id, nativeDocuments.isNotEmpty())

        val fileChatFolders = fileAttachments.filter { it.isFolder }.map { it.path }
        if (fileChatFolders.isNotEmpty()) {
            log.info("Temporäre Chat-Freigaben übernommen ({}): {}", fileChatFolders.size, fileChatFolders)
            // Shared folders add to the conversation's folders. distinct() keeps re-shared paths
            // from repeating.
            conversation = conversation.copy(
                updatedAt = System.currentTimeMillis(),
                chatFolders = (conversation.chatFolders + fileChatFolders).distinct()
            )
        }

        // Documents go into the prompt text only when they are not passed natively.
        val promptText = buildUserPrompt(text, fileAttachments, if (nativeDocuments.isEmpty()) nonNativeDocuments else emptyList())
        // Nur die neueste User-Nachricht bleibt angepinnt.
        val freshMessages = conversation.messages.map {
            if (it.pinned) it.copy(pinned = false) else it
        }
        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            messages = freshMessages + StoredMessage(
                id = newMessageId("msg"), role = MessageRole.USER, text = text,
                images = allImages, files = fileAttachments, documents = nonNativeDocuments,
                pinned = true
            )
        )
        history += ProtocolMessage.User(promptText, allImages, nativeDocuments)
        // Re-estimated over the whole history, not added up, so the value matches the current
        // history.
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()

        if (conversation.title == "Neue Konversation" &&
            getSettings().chatTitleMode == ChatTitleMode.FIRST_USER_MESSAGE) {
            // Strips markdown characters, collapses whitespace and drops one trailing punctuation
            // mark per kind, checked in the order ":", ".", "?", "!". Example: "## What is
            // Kotlin?" becomes "What is Kotlin" and "Hi?!" becomes "Hi?". A blank result falls
            // back to the default title.
            val title = text.trim()
                .replace(Regex("[#*_`>\\-~|\"]+"), "")
                .replace(Regex("\\s+"), " ").trim()
                .removeSuffix(":").removeSuffix(".").removeSuffix("?").removeSuffix("!")
                .take(32).trim().ifBlank { null } ?: "Neue Konversation"
            conversation = conversation.copy(title = title, updatedAt = System.currentTimeMillis())
            saveConversation()
        }

        saveConversation()
    }

    /** Builds the prompt text with documents, file contents and shared folders appended. */
    private fun buildUserPrompt(text: String, attachments: List<FileAttachment>, documents: List<DocumentAttachment> = emptyList()): String {
        // With nothing attached, the prompt is the user text unchanged.
        if (attachments.isEmpty() && documents.isEmpty()) return text
        return buildString {
            if (text.isNotBlank()) appendLine(text)
            // Nicht nativ übergebene Dokumente als Textblöcke anhängen.
            for (doc in documents) {
                val body = doc.extractedText ?: DocumentExtractor.extractText(doc.name, doc.mimeType, doc.base64)
                appendLine()
                appendLine("--- Document: ${doc.name} ---")
                appendLine(body)
                appendLine("--- End of document: ${doc.name} ---")
            }
            for (attachment in attachments.filter { !it.isFolder }) {
                try {
                    val path = Paths.get(attachment.path)
                    if (!Files.exists(path) || !Files.isRegularFile(path)) {
                        appendLine()
                        appendLine("[Attachment: ${attachment.path}] (file not found)")
                        continue
                    }

                    val size = Files.size(path)
                    // The limit is 1,000,000 bytes, not 1 MiB. Larger files are only named, and
                    // their content is left out of the prompt.
                    if (size > 1_000_000) {
                        appendLine()
                        appendLine("[Attachment: ${attachment.path}] (file too large, >1 MB – use local_read_file to read it)")
                        continue
                    }

                    val content = Files.readString(path)
                    appendLine()
                    appendLine("--- Attachment: ${attachment.path} ---")
                    appendLine(content)
                    appendLine("--- End of attachment: ${attachment.path} ---")
                } catch (e: Exception) {
                    appendLine()
                    appendLine("[Attachment: ${attachment.path}] (error reading: ${e.message})")
                }
            }
            for (folder in attachments.filter { it.isFolder }) {
                appendLine()
                appendLine("[Chat-specific folder shared: ${folder.path}]")
            }
        }.trim()
    }

    internal fun resetTransientGenerationState() {
        generating = false
        liveMessage = null
        statusText = null
        rateLimitRemaining = null
        rateLimitAttempt = 0
        approvalRequest = null
        questionRequest = null
    }

    internal suspend fun runGeneration() {
        generating = true
        liveMessage = LiveMessageState()
        log.info("Generierung gestartet (conv={}, provider={}, model={})", id, settingsProviderName(), chatProvider().model)
        // Captured once so the start and finish calls always pair up, even if the settings change
        // during the run.
        val llamaServerProvider = chatProvider().takeIf { it.isLlamaProvider && it.autoStartLlama }
        llamaServerProvider?.let { LocalLlamaServer.onRequestStarted(it) }
        try {
            runTurnInternal()
        } catch (e: CancellationException) {
            throw e  // Cooperative Cancellation NIE schlucken!
        } catch (e: Exception) {
            // Exceptions without a message still leave a non-null error.
            error = e.message ?: "Unknown error"
            log.error("Generierung fehlgeschlagen (conv={})", id, e)
        } finally {
            // In finally, so the server learns the request ended on success, failure and
            // cancellation alike.
            llamaServerProvider?.let { LocalLlamaServer.onRequestFinished() }
            // resetTransientGenerationState() räumt die UI-States nur auf, wenn DIESER Lauf noch
            // der aktuelle ist – ein abgebrochener Lauf darf den Zustand eines bereits
            // gestarteten Folge-Laufs nicht zurücksetzen.
            if (generationJob == coroutineContext[Job]) {
                resetTransientGenerationState()
            }
        }
    }

    private fun settingsProviderName(): String = chatProvider().name
}
