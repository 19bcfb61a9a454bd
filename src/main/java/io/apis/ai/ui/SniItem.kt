/*
 * Publishes the tray icon as a StatusNotifierItem D-Bus object at /StatusNotifierItem, answering
 * property reads from a fixed map. Left and secondary clicks both call tray.onOpen through
 * tray.runOnUi. The menu is served separately; the Menu property only points hosts at the /Menu
 * path.
 */
package io.apis.ai.ui

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

internal class SniItem(
    private val tray: NativeTray,
    private val iconName: String,       // themed icon name (no path)
    private val iconThemePath: String?, // directory containing the icon
) : StatusNotifierItem, Properties {

    /**
     * Built once at construction, so status, title and icon stay as given; Set below ignores
     * writes.
     */
    private val values: Map<String, Variant<*>> = mapOf(
        "Category"    to Variant("ApplicationStatus"),
        "Id"          to Variant("apis-ai"),
        "Title"       to Variant("Apis AI"),
        "Status"      to Variant("Active"),
        "ItemIsMenu"  to Variant(false),
        "Menu"        to Variant(DBusPath("/Menu")),
        "IconName"    to Variant(iconName),
        // Icon search path; empty when none is given.
        "IconThemePath" to Variant(iconThemePath ?: ""),
    )

    override fun getObjectPath() = "/StatusNotifierItem"
    override fun isRemote() = false

    override fun Activate(x: Int, y: Int) {
        log.debug("SNI: Activate({},{})", x, y)
        tray.runOnUi { tray.onOpen() }
    }
    override fun SecondaryActivate(x: Int, y: Int) {
        log.debug("SNI: SecondaryActivate({},{})", x, y)
        tray.runOnUi { tray.onOpen() }
    }
    /**
     * Only logs the request.
     */
    override fun ContextMenu(x: Int, y: Int) {
        log.debug("SNI: ContextMenu({},{}) aufgerufen (Host fragt Menü an)", x, y)
    }

    /**
     * Looks up by property name alone, ignoring interfaceName; unknown names yield null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A> Get(interfaceName: String, propertyName: String): A =
        values[propertyName]?.value as A

    /**
     * Returns the same map whatever interface name is asked for.
     */
    override fun GetAll(interfaceName: String): Map<String, Variant<*>> {
        log.debug("SNI: GetAll(interface={})", interfaceName)
        return values
    }

    override fun <A> Set(interfaceName: String, propertyName: String, value: A) {}
}
