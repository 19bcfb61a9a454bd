/*
 * Starts a private D-Bus session daemon and the trayer XEmbed tray, and sets
 * DBUS_SESSION_BUS_ADDRESS to that bus. Once both are up, createAnyBackgroundTray must return an
 * AppTray that has added exactly one AWT tray icon. The finally block disposes the tray, clears
 * the property and stops both processes, whether or not the checks passed.
 */
package io.apis.ai.ui

import java.awt.SystemTray
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** Without a StatusNotifierItem watcher the tray falls back to AWT on an XEmbed tray (trayer). */
class AppTrayFallbackTest {
    @Test
    fun `without a watcher the AWT tray icon lands in the XEmbed tray`() {
        val dir = Files.createTempDirectory("apis-awt-tray")
        val address = "unix:path=$dir/bus"
        val bus = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=$address").start()
        val trayer = ProcessBuilder("trayer", "--SetDockType", "true").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The address goes into a JVM system property, since the environment of a running JVM
        // cannot be changed.
        System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
        var tray: BackgroundTray? = null
        try {
            val end = System.currentTimeMillis() + 10_000
            // Polls every 100 ms, for up to 10 s, until the bus socket exists and AWT reports a
            // tray.
            while (!(Files.exists(dir.resolve("bus")) && SystemTray.isSupported())) {
                check(System.currentTimeMillis() < end) { "no bus or no XEmbed tray" }
                Thread.sleep(100)
            }
            tray = createAnyBackgroundTray()
            assertIs<AppTray>(tray)
            assertEquals(1, SystemTray.getSystemTray().trayIcons.size)
        } finally {
            tray?.dispose()
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
            // Each process is destroyed and then given up to 5 s to exit.
            listOf(trayer, bus).forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        }
    }
}
