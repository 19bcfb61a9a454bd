package io.apis.ai.engine

import androidx.compose.runtime.snapshots.Snapshot
import io.apis.ai.i18n.I18n
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.StandIn
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.Skill
import io.apis.ai.model.SkillMeta
import io.apis.ai.model.SkillTriggers
import io.apis.ai.model.newConversation
import io.apis.ai.storage.ConversationStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A chat turn through ChatSession as ChatController builds it, against the LLM stand-in. */
class ChatSessionTest {
    /**
     * The 200000 matches the provider's contextWindow below. Reasoning is switched on, which the
     * first test relies on when it expects non-blank thinking.
     */
    private val standIn = StandIn("--model", "stand-in:200000", "--reasoning", "on")
    private val folder = createTempDirectory("chat-folder").toFile()
    private var settings = AppSettings(chatTitleMode = ChatTitleMode.FIRST_USER_MESSAGE, allowedFolders = listOf(folder.path))
    private var provider = ProviderConfig(
        id = "stand", name = "Stand-in", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "${standIn.base}/v1", model = "stand-in", contextWindow = 200_000,
    )

    @AfterTest fun stop() {
        standIn.close()
        folder.deleteRecursively()
    }

    /**
     * Every dependency reads settings through a lambda, including the allowed roots of the folder
     * and shell tools, so later copies of settings apply to this session.
     */
    private fun session(
        conv: Conversation = newConversation("stand", "stand-in"),
        skills: List<Skill> = emptyList(),
    ) = ChatSession(
        conv, { settings }, { provider }, { emptySet() }, { emptySet() }, McpManager(),
        LocalFolderTools { settings.allowedFolders },
        SecureShellTools(allowedRootPaths = { settings.allowedFolders }),
        ScriptTools({ emptyList() }),
        getSkills = { skills },
    )

    /**
     * Waits until the turn and any tool rounds in it have finished.
     */
    private fun ChatSession.send(text: String, files: List<FileAttachment> = emptyList()) = runBlocking {
        sendMessage(text, files)
        awaitGeneration()
    }

    /**
     * Polls every 20 ms for up to 15 s; check throws IllegalStateException when time runs out.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun ChatSession.assistantTexts() = conversation.messages.filter { it.role == MessageRole.ASSISTANT }.map { it.content }

    @Test fun `a sent message streams into the live message, gets a title and is saved`() {
        settings = settings.copy(chatTitleMode = ChatTitleMode.AI_GENERATED)
        val s = session()
        val streamed = mutableListOf<String>()
        // The observer fires on every snapshot write and records each new non-empty liveMessage
        // text. More than one entry proves the reply arrived in steps rather than all at once.
        val observer = Snapshot.registerGlobalWriteObserver {
            s.liveMessage?.content?.takeIf { it.isNotEmpty() && it != streamed.lastOrNull() }?.let { streamed += it }
        }
        try {
            s.send("Hello there, how are you")
        } finally {
            observer.dispose()
        }
        assertEquals("Hello there, how are", s.conversation.title)
        assertTrue(streamed.size > 1 && streamed.last().contains("Hello there, how are you"))
        // The last streamed text must equal the saved assistant message, and liveMessage is
        // cleared once the turn ends.
        assertEquals(streamed.last(), s.assistantTexts().last())
        assertTrue(s.conversation.messages.last().thinking!!.isNotBlank())
        assertNull(s.liveMessage)
        assertFalse(s.isGenerating)
        // Saving finishes in the background, so the test polls the store until the stored messages
        // equal those in memory.
        waitFor { ConversationStore.load(s.id)?.messages == s.conversation.messages }
    }

    @Test fun `a folder tool call runs and the model answers with its result`() {
        File(folder, "notes.txt").writeText("x")
        val s = session()
        s.send("call local_list_dir {\"path\": \"${folder.path}\"}")
        val call = s.conversation.messages.flatMap { it.toolCalls }.single { it.name == "local_list_dir" }
        // The folder listing is stored as the call's result, and the model's final answer must
        // quote the listed file.
        assertTrue(call.result!!.contains("notes.txt") && !call.isError)
        assertTrue(s.assistantTexts().last().contains("notes.txt"))
    }

    @Test fun `plan mode keeps writing tools away and blocks them`() = runBlocking {
        val s = session()
        s.setConversationPlanMode(true)
        // Turning plan mode on replaces the start of the system prompt at once, before any message
        // is sent.
        assertTrue((s.history.first() as ProtocolMessage.System).content.startsWith("PLAN MODE"))
        val target = File(folder, "plan.txt")
        s.send("call local_write_file {\"path\": \"${target.path}\", \"content\": \"no\"}")
        assertFalse(target.exists())
        // No tool call is recorded at all, so in plan mode the writing tool is not offered to the
        // model.
        assertTrue(s.conversation.messages.none { it.toolCalls.isNotEmpty() })
        // This goes around the session: executeTool with planMode = true must still refuse the
        // write and return a PLAN MODE error.
        val engine = ChatEngine({ settings }, { provider }, McpManager(), LocalFolderTools { settings.allowedFolders },
            SecureShellTools())
        val blocked = engine.executeTool("local_write_file", "{\"path\": \"${target.path}\"}", emptyList(), planMode = true)
        assertTrue(blocked.isError && blocked.content.startsWith("PLAN MODE"))
        assertFalse(target.exists())
    }

    @Test fun `a task list is built and open tasks are reminded`() {
        val s = session()
        s.send("call task_create {\"title\": \"Step one\"}")
        val task = s.taskList.tasks.single()
        assertEquals("Step one", task.title)
        val reminders = s.conversation.messages.filter { it.role == MessageRole.SYSTEM && it.content.startsWith("[SYSTEM REMINDER]") }
        // Reminders are stored as SYSTEM messages that list each open task as "[id] title".
        assertTrue(reminders.isNotEmpty() && reminders.first().content.contains("[${task.id}] Step one"))
        // After three reminders the turn ends with the cap notice.
        assertEquals(3, reminders.size)
        assertEquals(I18n.strings["chat.taskEnforcementCapTitle"], s.conversation.messages.last().title)
        // Deleting a subtask keeps its parent, in the task list and in the plan.
        s.deleteTask(s.createTask("Sub step", task.id))
        assertEquals(listOf(task.id), s.taskList.tasks.map { it.id })
        val goal = s.createPlanTask("Goal")
        s.deletePlanTask(s.createPlanTask("Sub goal", goal))
        assertEquals(listOf(goal), s.planTasks.map { it.id })
    }

    @Test fun `a question waits for the user's answer`() {
        val s = session()
        runBlocking {
            s.sendMessage("call ask_questions {\"questions\": [{\"id\": \"q1\", \"question\": \"Which?\", \"header\": \"Pick\", " +
                "\"options\": [{\"label\": \"Red\"}, {\"label\": \"Blue\"}]}]}")
            // sendMessage returns while the turn is still paused on questionRequest, so the test
            // polls for it before answering.
            waitFor { s.questionRequest != null }
            val request = s.questionRequest!!
            assertEquals(listOf("Red", "Blue"), request.questions.single().options.map { it.label })
            s.submitQuestionAnswers(listOf(QuestionAnswer("q1", listOf("Blue"))))
            s.awaitGeneration()
        }
        assertNull(s.questionRequest)
        assertTrue(s.assistantTexts().last().contains("\"selected\":[\"Blue\"]"))
    }

    @Test fun `a delete waits for approval`() {
        val doomed = File(folder, "old.txt").apply { writeText("bye") }
        val s = session()
        runBlocking {
            s.sendMessage("call local_delete_file {\"path\": \"${doomed.path}\"}")
            waitFor { s.approvalRequest != null }
            // The action name is delete_file, not the tool name, and the file survives until
            // approveApproval is called.
            assertEquals("delete_file", s.approvalRequest!!.action)
            assertTrue(doomed.exists())
            s.approveApproval()
            s.awaitGeneration()
        }
        assertFalse(doomed.exists())
        assertNull(s.approvalRequest)
    }

    @Test fun `compression folds the old turns into a report with the required headings`() {
        val s = session()
        s.send("First question about apples")
        s.send("Second question about pears")
        // The window shrinks below what the history needs, so the next turn compresses first.
        provider = provider.copy(contextWindow = 2_000)
        settings = settings.copy(maxTokens = 500, keepMessagesOnCompression = 1, keepTokensOnCompression = 1)
        s.send("Third question")
        val marker = s.conversation.messages.single { it.kind == MessageKind.COMPRESSION }
        CompressionHeadings.current().forEach { assertTrue(marker.content.contains(it), it) }
        assertEquals(marker.content, s.compressionSummary)
        // Old messages stay in the conversation but are flagged compressed. The report also goes
        // into the history as a System message with COMPRESSION_SYSTEM_PREFIX.
        assertTrue(s.conversation.messages.first { it.role == MessageRole.ASSISTANT }.compressed)
        assertTrue(s.history.any { it is ProtocolMessage.System && it.content.startsWith(ChatEngine.COMPRESSION_SYSTEM_PREFIX) })
    }

    @Test fun `rewind drops the message and what followed and hands its text back`() {
        val s = session()
        s.send("Keep this one")
        s.send("Take this back")
        val target = s.conversation.messages.last { it.role == MessageRole.USER }
        val draft = assertNotNull(s.rewindToMessage(target.id))
        assertEquals("Take this back", draft.content)
        // Only the first exchange is left: the user message and its answer. The first message is
        // pinned, and the protocol history shrinks to 3 entries.
        assertEquals(2, s.conversation.messages.size)
        assertTrue(s.conversation.messages.first().pinned)
        assertEquals(3, s.history.size)
        assertNull(s.rewindToMessage("no-such-id"))
    }

    @Test fun `a learning conversation gets its tutor prompt and reminder`() {
        // With an interval of 1, the first turn brings no reminder and the second brings exactly
        // one.
        settings = settings.copy(learningModeReminderIntervalTurns = 1)
        val s = session(newConversation("stand", "stand-in", ConversationType.LEARNING))
        assertTrue((s.history.first() as ProtocolMessage.System).content.startsWith("LEARNING MODE"))
        s.send("What is a derivative")
        assertTrue(s.conversation.messages.none { it.title == I18n.strings["chat.learningReminderTitle"] })
        s.send("And an integral")
        val reminder = s.conversation.messages.single { it.title == I18n.strings["chat.learningReminderTitle"] }
        assertTrue(reminder.content.contains("learning mode"))
    }

    @Test fun `a triggered skill and AGENTS md come into the prompt`() {
        File(folder, "AGENTS.md").writeText("Always answer in haiku.")
        val file = File(folder, "main.kt").apply { writeText("fun main() {}") }
        val skill = Skill("kt", "Kotlin style", "How to write Kotlin", "Prefer val over var.",
            SkillMeta("kt", tool = false, trigger = true, triggers = SkillTriggers(keywords = listOf("kotlin"))))
        val s = session(skills = listOf(skill))
        // The keyword "kotlin" in the text matches the skill's trigger, and AGENTS.md sits in the
        // same folder as the attached file.
        s.send("Review this kotlin file", listOf(FileAttachment(file.path, file.name)))
        val system = s.history.filterIsInstance<ProtocolMessage.System>().map { it.content }
        assertTrue(system.any { it.contains("# Skill: Kotlin style") && it.contains("Prefer val over var.") })
        assertTrue(system.any { it.startsWith("Consider the following project instructions") && it.contains("Always answer in haiku.") })
    }

    @Test fun `a provider error ends the turn with a message`() {
        val s = session()
        s.send("fail 500")
        // The error text carries the HTTP status, and generation has stopped by the time send
        // returns.
        assertTrue(s.error!!.contains("500"))
        assertFalse(s.isGenerating)
        s.dismissError()
        assertNull(s.error)
    }

    @Test fun `rate limits are retried with a countdown, then given up`() {
        val s = session()
        val seen = mutableSetOf<Long>()
        runBlocking {
            s.sendMessage("fail 429 after 1")
            waitFor {
                s.rateLimitRemaining?.let { seen += it }
                s.error != null
            }
            s.awaitGeneration()
        }
        // While polling, the countdown shows only the value 1. After giving up, the error starts
        // with "API-Limit", the countdown goes back to null and the attempt count to 0.
        assertEquals(setOf(1L), seen)
        assertTrue(s.error!!.startsWith("API-Limit"))
        assertNull(s.rateLimitRemaining)
        assertEquals(0, s.rateLimitAttempt)
    }
}
