/*
 * Exercises LocalFolderTools with one allowed folder, supplied by a lambda, and a second temp
 * folder outside it. Every call passes a tool name and a JSON argument string and checks the
 * result's content text and isError flag. The tests cover write, numbered read, edit with diff,
 * and grep inside the folder. They check that absolute and ../ paths leading out are refused, and
 * that the edit rules, delete approval and bad JSON give the expected messages.
 */
package io.apis.ai.tools

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalFolderToolsTest {

    /**
     * Both folders are resolved to real paths, so the paths embedded in the expected messages are
     * in resolved form.
     */
    private val root = Files.createTempDirectory("apis-folder").toRealPath()
    private val outside = Files.createTempDirectory("apis-outside").toRealPath()
    private val tools = LocalFolderTools { listOf(root.toString()) }

    /**
     * Runs the suspending call with the default sandboxing.
     */
    private fun call(name: String, json: String) = runBlocking { tools.call(name, json) }

    @Test
    fun `write, read, edit and grep stay inside the allowed folder`() {
        val file = root.resolve("src/notes.txt")
        // The src folder does not exist yet, so the write must create parent folders;
        // "alpha\nbeta\ngamma\n" is 5+1+4+1+5+1 = 17 characters.
        val written = call("local_write_file", """{"path":"$file","content":"alpha\nbeta\ngamma\n"}""")
        assertEquals("Datei geschrieben: $file (17 Zeichen)", written.content)
        assertEquals("   2 | beta", call("local_read_file", """{"path":"$file","numbered":true,"offset":2,"limit":1}""").content.lines().first())
        val edit = call("local_edit_file", """{"path":"$file","oldText":"beta","newText":"BETA\ndelta"}""")
        assertFalse(edit.isError, edit.content)
        // The edit result ends with a diff: the removed line with "- " and each new line with "+
        // ".
        assertTrue(edit.content.endsWith("- beta\n+ BETA\n+ delta\n"), edit.content)
        assertEquals("alpha\nBETA\ndelta\ngamma\n", Files.readString(file))
        // A relative path is looked up under the allowed folder.
        val grep = call("local_grep", """{"path":"src","pattern":"^[bB]ETA|delta"}""")
        assertEquals("2 Treffer in 1 Datei(en) für Muster '^[bB]ETA|delta' unter ${root.resolve("src")}:\n$file:2: BETA\n$file:3: delta", grep.content)
    }

    @Test
    fun `paths outside the allowed folders are refused`() {
        val secret = outside.resolve("secret.txt").also { Files.writeString(it, "x") }
        // extra adds each tool's other required argument, so only the path decides the refusal.
        for ((tool, extra) in listOf("local_read_file" to "", "local_write_file" to ""","content":"y"""", "local_grep" to ""","pattern":"x"""")) {
            val result = call(tool, """{"path":"$secret"$extra}""")
            assertTrue(result.isError && result.content.startsWith("Zugriff verweigert"), "$tool: ${result.content}")
        }
        // A path that climbs out with ../ is refused whether given absolute or relative.
        assertTrue(call("local_read_file", """{"path":"$root/../${outside.fileName}/secret.txt"}""").isError)
        assertTrue(call("local_read_file", """{"path":"../${outside.fileName}/secret.txt"}""").isError)
        // The refused write left the file unchanged.
        assertEquals("x", Files.readString(secret))
        // Without the sandbox the same path is reachable.
        assertEquals("x", runBlocking { tools.call("local_read_file", """{"path":"$secret"}""", sandboxed = false) }.content)
    }

    @Test
    fun `edit rules - ambiguous text, bad range, delete needs approval`() {
        val file = root.resolve("a.txt").also { Files.writeString(it, "x\nx\n") }
        // oldText that matches twice is refused, since the edit could not tell which match to
        // replace.
        assertTrue(call("local_edit_file", """{"path":"$file","oldText":"x","newText":"y"}""").content.startsWith("'oldText' kommt 2 Mal vor"))
        // endLine 5 lies past the end of the two-line file.
        assertTrue(call("local_edit_file", """{"path":"$file","startLine":2,"endLine":5,"newContent":"z"}""").isError)
        // Through call, delete only returns an approval marker; deleteFile then performs the
        // deletion.
        assertEquals("REQUIRES_APPROVAL:delete_file:$file", call("local_delete_file", """{"path":"$file"}""").content)
        assertEquals("Datei gelöscht: $file", tools.deleteFile(file.toString()).content)
        assertTrue(call("local_read_file", "not json").content.startsWith("Ungültige Argumente"))
    }
}
