/*
 * Drives the App composable end to end against a local Python LLM server script that is started
 * fresh for each test. Before each test, the setup points the config folder at a new temporary
 * folder, saves settings with that server as the only provider and one allowed folder, then
 * creates and shows a ChatController. The tests type, press keys and click nodes found by test
 * tag. They then wait either for text on screen or for controller state such as isGenerating, and
 * they read stored messages only after generation has ended. After each test, the server is
 * stopped and the config property is cleared.
 */
package io.apis.ai.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.storage.AppPaths
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.SettingsStore
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The App composable on a real ChatController, talking to the LLM stand-in from stubs/. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    /**
     * The compose rule hosts the App and offers the node finders and waits used below.
     */
    @get:Rule
    val rule = createComposeRule()

    /**
     * These fields are set by start before each test.
     */
    private lateinit var server: Process
    private lateinit var controller: ChatController
    private lateinit var folder: Path

    @Before
    fun start() {
        server = ProcessBuilder("python3", "stubs/llm/llm_server.py", "--model", "gpt-4o:32768").redirectErrorStream(true).start()
        // The first output line of the script ends in ":<port>", and the read blocks until that
        // line arrives. stderr is merged into the stream, so any earlier line would make toInt
        // throw.
        val port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').trim().toInt()
        val dir = Files.createTempDirectory("apis-app")
        // The property is set before SettingsStore.save, so the settings are written to the
        // temporary folder rather than the user's config.
        System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, dir.resolve("config").toString())
        folder = Files.createDirectories(dir.resolve("work"))
        // The distinct file name lets later waits find it in tool output and in the mention list.
        Files.writeString(folder.resolve("notes-4711.txt"), "x")
        SettingsStore.save(
            AppSettings(
                providers = listOf(ProviderConfig("stub", "Stand-in", ProviderKind.OPENAI_COMPATIBLE, "http://127.0.0.1:$port/v1", model = "gpt-4o")),
                activeProviderId = "stub",
                allowedFolders = listOf(folder.toString()),
                checkForUpdatesOnStartup = false,
                language = "de",
            ),
        )
        // Each test talks in a conversation of its own.
        controller = ChatController(McpManager()).also { it.init(); it.newConversation() }
        rule.setContent { App(controller) }
    }

    @After
    fun stop() {
        // Clearing the property keeps later tests in the same JVM from using this folder.
        server.destroy()
        System.clearProperty(AppPaths.CONFIG_DIR_PROPERTY)
    }

    private fun send(text: String) {
        rule.onNodeWithTag("chatInput").performTextInput(text)
        rule.onNodeWithTag("send").performClick()
    }

    /**
     * The wait polls the semantics tree for up to 30 s until any node contains the text.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a message typed in the window gets the streamed answer`() {
        rule.onNodeWithTag("chatInput").performTextInput("Hallo Welt")
        // Enter in the input sends the message just as the send button does.
        rule.onNodeWithTag("chatInput").performKeyInput { pressKey(Key.Enter) }
        waitForText("You wrote 2 words: \"Hallo Welt\"")
        rule.onNodeWithTag("tab-${controller.currentConversationId}").assertExists()
        // Waiting for the end of generation makes sure the final answer text is stored before it
        // is read.
        rule.waitUntil(10_000) { !controller.isGenerating }
        val messages = controller.currentConversation!!.messages
        assertEquals("Hallo Welt", messages.first().content)
        assertEquals("You wrote 2 words: \"Hallo Welt\"", messages.last().content)
    }

    @Test
    fun `a folder tool call asked for in the chat runs and its result comes back`() {
        // The "call <tool> <json>" message makes the server answer with that tool call on the
        // allowed folder, and the folder listing then shows on screen.
        send("call local_list_dir {\"path\": \"$folder\"}")
        waitForText("local_list_dir")
        waitForText("notes-4711.txt")
        rule.waitUntil(10_000) { !controller.isGenerating }
        // single() requires exactly one tool call across all messages.
        val call = controller.currentConversation!!.messages.flatMap { it.toolCalls }.single()
        assertTrue(call.result!!.contains("notes-4711.txt") && !call.isError)
    }

    @Test
    fun `a conversation is renamed inline and deleted from the sidebar`() {
        // A conversation is kept, and listed, once it has a message.
        send("Reise nach Lissabon")
        // Both conditions are needed: the entry is listed only once the answer has come and the
        // conversation holds a message.
        rule.waitUntil(30_000) { !controller.isGenerating && controller.chatConversations.any { it.id == controller.currentConversationId } }
        val id = controller.currentConversationId!!
        // The entry is scrolled into view before it is clicked.
        rule.onNodeWithTag("conversationList").performScrollToNode(hasTestTag("conversation-$id"))
        rule.onNodeWithTag("conversation-$id").performClick()
        // The rename and delete buttons are found in the unmerged tree, since the list row merges
        // its children's semantics.
        rule.onNodeWithTag("rename", useUnmergedTree = true).performClick()
        rule.onNodeWithTag("renameField").performTextClearance()
        rule.onNodeWithTag("renameField").performTextInput("Reiseplanung")
        rule.onNodeWithTag("renameField").performKeyInput { pressKey(Key.Enter) }
        // Enter commits the new title; the wait checks the controller, and the next line checks
        // the row.
        rule.waitUntil(5_000) { controller.conversations.any { it.id == id && it.title == "Reiseplanung" } }
        rule.onNode(hasTestTag("conversation-$id") and hasText("Reiseplanung")).assertExists()

        rule.onNodeWithTag("delete", useUnmergedTree = true).performClick()
        rule.waitUntil(5_000) { controller.conversations.none { it.id == id } }
        rule.onNodeWithTag("conversation-$id").assertDoesNotExist()
        rule.onNodeWithTag("tab-$id").assertDoesNotExist()
        // After deletion, the store returns null for the id.
        assertEquals(null, ConversationStore.load(id))
    }

    @Test
    fun `closing the shown tab shows its neighbour, and the empty state after the last`() {
        // start already opened one conversation, so this is the first tab.
        val first = controller.currentConversationId!!
        controller.newConversation()
        rule.waitUntil(5_000) { controller.openTabs.size == 2 }
        val second = controller.currentConversationId!!
        // Each tab has its own close button with the same localized description, so the ancestor
        // tab tag picks the right one.
        val close = { id: String -> rule.onNode(hasContentDescription(I18n.strings["common.close"]) and hasAnyAncestor(hasTestTag("tab-$id"))).performClick() }
        close(second)
        rule.waitForIdle()
        assertEquals(first, controller.currentConversationId)
        close(first)
        // Once the last tab is closed, the empty-state text shows and no conversation is current.
        waitForText(I18n.strings["chat.noConversation"])
        assertEquals(null, controller.currentConversationId)
    }

    @Test
    fun `a question call without questions can still be skipped and the turn goes on`() {
        // Even an empty questions list raises a question request, and skipping it lets the turn
        // finish with "Questions answered:\n[]" as the tool result.
        send("call ask_questions {\"questions\": []}")
        rule.waitUntil(30_000) { controller.questionRequest != null }
        rule.onNodeWithText(I18n.strings["question.skip"]).performClick()
        rule.waitUntil(30_000) { !controller.isGenerating }
        assertTrue(controller.currentConversation!!.messages.flatMap { it.toolCalls }.single().result!!.contains("Questions answered:\n[]"))
    }

    @Test
    fun `an image pasted from the clipboard goes out with the message`() {
        // A 40x30 image with its left half filled.
        val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB).apply { createGraphics().apply { fillRect(0, 0, 20, 30); dispose() } }
        // The clipboard holds only an image flavor, so Ctrl+V in the input has to attach an image,
        // which then shows as clipboard.png.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
            override fun getTransferData(flavor: DataFlavor): Any = image
        }, null)
        rule.onNodeWithTag("chatInput").performClick()
        rule.onNodeWithTag("chatInput").performKeyInput { keyDown(Key.CtrlLeft); pressKey(Key.V); keyUp(Key.CtrlLeft) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("clipboard.png")).fetchSemanticsNodes().isNotEmpty() }
        send("Was zeigt das Bild")
        // "Was zeigt das Bild" has 4 words, and the image goes with the same first message.
        waitForText("You wrote 4 words")
        val sent = controller.currentConversation!!.messages.first()
        assertEquals(listOf("clipboard.png"), sent.images.map { it.name })
    }

    @Test
    fun `a PDF loaded as the document button loads it reaches the model as text`() {
        val pdf = folder.resolve("bericht.pdf").toFile()
        // The PDF is built as one page with a distinct word, so its text can be told apart from
        // its file name.
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                it.newLineAtOffset(72f, 700f); it.showText("Quartalsbericht Zebrafisch"); it.endText()
            }
            doc.save(pdf)
        }
        // The message is sent through the controller with documents from loadDocuments, not
        // through the window's button.
        controller.sendMessage("Fasse das Dokument zusammen", documents = loadDocuments(arrayOf(pdf)))
        rule.waitUntil(30_000) { !controller.isGenerating && controller.currentConversation!!.messages.size >= 2 }
        assertEquals("bericht.pdf", controller.currentConversation!!.messages.first().documents.single().name)
        // Waiting for a word from the PDF's body shows that its text, not only its name, came
        // through.
        waitForText("Zebrafisch")
    }

    @Test
    fun `an @-mention picks a file of the allowed folders and sends it along`() {
        // Typing "@notes" opens a list of matching files from the allowed folders, and Enter picks
        // the match.
        rule.onNodeWithTag("chatInput").performTextInput("Lies @notes")
        waitForText("notes-4711.txt")
        rule.onNodeWithTag("chatInput").performKeyInput { pressKey(Key.Enter) }
        // Exactly one node with that exact text remains once the list of suggestions has closed.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("notes-4711.txt")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithTag("send").performClick()
        rule.waitUntil(30_000) { !controller.isGenerating && (controller.currentConversation?.messages?.size ?: 0) >= 2 }
        val sent = controller.currentConversation!!.messages.first()
        // The mention is completed to the full file name, and the file is attached by its absolute
        // path.
        assertEquals("Lies @notes-4711.txt", sent.content)
        assertEquals(listOf(folder.resolve("notes-4711.txt").toString()), sent.attachments.map { it.path })
    }
}
