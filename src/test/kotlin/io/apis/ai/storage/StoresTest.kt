/*
 * Round-trips settings, conversations and workflows through their stores on disk. The init block
 * points the config directory at a temporary folder via testConfigDir before any store is used,
 * and every test in the JVM shares that folder. The tests also cover repairs made on load:
 * duplicate message ids, unreadable files, and legacy settings keys and model ids.
 */
package io.apis.ai.storage

import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.ThemeId
import io.apis.ai.model.newConversation
import io.apis.ai.model.newWorkflow
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StoresTest {
    /**
     * Runs for every test instance, but testConfigDir creates the folder only once per JVM, so
     * files from other tests may already be there; list checks therefore use any and none.
     */
    init {
        testConfigDir()
    }

    @Test
    fun `settings are saved and read back`() {
        val settings = AppSettings(
            providers = listOf(ProviderConfig("p1", "Local", ProviderKind.OPENAI_COMPATIBLE, "http://localhost:1/v1", model = "m")),
            activeProviderId = "p1",
            themeId = ThemeId.OCEAN,
            language = "fr",
            userSystemPrompt = "Be brief.",
        )
        SettingsStore.save(settings)
        // The whole loaded object must equal the saved one, so every field has to survive the
        // round trip.
        assertEquals(settings, SettingsStore.load())
    }

    @Test
    fun `conversations are saved, listed and read back`() {
        // One message carries a tool call with a result, so nested lists are covered by the
        // equality check too.
        val conv = newConversation("p1", "m").copy(
            messages = listOf(
                StoredMessage("m1", MessageRole.USER, "Hallo"),
                StoredMessage("m2", MessageRole.ASSISTANT, "Hi", toolCalls = listOf(StoredToolCall("c1", "local_read_file", result = "x"))),
            ),
        )
        ConversationStore.save(conv)
        assertEquals(conv, ConversationStore.load(conv.id))
        assertTrue(ConversationStore.list().any { it.id == conv.id })
        ConversationStore.delete(conv.id)
        assertNull(ConversationStore.load(conv.id))
    }

    @Test
    fun `duplicate message ids are repaired on load and written back`() {
        val conv = newConversation("p1", "m").copy(
            messages = listOf(StoredMessage("same", MessageRole.USER, "a"), StoredMessage("same", MessageRole.ASSISTANT, "b")),
        )
        ConversationStore.save(conv)
        // The first message keeps "same" and the second gets another id.
        val ids = ConversationStore.load(conv.id)!!.messages.map { it.id }
        assertEquals("same", ids[0])
        assertNotEquals("same", ids[1])
        // A second load gives the same ids, so the repair is stable across loads.
        assertEquals(ids, ConversationStore.load(conv.id)!!.messages.map { it.id })
    }

    @Test
    fun `a corrupt conversation file is skipped, not fatal`() {
        // The file name without .json is the id that load and list use.
        val file = AppPaths.configDir.resolve("conversations").resolve("broken.json")
        Files.createDirectories(file.parent)
        Files.writeString(file, "{ not json")
        assertNull(ConversationStore.load("broken"))
        // list leaves out the unreadable file instead of throwing.
        assertTrue(ConversationStore.list().none { it.id == "broken" })
    }

    @Test
    fun `legacy prompt and retired model ids are migrated on load`() {
        val file = AppPaths.configDir.resolve("settings.json")
        Files.createDirectories(file.parent)
        // Raw JSON with the legacy "systemPrompt" key, prompt version 3 and an old model id.
        Files.writeString(
            file,
            """{"systemPrompt": "  Answer in rhymes.  ", "internalSystemPromptVersion": 3,
               "providers": [{"id": "deepseek", "name": "DeepSeek", "kind": "OPENAI_COMPATIBLE",
                              "baseUrl": "https://api.deepseek.com/v1", "model": "deepseek-v4-flash"}]}""",
        )
        val loaded = SettingsStore.load()
        // The legacy prompt is trimmed and moved to userSystemPrompt.
        assertEquals("Answer in rhymes.", loaded.userSystemPrompt)
        // Version 3 is expected to become 13 after loading.
        assertEquals(13, loaded.internalSystemPromptVersion)
        // The old model id "deepseek-v4-flash" is expected to be renamed.
        assertEquals("deepseek-flash", loaded.providers.single().model)
    }

    @Test
    fun `workflows are saved, listed and deleted`() {
        // Same save, load, list and delete pattern as for conversations.
        val wf = newWorkflow("Bericht")
        WorkflowStore.save(wf)
        assertEquals(wf, WorkflowStore.load(wf.id))
        assertTrue(WorkflowStore.list().any { it.id == wf.id })
        WorkflowStore.delete(wf.id)
        assertNull(WorkflowStore.load(wf.id))
    }
}
