/*
 * Holds the reply to GetLayout: the revision, followed by the root item.
 */
package io.apis.ai.ui

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.UInt32

class MenuLayoutReply(
		@Position(0) @JvmField var revision: UInt32,
		@Position(1) @JvmField var root: MenuLayoutItem,
	) : Struct() {
	/**
	 * The no-argument form gives revision 0 and an empty root item.
	 */
	constructor() : this(UInt32(0), MenuLayoutItem())
}
