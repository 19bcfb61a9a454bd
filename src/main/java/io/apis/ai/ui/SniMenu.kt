/*
 * Serves the tray's context menu over the D-Bus menu interface at /Menu. The menu is a root item 0
 * with two children, Open (id 1) and Quit (id 2). Labels are fetched from I18n on each GetLayout
 * call, and clicks reach tray.onOpen or tray.onQuit through tray.runOnUi.
 */
package io.apis.ai.ui

import io.apis.ai.i18n.I18n
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

internal class SniMenu(private val tray: NativeTray) : DbusMenu {

    private val menuItemIdOpen = 1
    private val menuItemIdQuit = 2

    override fun getObjectPath() = "/Menu"
    override fun isRemote() = false

    /**
     * Ignores parentId, depth and the requested property names, returning the whole two-item tree
     * each time.
     */
    override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: Array<String>): MenuLayoutReply {
        log.debug("SNI: GetLayout(parentId={}, depth={})", parentId, recursionDepth)
        val layout = MenuLayoutItem(0, emptyMap(), listOf(
            Variant(MenuLayoutItem(
                menuItemIdOpen,
                mapOf(
                    "label"   to Variant(I18n.strings["tray.open"]),
                    "enabled" to Variant(true),
                    "visible" to Variant(true),
                ),
            )),
            Variant(MenuLayoutItem(
                menuItemIdQuit,
                mapOf(
                    "label"   to Variant(I18n.strings["tray.quit"]),
                    "enabled" to Variant(true),
                    "visible" to Variant(true),
                ),
            )),
        ))
        // The leading 0 is the layout revision, which never changes.
        return MenuLayoutReply(UInt32(0), layout)
    }

    override fun AboutToShow(id: Int) {}

    override fun Event(id: Int, eventId: String, data: Variant<Any>, timestamp: UInt32) {
        log.debug("SNI: Event(id={}, event={})", id, eventId)
        // Only clicks act; other events are dropped, and ids other than 1 and 2 do nothing.
        if (eventId != "clicked") return
        tray.runOnUi {
            when (id) {
                menuItemIdOpen -> tray.onOpen()
                menuItemIdQuit -> tray.onQuit()
            }
        }
    }
}
