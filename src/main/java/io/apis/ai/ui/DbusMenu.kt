/*
 * Declares the D-Bus menu interface that a tray host uses to fetch the context menu tree and
 * report item events.
 */
package io.apis.ai.ui

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** com.canonical.dbusmenu – D-Bus-Schnittstelle für das Kontextmenü des Tray-Eintrags. */
	@DBusInterfaceName("com.canonical.dbusmenu")
	interface DbusMenu : DBusInterface {
		/**
		 * Returns the items below parentId together with a revision number, wrapped in a
		 * MenuLayoutReply.
		 */
		fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: Array<String>): MenuLayoutReply
		fun AboutToShow(id: Int)
		fun Event(id: Int, eventId: String, data: Variant<Any>, timestamp: UInt32)
	}
