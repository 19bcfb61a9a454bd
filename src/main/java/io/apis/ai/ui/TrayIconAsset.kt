package io.apis.ai.ui

import java.io.File

/**
 * Stellt das Tray-Icon als Datei bereit.
 *
 * Strategie:
 *  1) Bereits kopierte Datei vorhanden? → direkt verwenden
 *  2) Resource `/logo-app-icon.png` im Classpath vorhanden? → in eine Temp-Datei kopieren
 *  3) Sonst null (Tray bleibt aus).
 */
object TrayIconAsset {

    /**
     * Held only in memory, so each process extracts its own copy. A failed attempt is not cached,
     * so the next call tries again.
     */
    private var cached: File? = null

    fun file(): File? {
        cached?.let { return it }

        // Resource aus dem Classpath extrahieren
        val stream = AppTray::class.java.getResourceAsStream("/logo-app-icon.png") ?: return null
        return try {
            val tmp = File.createTempFile("apis-ai-tray", ".png")
            // The file is removed when the JVM exits normally.
            tmp.deleteOnExit()
            stream.use { input ->
                tmp.outputStream().use { out -> input.copyTo(out) }
            }
            cached = tmp
            tmp
        } catch (e: Exception) {
            runCatching { stream.close() }
            log.warn("Tray-Icon konnte nicht nach /tmp kopiert werden: {}", e.message)
            null
        }
    }
}
