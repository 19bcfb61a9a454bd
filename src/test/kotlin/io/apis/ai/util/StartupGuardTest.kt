/*
 * Tests the start marker that detects starts which never got ready, with the config folder moved
 * to a test location by testConfigDir in init. recordStart writes the marker, markReady clears it,
 * and detectCrashedStart returns what a leftover marker held. Passing that result to the next
 * recordStart gives a crash report under the logs folder of the config directory. Further cases
 * cover a marker that cannot be parsed and the import of recent hs_err JVM crash logs.
 */
package io.apis.ai.util

import io.apis.ai.storage.AppPaths
import io.apis.ai.storage.testConfigDir
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StartupGuardTest {
    init {
        testConfigDir()
    }

    @Test
    fun `a start that never got ready is detected and reported on the next start`() {
        // Clears any marker left behind in the shared config folder, so the first detection sees
        // no crash.
        StartupGuard.markReady()
        assertNull(StartupGuard.detectCrashedStart())

        // First start: marker written, then the process "dies" before markReady.
        assertNull(StartupGuard.recordStart("0.1.44", gpuRenderingEnabled = true, safeMode = false, renderApi = "OPENGL", crashed = null))

        val crashed = assertNotNull(StartupGuard.detectCrashedStart())
        assertEquals("0.1.44", crashed.marker?.version)
        assertEquals("OPENGL", crashed.marker?.renderApi)

        // Because a detected crash is passed in, a report path is returned this time; the first
        // call returned null since crashed was null.
        val report = assertNotNull(StartupGuard.recordStart("0.1.45", gpuRenderingEnabled = false, safeMode = true, renderApi = "SOFTWARE", crashed = crashed))
        val text = Files.readString(report)
        assertTrue(report.startsWith(AppPaths.configDir.resolve("logs")))
        // The report names both the version in the marker and the current one.
        assertTrue("Version laut Marker: 0.1.44 (aktuell: 0.1.45)" in text, text)
        assertTrue("Render-API beim Absturz: OPENGL" in text, text)

        StartupGuard.markReady()
        assertNull(StartupGuard.detectCrashedStart())
    }

    @Test
    fun `an unreadable marker still counts as a crash, without metadata`() {
        Files.createDirectories(AppPaths.configDir)
        // Writes text that is not JSON into the marker file; it must still count as a crash, with
        // raw keeping the text as it was.
        Files.writeString(AppPaths.configDir.resolve("startup-in-progress.json"), "garbage")
        try {
            val crashed = assertNotNull(StartupGuard.detectCrashedStart())
            assertNull(crashed.marker)
            assertEquals("garbage", crashed.raw)
        } finally {
            // Clears the marker even when an assertion fails, so later tests do not see a crash.
            StartupGuard.markReady()
        }
    }

    @Test
    fun `only fresh hs_err logs are imported`() {
        val dir = Files.createTempDirectory("hs-err")
        val fresh = Files.writeString(dir.resolve("hs_err_pid42.log"), "SIGSEGV")
        val old = Files.writeString(dir.resolve("hs_err_pid7.log"), "old")
        // Two hours old, which is before the ten-minute cutoff passed below, so it is skipped.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofHours(2))))
        // Its name lacks the hs_err prefix, so it is skipped even though it is fresh.
        Files.writeString(dir.resolve("other.log"), "x")

        val imported = StartupGuard.importFatalErrorLogs(Instant.now().minus(Duration.ofMinutes(10)), listOf(dir))
        assertEquals(1, imported.size)
        // The copy's name ends in -hs_err_pid42.log, so a prefix is put in front of the original
        // file name.
        assertTrue(imported.single().fileName.toString().endsWith("-${fresh.fileName}"))
        assertEquals("SIGSEGV", Files.readString(imported.single()))
    }
}
