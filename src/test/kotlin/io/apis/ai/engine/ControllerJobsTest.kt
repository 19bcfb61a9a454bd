package io.apis.ai.engine

import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.engine.ControllerFixture.eventually
import io.apis.ai.engine.ControllerFixture.useStandIn
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ScriptRunStatus
import io.apis.ai.storage.ConversationStore
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ControllerJobsTest {

    @Test
    fun `conversations are created, renamed, deleted and read back by a new controller`() {
        useStandIn()
        val c = controller()
        // Opens a new conversation, sends one message and waits until generation is over and the
        // stored copy holds an assistant reply.
        fun chat(text: String): String {
            c.newConversation()
            val id = c.currentConversationId!!
            c.sendMessage(text)
            // Empty chats are never saved; the first answer saves it.
            eventually { ConversationStore.load(id)?.takeIf { !c.isGenerating && it.messages.any { m -> m.role == MessageRole.ASSISTANT } } }
            return id
        }
        val kept = chat("Wohin im Sommer?")
        c.renameCurrentConversation("  Reiseplanung  ")
        // The stored title comes back trimmed of the surrounding spaces.
        eventually { ConversationStore.load(kept)?.takeIf { it.title == "Reiseplanung" } }
        val dropped = chat("Nur ein Test")
        c.deleteConversation(dropped)
        // Deleting the current conversation also clears the current id.
        assertNull(c.currentConversationId)
        assertTrue(c.conversations.none { it.id == dropped })
        c.close()

        // The new controller has to read everything back from the stores; nothing is shared in
        // memory with c.
        val d = controller()
        assertEquals("Reiseplanung", d.conversations.first { it.id == kept }.title)
        assertTrue(d.conversations.none { it.id == dropped })
        d.loadConversation(kept)
        assertEquals(kept, d.currentConversation?.id)
        d.close()
    }

    @Test
    fun `settings are updated and kept`() {
        useStandIn()
        val c = controller()
        c.updateSettings(c.settings.copy(temperature = 0.25, favoriteModels = listOf("stand-in")))
        c.toggleFavoriteModel("other-model")
        c.close()
        val d = controller()
        assertEquals(0.25, d.settings.temperature)
        // Toggling a model that is not yet a favourite appends it after the existing ones.
        assertEquals(listOf("stand-in", "other-model"), d.settings.favoriteModels)
        d.close()
    }

    @Test
    fun `a script runs with its arguments and its output arrives line by line`() {
        useStandIn()
        val file = Files.createTempFile("args", ".sh")
        // The script prints one line per argument and pauses 0.4 s after each, leaving time to
        // catch the run part way through.
        Files.writeString(file, "for a in \"\$@\"; do echo \"arg:\$a\"; sleep 0.4; done\n")
        val c = controller()
        c.newScript()
        val id = c.activeScriptId!!
        c.saveScript(c.scriptById(id)!!.copy(name = "Echo", path = file.toString()))
        c.runScript(id, listOf("one", "two words", "it's"))

        val partial = eventually { c.scriptRuns[id]?.takeIf { it.output.contains("arg:one") } }
        assertEquals(ScriptRunStatus.RUNNING, partial.status)
        // The run is still RUNNING after the first line, and the last argument has not been
        // printed yet.
        assertFalse(partial.output.contains("arg:it's"))
        val done = eventually { c.scriptRuns[id]?.takeIf { it.status != ScriptRunStatus.RUNNING } }
        assertEquals(ScriptRunStatus.DONE, done.status)
        assertEquals("arg:one\narg:two words\narg:it's", done.output)
        // The recorded command single-quotes each argument and writes an embedded quote as '\'' so
        // that "it's" still reaches the script as one argument.
        assertEquals("bash $file 'one' 'two words' 'it'\\''s'", done.command)
        c.close()
    }

    @Test
    fun `a failing script ends as error with its output`() {
        useStandIn()
        val file = Files.createTempFile("fail", ".sh")
        // Exit code 3 ends the run as ERROR, and its errorMessage holds the printed line "kaputt".
        Files.writeString(file, "echo kaputt; exit 3\n")
        val c = controller()
        c.newScript()
        val id = c.activeScriptId!!
        c.saveScript(c.scriptById(id)!!.copy(path = file.toString()))
        c.runScript(id, emptyList())
        val done = eventually { c.scriptRuns[id]?.takeIf { it.status != ScriptRunStatus.RUNNING } }
        assertEquals(ScriptRunStatus.ERROR, done.status)
        assertEquals("kaputt", done.errorMessage)
        c.close()
    }
}
