/*
 * Sets up a tray icon over the D-Bus session bus. create opens a private session connection,
 * claims a bus name for this process, exports an item object and a menu object under fixed paths,
 * and registers the name with the StatusNotifierWatcher. If any setup step fails, the name is
 * released, the connection is closed and the error is turned into null, so callers can use another
 * tray. The icon comes from a temporary hicolor theme of PNGs scaled from one bundled resource.
 * The tray instance holds the connection and the name until dispose releases both.
 */
package io.apis.ai.ui

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * Hintergrund-Tray über **StatusNotifierItem** (SNI) per D-Bus.
 *
 * Exportiert ein StatusNotifierItem plus ein Menü und meldet das Item beim
 * StatusNotifierWatcher an.
 *
 * Erzeugung über [create].
 */
class NativeTray private constructor(
    private val connection: DBusConnection,
    private val busName: String,
) : BackgroundTray {

    /**
     * Both callbacks default to no-ops, so a call made before a caller assigns a handler does
     * nothing.
     */
    override var onOpen: () -> Unit = {}
    override var onQuit: () -> Unit = {}

    /** Zeigt eine Desktop-Benachrichtigung über [NativeNotifications]. */
    override fun showNotification(title: String, message: String, isError: Boolean) {
        NativeNotifications.show(title, message, isError)
    }

    /**
     * The name is released before the connection is closed. If releaseBusName throws, disconnect
     * is skipped. Exceptions are only logged at debug level and never reach the caller.
     */
    override fun dispose() {
        try {
            connection.releaseBusName(busName)
            connection.disconnect()
            log.info("Native System-Tray entfernt")
        } catch (e: Exception) {
            log.debug("Tray entfernen fehlgeschlagen: {}", e.message)
        }
    }

    /** Führt Menü-Aktionen auf dem Swing-EDT aus. */
    fun runOnUi(action: () -> Unit) {
        // Returns at once, and the action runs later on the Swing event thread in the order it was
        // queued.
        javax.swing.SwingUtilities.invokeLater { action() }
    }

    /**
     * create uses this accessor in its success log message.
     */
    internal fun busNameForTest(): String = busName
    internal fun connectionForTest(): DBusConnection = connection

    companion object {
        private const val ITEM_PATH = "/StatusNotifierItem"
        private const val MENU_PATH = "/Menu"
        private const val ICON_NAME = "apis-ai"

        /**
         * Erzeugt ein SNI-Tray. Liefert `null`, wenn die Einrichtung fehlschlägt
         * (z. B. kein StatusNotifierWatcher erreichbar).
         */
        fun create(): NativeTray? = runCatching { createOnBus() }
            .onFailure { log.warn("SNI-Tray nicht verfügbar: {}", it.message) }
            .onSuccess { log.info("SNI-Tray registriert unter '{}'", it.busNameForTest()) }
            .getOrNull()

        private fun createOnBus(): NativeTray {
            // Eigene, nicht geteilte Session-Bus-Verbindung.
            val connection = DBusConnectionBuilder.forSessionBus().withShared(false).build()
            // For example, pid 4711 gives "org.kde.StatusNotifierItem-4711", so separate processes
            // on the same session bus ask for distinct names.
            val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}"
            // Every later step may throw, and the catch below undoes the name request and the
            // connection for all of them.
            try {
                connection.requestBusName(busName)

                // The tray must exist before the item and the menu, because both take it as a
                // constructor argument.
                val tray = NativeTray(connection, busName)

                // Icon-Theme mit PNG-Größen aus den mitgelieferten Ressourcen.
                val iconThemePath = prepareIconTheme()

                // iconThemePath is null when prepareIconTheme failed, and it is passed on
                // unchanged.
                val item = SniItem(tray, ICON_NAME, iconThemePath)
                val menu = SniMenu(tray)
                connection.exportObject(ITEM_PATH, item as DBusInterface)
                connection.exportObject(MENU_PATH, menu as DBusInterface)

                // Beim StatusNotifierWatcher registrieren.
                val watcher = connection.getRemoteObject(
                    "org.kde.StatusNotifierWatcher",
                    "/StatusNotifierWatcher",
                    StatusNotifierWatcher::class.java,
                )
                // The watcher is given the bus name, not the object path.
                watcher.RegisterStatusNotifierItem(busName)

                return tray
            } catch (e: Throwable) {
                runCatching { connection.releaseBusName(busName) }
                runCatching { connection.disconnect() }
                throw e
            }
        }

        /**
         * Legt ein temporäres hicolor-Icon-Theme mit PNG-Dateien in mehreren
         * Größen an und gibt sein Verzeichnis zurück, bei Fehlern `null`.
         */
        private fun prepareIconTheme(): String? {
            return try {
                // createTempFile reserves a unique path, and deleting the file frees that path so
                // mkdirs below can create it as a directory.
                val base = java.io.File.createTempFile("apis-ai-theme", "").apply { delete() }
                base.deleteOnExit()
                val sizes = intArrayOf(22, 32, 64)
                // For sizes 22, 32 and 64 this gives "22x22/apps,32x32/apps,64x64/apps", the
                // Directories entry of index.theme, which is relative to the hicolor folder.
                val directories = sizes.joinToString(",") { "${it}x${it}/apps" }
                for (size in sizes) {
                    val dir = java.io.File(base, "hicolor/${size}x$size/apps")
                    dir.mkdirs()
                    writeScaledIcon(java.io.File(dir, "$ICON_NAME.png"), size)
                }
                val index = java.io.File(base, "hicolor")
                index.resolve("index.theme").writeText(
                    "[Icon Theme]\nName=ApisAI\nDirectories=$directories\n",
                )
                // Returns the parent of hicolor, which is the theme search root, not the hicolor
                // folder itself.
                base.absolutePath
            } catch (e: Exception) {
                log.warn("Icon-Theme konnte nicht erstellt werden: {}", e.message)
                null
            }
        }

        /**
         * If the resource is missing or cannot be decoded, this returns without writing, so that
         * size directory stays empty. The image is drawn into a size by size square with bicubic
         * interpolation, whatever its aspect ratio.
         */
        private fun writeScaledIcon(target: java.io.File, size: Int) {
            val stream = NativeTray::class.java.getResourceAsStream("/logo-app-icon.png")
                ?: return
            val image = stream.use { javax.imageio.ImageIO.read(it) } ?: return
            val scaled = java.awt.image.BufferedImage(
                size,
                size,
                java.awt.image.BufferedImage.TYPE_INT_ARGB,
            )
            val g = scaled.createGraphics()
            g.setRenderingHint(
                java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            g.drawImage(image, 0, 0, size, size, null)
            g.dispose()
            javax.imageio.ImageIO.write(scaled, "png", target)
        }
    }
}
