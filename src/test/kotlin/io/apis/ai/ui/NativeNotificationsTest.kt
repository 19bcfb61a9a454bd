/*
 * Checks that a desktop notification sent through NativeNotifications.show reaches a dunst daemon
 * started by the test. sessionBus picks the bus address, and dunst is launched on that address.
 * dunstctl runs its commands on the same address, and shown adds up dunst's displayed and history
 * counts. The test polls until dunst answers, records the count, sends one notification, then
 * waits for the count to rise; dunst is stopped even when a step fails.
 */
package io.apis.ai.ui

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertTrue

/** notify-send reaches dunst on the session bus that the program's own child processes use. */
class NativeNotificationsTest {
    /** The bus notify-send finds: the inherited address, else the one dbus-launch ties to the X display. */
    private fun sessionBus(): String = System.getenv("DBUS_SESSION_BUS_ADDRESS") ?: run {
        // Used only when the variable is unset; the machine id is handed to dbus-launch so it
        // answers with the bus for that id, and the !! fails the test when its output holds no
        // address.
        val machineId = Files.readString(java.nio.file.Path.of("/etc/machine-id")).trim()
        val out = ProcessBuilder("dbus-launch", "--autolaunch=$machineId", "--sh-syntax").start()
            .inputStream.readAllBytes().decodeToString()
        Regex("DBUS_SESSION_BUS_ADDRESS='([^']*)'").find(out)!!.groupValues[1]
    }

    private fun dunstctl(address: String, vararg args: String): String =
        ProcessBuilder("dunstctl", *args).also { it.environment()["DBUS_SESSION_BUS_ADDRESS"] = address }
            .redirectErrorStream(true).start().let { it.inputStream.readAllBytes().decodeToString().also { _ -> it.waitFor() } }

    /**
     * Returns -1 while the first count is not a number, which the test reads as dunst not
     * answering yet; with 0 displayed and 3 in history it returns 3, so a notification that
     * already moved to history still counts.
     */
    private fun shown(address: String): Int =
        dunstctl(address, "count", "displayed").trim().toIntOrNull()?.plus(dunstctl(address, "count", "history").trim().toInt()) ?: -1

    @Test
    fun `a notification is shown by the notification daemon`() {
        val address = sessionBus()
        val dunst = ProcessBuilder("dunst").also { it.environment()["DBUS_SESSION_BUS_ADDRESS"] = address }
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val end = System.currentTimeMillis() + 10_000
            // Polls every 100 ms until dunst answers, and fails with "dunst did not start" once 10
            // s have passed.
            while (shown(address) < 0) { check(System.currentTimeMillis() < end) { "dunst did not start" }; Thread.sleep(100) }
            val before = shown(address)
            NativeNotifications.show("Geplanter Lauf fertig", "Bericht erstellt", isError = false)
            // This second wait can run up to 10 s past the first deadline, about 20 s from the
            // start; it never fails itself, so the assert below reports a timeout.
            while (shown(address) <= before && System.currentTimeMillis() < end + 10_000) Thread.sleep(100)
            assertTrue(shown(address) > before, "notify-send did not reach dunst")
        } finally {
            // The wait is capped at 5 s so a daemon that will not exit cannot hang the test run.
            dunst.destroy()
            dunst.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
