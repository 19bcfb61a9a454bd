/*
 * Declares the D-Bus proxy for the org.kde.StatusNotifierWatcher service, through which a tray
 * item registers itself.
 */
package io.apis.ai.ui

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

// ── SNI Watcher I/F ───────────────────────────────────────────────────────────

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)
}
