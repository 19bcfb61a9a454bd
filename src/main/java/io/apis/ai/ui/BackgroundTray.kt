package io.apis.ai.ui

/**
 * Backend-agnostische Tray-Oberfläche für den Hintergrunddienst.
 * [AppTray] ist die Implementierung auf Basis des AWT-`TrayIcon`.
 */
interface BackgroundTray {
    var onOpen: () -> Unit
    var onQuit: () -> Unit
    /**
     * With the default isError false, the notification is informational.
     */
    fun showNotification(title: String, message: String, isError: Boolean = false)
    fun dispose()
}
