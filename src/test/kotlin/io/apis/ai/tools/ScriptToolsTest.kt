/*
 * Checks ScriptTools, which offers script_list and script_run over the CustomScript entries its
 * function returns. A temporary bash script echoes its first two arguments and its argument count,
 * and it exits with 4 when the first argument is Fehler. The tests call it with JSON arguments
 * given as a list or by name, and they check the refusals for missing arguments and for unknown or
 * disabled scripts. resolveRunArguments is checked directly for filling in defaults.
 */
package io.apis.ai.tools

import io.apis.ai.model.CustomScript
import io.apis.ai.model.ScriptArgument
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ScriptToolsTest {

    private val path = Files.createTempFile("greet", ".sh").also {
        // Exit status 4 for the first argument Fehler makes the result an error; any other first
        // argument exits 0.
        Files.writeString(it, "echo \"Hallo \$1 aus \$2 (\$#)\"\n[ \"\$1\" = Fehler ] && exit 4\nexit 0\n")
    }
    /**
     * The first argument is required and the second is optional with the default Bonn, so a call
     * with one value still passes two arguments.
     */
    private val greet = CustomScript(
        id = "script-1", name = "Greet", path = path.toString(), description = "Grüßt",
        arguments = listOf(ScriptArgument("who", "name"), ScriptArgument("where", "ort", required = false, defaultValue = "Bonn")),
    )
    private val disabled = CustomScript(id = "script-2", name = "Off", path = "/bin/true", enabled = false)
    /**
     * The disabled script is in the list but must be neither listed as runnable nor run.
     */
    private val tools = ScriptTools({ listOf(greet, disabled) })

    private fun call(name: String, json: String) = runBlocking { tools.call(name, json) }

    @Test
    fun `script_run passes the arguments positionally and reports the output`() {
        // "greet" in another letter case finds the script. Each argument is single-quoted in the
        // reported command, and the quote inside it's becomes '\''.
        val result = call("script_run", """{"script":"greet","arguments":["Ada","it's"]}""")
        assertEquals(
            ScriptTools.Result("Skript: Greet\nBefehl: bash $path 'Ada' 'it'\\''s'\n\nHallo Ada aus it's (2)"),
            result,
        )
        // The script is found by its id, and named arguments are keyed by "name". The left-out
        // "where" takes Bonn, so $# is still 2.
        assertEquals("Hallo Eva aus Bonn (2)", call("script_run", """{"script":"script-1","arguments":{"name":"Eva"}}""").content.substringAfter("\n\n"))
        // Exit status 4 marks the call as an error.
        assertTrue(call("script_run", """{"script":"Greet","arguments":["Fehler"]}""").isError)
        assertEquals(listOf("script_list", "script_run"), tools.definitions().map { it.name })
        assertTrue("• Greet  (ID: script-1)" in call("script_list", "{}").content)
    }

    @Test
    fun `a missing required argument, an unknown or disabled script are not run`() {
        // An empty string counts as missing for the required first slot, even with a value in the
        // second.
        val missing = call("script_run", """{"script":"Greet","arguments":["", "Köln"]}""")
        assertEquals(
            ScriptTools.Result(
                "Das Skript 'Greet' benötigt fehlende Pflicht-Argumente: name. " +
                    "Argumente werden positional in der Reihenfolge aus script_list übergeben.",
                isError = true,
            ),
            missing,
        )
        // Named arguments keep their declared slots, so a left-out required one is missing, not filled by the next.
        assertTrue(call("script_run", """{"script":"Greet","arguments":{"ort":"Köln"}}""").isError)
        assertTrue(call("script_run", """{"script":"Off"}""").content.startsWith("Skript 'Off' nicht gefunden oder nicht aktiviert."))
        // A call without "script" is an error.
        assertTrue(call("script_run", """{"arguments":[]}""").isError)
        // Here an empty optional slot takes its default, the extra third value is passed on, and
        // the second list, which holds missing names, is empty.
        assertEquals(ScriptRunResolution(listOf("x", "Bonn", "y"), emptyList()), resolveRunArguments(greet, listOf("x", "", "y")))
    }
}
