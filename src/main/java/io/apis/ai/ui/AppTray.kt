/*
 * Puts the application into the desktop system tray through AWT's TrayIcon. The tray offers a
 * popup menu with open and quit entries, notification balloons, and a reopen gesture. The
 * companion's create checks tray support and loads and shrinks the icon image. It then builds and
 * registers the icon synchronously on the event dispatch thread, and returns null if any step
 * fails. The menu items, the double-click and the icon's action event all call the onOpen and
 * onQuit callbacks. showNotification and dispose queue their AWT work onto the event dispatch
 * thread and only log failures.
 */
package io.apis.ai.ui

import io.apis.ai.i18n.I18n
import org.slf4j.LoggerFactory
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * System-Tray-Integration für den Hintergrunddienst: Icon mit Menü
 * (Öffnen, Beenden), Benachrichtigungen und Doppelklick zum Wiederöffnen
 * des Fensters.
 */
class AppTray private constructor(
    private val trayIcon: TrayIcon,
) : BackgroundTray {

    /**
     * These default to doing nothing. The listeners read the current value each time an event
     * fires, so a callback assigned after create returns still receives clicks.
     */
    override var onOpen: () -> Unit = {}
    override var onQuit: () -> Unit = {}

    /** Zeigt eine Desktop-Benachrichtigung am Tray-Icon. */
    override fun showNotification(title: String, message: String, isError: Boolean) {
        // displayMessage runs later on the event dispatch thread, so this returns at once and an
        // exception only reaches the debug log, never the caller.
        SwingUtilities.invokeLater {
            try {
                trayIcon.displayMessage(
                    title, message,
                    if (isError) TrayIcon.MessageType.ERROR else TrayIcon.MessageType.INFO,
                )
            } catch (e: Exception) {
                log.debug("Tray-Benachrichtigung fehlgeschlagen: {}", e.message)
            }
        }
    }

    override fun dispose() {
        // Removal is queued, not awaited, so dispose returns before the icon is actually removed.
        SwingUtilities.invokeLater {
            try { SystemTray.getSystemTray().remove(trayIcon) }
            catch (e: Exception) { log.debug("Tray entfernen fehlgeschlagen: {}", e.message) }
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger("Apis.AppTray")

        /**
         * Erzeugt und registriert das Tray-Icon. Gibt null zurück, wenn kein
         * System-Tray verfügbar ist oder das Icon nicht geladen bzw. nicht
         * registriert werden konnte.
         */
        fun create(): AppTray? {
            // Without tray support, create returns null before loading any image or touching the
            // event thread.
            if (!SystemTray.isSupported()) {
                log.warn("System-Tray wird von diesem Desktop nicht unterstützt – Hintergrunddienst deaktiviert")
                return null
            }
            // A null image also makes create return null, whether the resource is missing or
            // loading failed.
            val image = loadTrayIcon() ?: return null

            // The instance is captured out of the invokeAndWait lambda. It stays null if anything
            // inside throws, so create then returns null.
            var tray: AppTray? = null
            // Tray-Icon auf dem Event-Dispatch-Thread anlegen und registrieren.
            SwingUtilities.invokeAndWait {
                try {
                    val icon = TrayIcon(image, I18n.strings.get("tray.tooltip"))
                    icon.isImageAutoSize = true
                    val menu = PopupMenu()
                    val openItem = MenuItem(I18n.strings.get("tray.open"))
                    val quitItem = MenuItem(I18n.strings.get("tray.quit"))
                    menu.add(openItem)
                    menu.addSeparator()
                    menu.add(quitItem)
                    icon.popupMenu = menu

                    // The instance is built before the listeners are attached so that each
                    // listener can close over it.
                    val instance = AppTray(icon)
                    openItem.addActionListener { instance.onOpen() }
                    quitItem.addActionListener { instance.onQuit() }
                    // Doppelklick mit der linken Maustaste öffnet das Fenster wieder.
                    icon.addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            // Only the left button with a click count of two or more opens the
                            // window. A single left click or any right click does nothing here.
                            if (e.clickCount >= 2 && e.button == MouseEvent.BUTTON1) instance.onOpen()
                        }
                    })
                    // The icon's own action event also opens the window, and its trigger depends
                    // on the platform. One gesture can therefore reach onOpen through both this
                    // path and the mouse listener.
                    icon.addActionListener { instance.onOpen() }
                    // add throws AWTException when the tray cannot take the icon. The catch below
                    // handles it and leaves tray null.
                    SystemTray.getSystemTray().add(icon)
                    // tray is assigned only after registration has succeeded.
                    tray = instance
                    log.info("System-Tray-Icon aktiv")
                } catch (e: Exception) {
                    log.error("Tray-Icon konnte nicht registriert werden", e)
                }
            }
            return tray
        }

        /** Lädt das App-Icon und verkleinert es bei Bedarf auf 22×22 Pixel. */
        private fun loadTrayIcon(): BufferedImage? = try {
            // A missing resource gives a null stream. ImageIO.read gives null when no reader fits.
            // In either case the function returns null without logging.
            val stream = AppTray::class.java.getResourceAsStream("/logo-app-icon.png")
            val original = stream?.use { ImageIO.read(it) }
            original?.let {
                // An image that already fits is returned unchanged, so a 16×16 image stays 16×16.
                // A 64×32 image is stretched to 22×22, and its aspect ratio is not kept.
                val target = 22
                if (it.width <= target && it.height <= target) {
                    it
                } else {
                    // TYPE_INT_ARGB keeps the transparency of the source image.
                    val scaled = BufferedImage(target, target, BufferedImage.TYPE_INT_ARGB)
                    val g = scaled.createGraphics()
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g.drawImage(it, 0, 0, target, target, null)
                    g.dispose()
                    scaled
                }
            }
        } catch (e: Exception) {
            // Any exception, for example from decoding a corrupt file, is logged and turns into
            // null.
            log.error("Tray-Icon konnte nicht geladen werden", e)
            null
        }
    }
}
