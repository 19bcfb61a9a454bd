/*
 * Checks SecureShellTools.call for shell_cmd under the whitelist and blacklist policies: sandboxed
 * runs are validated first, and runs with the sandbox off execute directly. The shell helper
 * builds the tool from functions for the mode, the configured command list and the timeout, with
 * the temporary directory as the only allowed root. The tests cover blocked operators, protected
 * paths written in odd forms, and write flags of otherwise read-only commands. They also cover a
 * baseline that configuration cannot lift, quoted command names, the timeout with partial output,
 * and the steering of shell file edits.
 */
package io.apis.ai.tools

import io.apis.ai.model.ShellPolicyMode
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SecureShellToolsTest {

    /**
     * The real path is used both as the allowed root and inside commands, so both are spelled the
     * same.
     */
    private val dir = Files.createTempDirectory("apis-shell").toRealPath()

    private fun shell(mode: ShellPolicyMode, commands: String = "", timeout: Long = 30) =
        SecureShellTools({ mode }, { commands }, { timeout }, allowedRootPaths = { listOf(dir.toString()) })

    /**
     * The JSON is built with the serializer, so quotes and backslashes in the command are escaped;
     * sandboxed defaults to true.
     */
    private fun SecureShellTools.run(command: String, sandboxed: Boolean = true) = runBlocking {
        call("shell_cmd", kotlinx.serialization.json.buildJsonObject { put("command", kotlinx.serialization.json.JsonPrimitive(command)) }.toString(), sandboxed)
    }

    @Test
    fun `whitelist allows read-only commands and blocks the rest`() {
        Files.writeString(dir.resolve("f.txt"), "eins\nzwei\n")
        val shell = shell(ShellPolicyMode.WHITELIST)
        // A pipe between two allowed read-only commands passes, and only "zwei" comes out.
        assertEquals(SecureShellTools.Result("zwei"), shell.run("grep zwei $dir/f.txt | head -1"))
        assertTrue(shell.run("printf x").content.startsWith("Befehl 'printf' ist nicht erlaubt: nicht in der Whitelist."))
        // The ';' chain is refused by its operator, so the rm part never runs.
        assertTrue(shell.run("ls; rm -rf $dir").content.startsWith("Befehl blockiert: Shell-Operator ';'"))
        // find is readable, but -delete turns the call into an error.
        assertTrue(shell.run("find $dir -delete").isError)
        // A path outside the allowed root is refused, and the message quotes the whole command.
        assertTrue(shell.run("ls /root").content.startsWith("Pfad 'ls /root' ist nicht freigegeben"))
        // A sensitive path stays blocked beside an allowed one and when written with // or a glob.
        assertTrue(shell.run("cat /etc/passwd $dir/f.txt").content.startsWith("Pfad"))
        assertTrue(shell.run("head -1 //etc//passwd").content.startsWith("Pfad"))
        assertTrue(shell.run("head -1 /etc/pass*").content.startsWith("Pfad"))
        // Read-only: sed -i and sed's write command, find -fprint and a wget download to a file are refused.
        val outside = Files.createTempFile("apis-outside", ".txt").also { Files.writeString(it, "eins\n") }
        assertTrue(shell.run("sed -i s/eins/drei/ $outside").content.startsWith("Befehl blockiert: 'sed'"))
        // The unchanged content shows that the refused sed -i never ran.
        assertEquals("eins\n", Files.readString(outside))
        // The w inside the sed script writes a file, so sed is refused even without -i.
        assertTrue(shell.run("sed -n 1wout.txt $dir/f.txt").content.startsWith("Befehl blockiert: 'sed'"))
        assertTrue(shell.run("find $dir -fprint $outside").content.startsWith("Befehl blockiert: 'find'"))
        assertTrue(shell.run("wget -q http://127.0.0.1:9/x").content.startsWith("Befehl blockiert: 'wget'"))
        // A sed that only prints stays allowed.
        assertEquals(SecureShellTools.Result("eins"), shell.run("sed -n 1p $dir/f.txt"))
        // Under Windows the protected paths are compared without letter case.
        val windows = SecureShellTools({ ShellPolicyMode.WHITELIST }, isWindows = true, allowedRootPaths = { listOf("C:\\Work") })
        assertTrue(windows.validateCommand("type c:\\windows\\system32\\CONFIG\\SAM").startsWith("Pfad"))
        // Fixed baseline: "rm" stays forbidden even when configured as allowed.
        assertTrue(shell(ShellPolicyMode.WHITELIST, "ls\nrm").run("rm $dir/f.txt").isError)
        // The file still exists, so the refused rm did not run.
        assertTrue(Files.exists(dir.resolve("f.txt")))
    }

    @Test
    fun `blacklist allows all but the listed and baseline commands`() {
        // The configured list accepts a # comment line and commas between names.
        val shell = shell(ShellPolicyMode.BLACKLIST, "# eigene\nprintf, seq")
        assertEquals(SecureShellTools.Result("3"), shell.run("expr 1 + 2"))
        assertEquals("Befehl 'printf' ist nicht erlaubt: steht auf der Blacklist.", shell.run("printf x").content)
        // bash is not in the configured list, yet its path form is reduced to the name bash and
        // refused with the blacklist message, the same message as for a configured name.
        assertEquals("Befehl 'bash' ist nicht erlaubt: steht auf der Blacklist.", shell.run("/bin/bash -c id").content)
        // A quoted or escaped name is the name the shell runs.
        assertEquals("Befehl 'printf' ist nicht erlaubt: steht auf der Blacklist.", shell.run("'printf' x").content)
        assertEquals("Befehl 'printf' ist nicht erlaubt: steht auf der Blacklist.", shell.run("pr\\intf x").content)
        // A redirection to a file is refused as an operator even though expr itself is allowed.
        assertTrue(shell.run("expr 1 + 2 > $dir/out").content.startsWith("Befehl blockiert: Shell-Operator '>'"))
        // A program given by a relative path is refused.
        assertTrue(shell.run("./local-tool").content.startsWith("Befehl './local-tool' blockiert"))
        // Sending stderr to /dev/null is let through, and true exits 0, so the result is not an
        // error.
        assertEquals(SecureShellTools.Result("", isError = false).isError, shell.run("true 2>/dev/null").isError)
    }

    @Test
    fun `full access runs anything, the timeout kills it, and shell edits are steered to local_edit_file`() {
        // The 2-second timeout applies to the runs below with the sandbox off.
        val shell = shell(ShellPolicyMode.WHITELIST, timeout = 2)
        val out = dir.resolve("new.txt")
        // With the sandbox off, validation is skipped, so > and rm run. Empty output is reported
        // as "(Keine Ausgabe)".
        assertEquals(SecureShellTools.Result("(Keine Ausgabe)"), shell.run("echo hallo > $out && rm -f $dir/none", sandboxed = false))
        assertEquals("hallo\n", Files.readString(out))
        // Appending with >> is steered to local_edit_file even with the sandbox off, while the >
        // to a new file above was run.
        assertTrue(shell.run("echo more >> $out", sandboxed = false).content.startsWith("Datei-Editierung über die Shell bitte nicht"))

        val started = System.nanoTime()
        // The call asks for 60 s, but the configured 2 s applies. The message names both values
        // and keeps the output printed before the kill.
        val timedOut = runBlocking { shell.call("shell_cmd", """{"command":"echo start; sleep 30","timeout_seconds":60}""", sandboxed = false) }
        val seconds = (System.nanoTime() - started) / 1e9
        assertTrue(timedOut.isError && timedOut.content.startsWith("TIMEOUT: Der Befehl wurde nach 2s abgebrochen"), timedOut.content)
        assertTrue("Angefordert waren 60s" in timedOut.content && "\nstart" in timedOut.content, timedOut.content)
        // Under 10 s shows that sleep 30 was killed rather than waited for.
        assertTrue(seconds < 10, "took $seconds s")
        // A nonzero exit gives an error whose content is not empty.
        assertFalse(shell.run("exit 3", sandboxed = false).content.isEmpty())
        assertTrue(shell.run("exit 3", sandboxed = false).isError)
    }
}
