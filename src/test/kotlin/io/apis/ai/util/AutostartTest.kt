/*
 * Tests Linux autostart entries by running Autostart in a child JVM, whose environment sets
 * XDG_CONFIG_HOME to a temp folder and APPIMAGE to a chosen path. The probe prints the result of
 * setEnabled and the answer of isEnabled on one line, which the parent compares before it inspects
 * the desktop file under the temp config folder. The cases cover writing and removing the entry,
 * refusing an AppImage that runs from a temporary mount, and escaping Exec values.
 */
package io.apis.ai.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Run in a child JVM, because Autostart reads XDG_CONFIG_HOME and APPIMAGE from the environment. */
object AutostartProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        println("result=${Autostart.setEnabled(args[0].toBoolean())} enabled=${Autostart.isEnabled()}")
    }
}

class AutostartTest {
    /**
     * Each test instance gets its own config folder, so an entry left by one test cannot affect
     * another.
     */
    private val xdg = Files.createTempDirectory("xdg-config")
    private val entry = xdg.resolve("autostart/apis-ai.desktop")

    private fun probe(enable: Boolean, appImage: String): String {
        // Uses the running JVM's own java binary and class path, so the child loads the same
        // classes.
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // Its own temp folder, so that a build folder lying under /tmp does not count as temporary.
        val pb = ProcessBuilder(java, "-Djava.io.tmpdir=${xdg.resolve("tmp")}", "-cp", System.getProperty("java.class.path"), AutostartProbe::class.java.name, "$enable")
            .redirectErrorStream(true)
        pb.environment()["XDG_CONFIG_HOME"] = xdg.toString()
        pb.environment()["APPIMAGE"] = appImage
        val p = pb.start()
        // Output is read in full before waitFor, so the child cannot block on a full pipe; on a
        // nonzero exit the output becomes the failure message.
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(0, p.waitFor(), out)
        // Only the last result= line counts, so other output merged in from stderr is skipped.
        return out.lines().last { it.startsWith("result=") }
    }

    /** An executable "AppImage" in the build folder, which is not a temporary location. */
    private fun appImage(): Path {
        // Resolved against the working directory; the folder name Apis AI gives the path a space.
        val dir = Files.createDirectories(Paths.get("target", "autostart-test", "Apis AI").toAbsolutePath())
        val file = dir.resolve("Apis.AppImage")
        Files.writeString(file, "#!/bin/sh\n")
        // Setting POSIX permissions means this test needs a POSIX file system.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"))
        return file
    }

    @Test
    fun `the autostart entry is written under XDG_CONFIG_HOME and removed again`() {
        val app = appImage()
        assertEquals("result=true enabled=true", probe(true, app.toString()))
        val text = Files.readString(entry)
        // The Exec line quotes the path and appends --minimized.
        assertTrue("Exec=\"$app\" --minimized\n" in text, text)
        // A path with a space gets no TryExec line.
        assertFalse("TryExec=" in text, text)

        // Disabling also returns true, and it deletes the file.
        assertEquals("result=true enabled=false", probe(false, app.toString()))
        assertFalse(Files.exists(entry))
    }

    @Test
    fun `no entry for an AppImage that runs from its temporary mount`() {
        // A path under /tmp/.mount_ is refused: setEnabled returns false and no file is written.
        assertEquals("result=false enabled=false", probe(true, "/tmp/.mount_Apis1a2b/AppRun"))
        assertFalse(Files.exists(entry))
    }

    @Test
    fun `exec values are escaped for desktop files`() {
        // Backslash, double quote, backtick and dollar sign each get a backslash in front, so C:\a
        // becomes C:\\a and "b" becomes \"b\".
        assertEquals("C:\\\\a \\\"b\\\" \\`c\\` \\\$d", Autostart.escapeExecValue("C:\\a \"b\" `c` \$d"))
        // Any path under the JVM's temp folder counts as transient; trimEnd avoids a double slash
        // when the property ends in one.
        assertTrue(isTransientMountPath(System.getProperty("java.io.tmpdir").trimEnd('/') + "/x/app"))
        // Sharing the text prefix /tmp is not enough: /tmpfiles.d is not treated as transient.
        assertFalse(isTransientMountPath("/tmpfiles.d/app"))
    }
}
