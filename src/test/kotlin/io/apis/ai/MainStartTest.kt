package io.apis.ai

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertTrue

/** `main` as users start it, in its own JVM on the test's X display. */
class MainStartTest {
    private fun startMain(configDir: Path, log: Path): Process {
        val java = ProcessHandle.current().info().command().get()
        return ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dapis-ai.config.dir=$configDir", "io.apis.ai.MainKt")
            .redirectErrorStream(true).redirectOutput(log.toFile()).start()
    }

    @Test
    fun `a start after a crashed one runs in safe mode with software rendering and reaches ready`() {
        val dir = Files.createTempDirectory("apis-start")
        val marker = dir.resolve("startup-in-progress.json")
        // The marker of an earlier start that never drew its first frame.
        Files.writeString(marker, """{"version":"0.1.44","startedAt":"2026-01-01T00:00:00Z","gpuRenderingEnabled":true,"renderApi":"GPU"}""")
        val log = dir.resolve("out.log")
        val process = startMain(dir, log)
        try {
            val end = System.currentTimeMillis() + 90_000
            // A new marker is written at the start and removed once the first frame is drawn.
            while (!(Files.isDirectory(dir.resolve("logs")) && dir.resolve("logs").listDirectoryEntries("startup-crash-*.md").isNotEmpty() && !Files.exists(marker))) {
                check(process.isAlive) { "main ended: " + log.readText() }
                check(System.currentTimeMillis() < end) { "no safe-mode start reached ready: " + log.readText() }
                Thread.sleep(200)
            }
            val report = dir.resolve("logs").listDirectoryEntries("startup-crash-*.md").single().readText()
            assertTrue(report.contains("Render-API beim Absturz: GPU"), report)
            assertTrue(log.readText().contains("abgesicherter Modus nach Absturz"), log.readText())
        } finally {
            process.destroy()
            process.waitFor(10, TimeUnit.SECONDS)
        }
    }
}
