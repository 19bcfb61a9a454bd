/*
 * Holds one D-Bus menu node with its id, properties and children. The children are wrapped in
 * Variants, so the tree can nest.
 */
package io.apis.ai.ui

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

class MenuLayoutItem(
		@Position(0) @JvmField var id: Int,
		@Position(1) @JvmField var props: Map<String, Variant<*>>,
		@Position(2) @JvmField var children: List<Variant<MenuLayoutItem>> = emptyList(),
	) : Struct() {
	/**
	 * The no-argument form gives id 0, no properties and no children.
	 */
	constructor() : this(0, emptyMap())
}
