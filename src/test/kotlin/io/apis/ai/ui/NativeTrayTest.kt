/*
 * Tests the StatusNotifierItem tray against a private dbus-daemon and a real
 * status-notifier-watcher. The daemon and the watcher start in the test's temp directory through
 * start, which records each process so stop can end them. waitFor polls until the bus socket
 * exists, then until the watcher owns its name, then until the tray is registered. The test then
 * calls the tray over D-Bus: Activate must reach onOpen, and a click on menu item 2 must reach
 * onQuit.
 */
package io.apis.ai.ui

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The SNI tray on a private session bus with the real status-notifier-watcher. */
class NativeTrayTest {
    /**
     * Each test instance gets its own directory; it holds the bus socket and one log file per
     * started command.
     */
    private val dir = Files.createTempDirectory("apis-sni")
    private val address = "unix:path=$dir/bus"
    private val processes = mutableListOf<Process>()

    /**
     * Every child gets the private bus address and writes stdout and stderr together to a log
     * named after its command, such as dbus-daemon.log.
     */
    private fun start(vararg cmd: String): Process = ProcessBuilder(*cmd)
        .also { it.environment()["DBUS_SESSION_BUS_ADDRESS"] = address }
        .redirectErrorStream(true).redirectOutput(dir.resolve("${cmd[0]}.log").toFile())
        .start().also { processes += it }

    @AfterTest
    fun stop() {
        // Processes are ended in the reverse of their start order, so the watcher stops before the
        // bus daemon it runs on; each wait is capped at 5 s.
        processes.reversed().forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        // Removes the property set during the test so it does not outlive the test.
        System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // An exception thrown by check counts as not ready yet and is printed with the label;
        // polling runs every 50 ms for up to 10 s.
        while (!runCatching(check).onFailure { println("WAIT $what: $it") }.getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `tray registers with the watcher and its activate and quit reach the callbacks`() {
        start("dbus-daemon", "--session", "--nofork", "--address=$address")
        waitFor("bus socket") { Files.exists(dir.resolve("bus")) }
        // Set before the connection is built below, so that forSessionBus is meant to reach the
        // private bus.
        System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
        // withShared(false) gives the test a connection of its own, which the finally block
        // disconnects.
        val host = DBusConnectionBuilder.forSessionBus().withShared(false).build()
        val bus = host.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
        start("status-notifier-watcher")
        // The watcher must own its well-known name before the tray is created, or the tray would
        // have nothing to register with.
        waitFor("watcher") { bus.NameHasOwner("org.kde.StatusNotifierWatcher") }

        val tray = assertIs<NativeTray>(createAnyBackgroundTray())
        val opened = CountDownLatch(1)
        val quit = CountDownLatch(1)
        tray.onOpen = { opened.countDown() }
        tray.onQuit = { quit.countDown() }
        try {
            val watcher = host.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", Properties::class.java)
            waitFor("registration") {
                // Registered entries begin with the tray's bus name, so a prefix match is enough
                // here.
                watcher.Get<List<String>>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems")
                    .any { it.startsWith(tray.busNameForTest()) }
            }
            val name = tray.busNameForTest()
            val item = host.getRemoteObject(name, "/StatusNotifierItem", Properties::class.java)
            // The Menu property holds an object path; comparing its string form against "/Menu" is
            // what links the item to the menu object queried below.
            assertEquals("/Menu", item.Get<Any>("org.kde.StatusNotifierItem", "Menu").toString())
            host.getRemoteObject(name, "/StatusNotifierItem", StatusNotifierItem::class.java).Activate(0, 0)
            assertTrue(opened.await(10, TimeUnit.SECONDS), "Activate did not reach onOpen")

            val menu = host.getRemoteObject(name, "/Menu", DbusMenu::class.java)
            // GetLayout with parent 0 and depth -1 asks for the whole tree; the test expects
            // exactly two top-level entries.
            assertEquals(2, menu.GetLayout(0, -1, emptyArray()).root.children.size)
            // A "clicked" event on item id 2 is expected to end in onQuit.
            menu.Event(2, "clicked", Variant(0), UInt32(0))
            assertTrue(quit.await(10, TimeUnit.SECONDS), "menu quit did not reach onQuit")
        } finally {
            // The tray is disposed while the host connection is still open.
            tray.dispose()
            host.disconnect()
        }
    }
}
