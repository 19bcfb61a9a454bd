package io.apis.ai

import io.apis.ai.ui.DbusMenu
import io.apis.ai.ui.StatusNotifierItem
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertTrue

/** `main` as users start it, in its own JVM on the test's X display. */
class MainStartTest {
    private fun startMain(configDir: Path, log: Path, vararg args: String, env: Map<String, String> = emptyMap()): Process {
        val java = ProcessHandle.current().info().command().get()
        return ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dapis-ai.config.dir=$configDir", "io.apis.ai.MainKt", *args)
            .also { it.environment().putAll(env) }
            .redirectErrorStream(true).redirectOutput(log.toFile()).start()
    }

    private fun waitFor(what: String, log: Path, seconds: Int = 90, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!runCatching(check).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: " + log.readText() }
            Thread.sleep(200)
        }
    }

    /** Whether the program's window is mapped on the X display. */
    private fun windowShown(): Boolean =
        ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", "^Apis AI$").start()
            .let { it.inputStream.readAllBytes().decodeToString().isNotBlank().also { _ -> it.waitFor() } }

    /** Asks the program's window to close, as a window manager does on its close button (WM_DELETE_WINDOW). */
    private fun closeWindow() {
        val id = ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", "^Apis AI$").start()
            .inputStream.readAllBytes().decodeToString().lines().first().trim()
        val script = """
            import ctypes, sys
            x = ctypes.cdll.LoadLibrary("libX11.so.6"); x.XOpenDisplay.restype = ctypes.c_void_p
            x.XInternAtom.restype = ctypes.c_ulong; x.XInternAtom.argtypes = [ctypes.c_void_p, ctypes.c_char_p, ctypes.c_int]
            x.XSendEvent.argtypes = [ctypes.c_void_p, ctypes.c_ulong, ctypes.c_int, ctypes.c_long, ctypes.c_void_p]
            class Ev(ctypes.Structure):
                _fields_ = [("type", ctypes.c_int), ("serial", ctypes.c_ulong), ("send_event", ctypes.c_int), ("display", ctypes.c_void_p),
                            ("window", ctypes.c_ulong), ("message_type", ctypes.c_ulong), ("format", ctypes.c_int), ("l", ctypes.c_long * 24)]
            d = x.XOpenDisplay(None); w = int(sys.argv[1])
            e = Ev(type=33, send_event=1, display=d, window=w, message_type=x.XInternAtom(d, b"WM_PROTOCOLS", 0), format=32)
            e.l[0] = x.XInternAtom(d, b"WM_DELETE_WINDOW", 0)
            x.XSendEvent(d, w, 0, 0, ctypes.byref(e)); x.XCloseDisplay(ctypes.c_void_p(d))
        """.trimIndent()
        check(ProcessBuilder("python3", "-c", script, id).inheritIO().start().waitFor() == 0)
    }

    @Test
    fun `--minimized with the background service starts in the tray, the tray opens the window, closing hides it, the tray quits`() {
        val dir = Files.createTempDirectory("apis-tray-start")
        val address = "unix:path=$dir/bus"
        val services = mutableListOf<Process>()
        val env = mapOf("DBUS_SESSION_BUS_ADDRESS" to address)
        services += ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=$address").start()
        val log = dir.resolve("out.log")
        var process: Process? = null
        var host: DBusConnection? = null
        try {
            waitFor("bus", log) { Files.exists(dir.resolve("bus")) }
            services += ProcessBuilder("status-notifier-watcher").also { it.environment().putAll(env) }.start()
            Files.writeString(dir.resolve("settings.json"), """{"backgroundServiceEnabled": true, "checkForUpdatesOnStartup": false}""")
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
            host = DBusConnectionBuilder.forSessionBus().withShared(false).build()
            val watcher = host.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", Properties::class.java)
            waitFor("watcher", log) { watcher.Get<List<String>>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems") != null }
            process = startMain(dir, log, "--minimized", env = env)

            var item = ""
            waitFor("tray item", log) {
                item = watcher.Get<List<String>>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems").first()
                true
            }
            val busName = item.substringBefore('/')
            waitFor("start to finish", log) { !Files.exists(dir.resolve("startup-in-progress.json")) }
            // The window goes to the tray once the tray is there.
            waitFor("window hidden", log, 30) { !windowShown() }

            host.getRemoteObject(busName, "/StatusNotifierItem", StatusNotifierItem::class.java).Activate(0, 0)
            waitFor("window after Activate", log, 30) { windowShown() }
            // With the background service and a tray, closing the window only hides it.
            closeWindow()
            waitFor("window hidden on close", log, 30) { !windowShown() }
            assertTrue(process.isAlive && log.readText().contains("Fenster geschlossen: ins Tray"), log.readText())

            host.getRemoteObject(busName, "/Menu", DbusMenu::class.java).Event(2, "clicked", Variant(0), UInt32(0))
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the tray's quit did not end the program: " + log.readText())
            assertTrue(log.readText().contains("Apis AI wird beendet"))
        } finally {
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
            host?.disconnect()
            process?.destroy()
            services.reversed().forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        }
    }

    @Test
    fun `a start after a crashed one runs in safe mode with software rendering, reaches ready, and closing the window ends it`() {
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
            // Without the background service, closing the window ends the program.
            waitFor("window", log) { windowShown() }
            closeWindow()
            assertTrue(process.waitFor(30, TimeUnit.SECONDS) && log.readText().contains("Apis AI wird beendet"), log.readText())
        } finally {
            process.destroy()
            process.waitFor(10, TimeUnit.SECONDS)
        }
    }
}
