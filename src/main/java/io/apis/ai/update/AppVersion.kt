package io.apis.ai.update

/**
 * Zentraler Speicher für Versionsinformationen der Anwendung.
 */
object AppVersion {
    /**
     * Die aktuelle Versionsnummer der Anwendung.
     */
    const val CURRENT = "0.1.45"

    /**
     * Basis-URL für die Webseite mit Versionsinformationen und Download-Link.
     */
    const val WEBSITE_URL = "https://updates.example/"

    /**
     * Primäre Abfrage-URL für die JSON-Versionsinformationen.
     */
    const val VERSION_CHECK_URL = "https://updates.example/version.json"

    /** Override der Abfrage-URL per `-Dapis-ai.update.url=<url>`, Stil wie `apis-ai.config.dir`. */
    const val VERSION_CHECK_URL_PROPERTY = "apis-ai.update.url"

    /** Override der Webseiten-URL per `-Dapis-ai.website.url=<url>`. */
    const val WEBSITE_URL_PROPERTY = "apis-ai.website.url"

    /** Die wirksame Abfrage-URL; ein leerer Override gilt als nicht gesetzt. */
    val versionCheckUrl: String
        get() = System.getProperty(VERSION_CHECK_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: VERSION_CHECK_URL

    /** Die wirksame Webseiten-URL; ein leerer Override gilt als nicht gesetzt. */
    val websiteUrl: String
        get() = System.getProperty(WEBSITE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: WEBSITE_URL

    /**
     * Vergleicht zwei Versionsstrings und gibt `true` zurück, wenn [remoteVersion] neuer ist als [currentVersion].
     * Unterstützt semantische Versionierung wie `MAJOR.MINOR.PATCH`.
     *
     * @param remoteVersion Vom Server bezogene Versionsnummer (z.B. `0.1.38`).
     * @param currentVersion Aktuelle lokale Versionsnummer (Standard: [CURRENT]).
     * @return `true`, wenn ein Update verfügbar ist, sonst `false`.
     */
    fun isNewer(remoteVersion: String, currentVersion: String = CURRENT): Boolean {
        // An unparseable version on either side yields false, so a malformed server value never
        // reports an update.
        val remoteParts = parseVersionParts(remoteVersion) ?: return false
        val currentParts = parseVersionParts(currentVersion) ?: return false

        val maxLen = maxOf(remoteParts.size, currentParts.size)
        for (i in 0 until maxLen) {
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0". For example, "0.1.46"
            // against "0.1.45" first differs at index 2 (46 > 45) and returns true.
            val r = if (i in remoteParts.indices) remoteParts[i] else 0
            val c = if (i in currentParts.indices) currentParts[i] else 0
            if (r > c) return true
            if (r < c) return false
        }
        // All parts equal means no update.
        return false
    }

    /**
     * Hilfsfunktion, um einen Versionsstring in eine Liste von Ganzzahlen zu zerlegen.
     */
    private fun parseVersionParts(versionStr: String): List<Int>? {
        // A single leading "v" or "V" and anything after "-", "+" or ";" is dropped, so
        // "v1.2.3-beta" compares equal to "1.2.3".
        val cleaned = versionStr.trim()
            .removePrefix("v")
            .removePrefix("V")
            .split("-")[0]
            .split("+")[0]
            .split(";")[0]
            .trim()

        if (cleaned.isEmpty()) return null
        val parts = cleaned.split(".")
        return try {
            // A non-numeric, empty or overflowing part (for example "1.x" or "1..2") throws, and
            // the whole version becomes null.
            parts.map { Integer.parseInt(it) }
        } catch (e: NumberFormatException) {
            null
        }
    }
}
