/*
 * Opens a URL in the system browser, first through AWT Desktop and, when that is unsupported or
 * throws, by starting an OS-specific helper process chosen from the os.name property.
 */
package io.apis.ai.util

import java.awt.Desktop
import java.net.URI
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.BrowserUtil")

object BrowserUtil {

    /**
     * Öffnet eine URL im Standard-Browser.
     *
     * Strategie:
     * 1. [Desktop.browse], falls unterstützt.
     * 2. Fallback über einen externen Prozess: `rundll32` (Windows),
     *    `open` (macOS) bzw. `xdg-open` (sonst).
     */
    fun openWebsite(url: String = "https://website.example/"): Boolean {
        log.info("Öffne Website im Browser: {}", url)
        try {
            if (Desktop.isDesktopSupported()) {
                val desktop = Desktop.getDesktop()
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(URI(url))
                    // Returning here skips the process fallback; a missing Desktop or BROWSE
                    // action falls through to it silently.
                    return true
                }
            }
        } catch (e: Throwable) {
            log.warn("Desktop.browse fehlgeschlagen für {}: {}", url, e.message)
        }

        // An empty os.name matches neither branch, so unknown systems get xdg-open.
        val os = System.getProperty("os.name", "").lowercase()
        return try {
            when {
                os.contains("win") -> ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start()
                os.contains("mac") -> ProcessBuilder("open", url).start()
                else               -> ProcessBuilder("xdg-open", url).start()
            }
            // True only means the process started; its exit status is never awaited.
            true
        } catch (e: Throwable) {
            log.error("Konnte Browser für {} nicht öffnen: {}", url, e.message, e)
            false
        }
    }
}
