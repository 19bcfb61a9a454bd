/*
 * Fetches the latest published version over HTTP and turns it into an UpdateState for the caller.
 * checkForUpdates runs on the IO dispatcher and first asks fetchVersionInfo for a JSON document.
 * Only when that yields null does it ask fetchVersionFromHtml to scrape a version tag from the
 * website. Both helpers go through httpGet and turn their own exceptions into null, so the caller
 * sees either a VersionInfo or nothing. The remote version is then compared via
 * AppVersion.isNewer, and any exception that still escapes becomes an Error state instead of
 * propagating.
 */
package io.apis.ai.update

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Prüft online auf verfügbare Updates der Anwendung.
 */
object UpdateChecker {

    private val log = LoggerFactory.getLogger("Apis.UpdateChecker")
    /**
     * ignoreUnknownKeys lets the server add fields that VersionInfo does not declare without
     * decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Prüft online auf verfügbare Updates.
     * Versucht zuerst `version.json` abzurufen, und greift bei einem Fehler auf die HTML-Fallback-Prüfung zurück.
     *
     * @param versionCheckUrl Primäre URL zur JSON-Datei (Standard: [AppVersion.versionCheckUrl]).
     * @param fallbackWebsiteUrl Fallback-URL zur Webseite für die HTML-Parsing-Prüfung und Download (Standard: [AppVersion.websiteUrl]).
     * @param currentVersion Aktuelle App-Version (Standard: [AppVersion.CURRENT]).
     * @return Der aktuelle Update-Status ([UpdateState]).
     */
    suspend fun checkForUpdates(
        versionCheckUrl: String = AppVersion.versionCheckUrl,
        fallbackWebsiteUrl: String = AppVersion.websiteUrl,
        currentVersion: String = AppVersion.CURRENT
    ): UpdateState = withContext(Dispatchers.IO) {
        log.info("Prüfe auf Updates... (Aktuelle Version: {}, Check-URL: {})", currentVersion, versionCheckUrl)
        try {
            var remoteInfo = fetchVersionInfo(versionCheckUrl)

            if (remoteInfo == null) {
                // The HTML fallback runs for every kind of JSON failure: a non-2xx status, a
                // network exception or unparseable JSON all arrive here as null.
                remoteInfo = fetchVersionFromHtml(fallbackWebsiteUrl)
            }

            if (remoteInfo == null) {
                log.warn("Keine Versionsinformationen vom Server empfangen.")
                return@withContext UpdateState.Error("Server nicht erreichbar oder keine Versionsdaten vorhanden")
            }

            // isNewer returns false when either string cannot be parsed, so a malformed server
            // version ends as UpToDate rather than Error.
            val isNew = AppVersion.isNewer(remoteInfo.version, currentVersion)
            log.info(
                "Versionsprüfung abgeschlossen: Server={}, Lokal={}, UpdateVerfügbar={}",
                remoteInfo.version, currentVersion, isNew
            )

            if (isNew) {
                // A blank url from the JSON falls back to the website URL; for example, url = ""
                // yields fallbackWebsiteUrl.
                val targetUrl = remoteInfo.url.takeIf { it.isNotBlank() } ?: fallbackWebsiteUrl
                UpdateState.UpdateAvailable(
                    currentVersion = currentVersion,
                    latestVersion = remoteInfo.version,
                    websiteUrl = targetUrl,
                    releaseNotes = remoteInfo.releaseNotes
                )
            } else {
                UpdateState.UpToDate(currentVersion = currentVersion)
            }
        } catch (e: Throwable) {
            log.error("Fehler beim Prüfen auf Updates: {}", e.message, e)
            // A null exception message is replaced by a generic text, so Error always carries a
            // non-null message.
            UpdateState.Error(e.message ?: "Unbekannter Fehler bei der Update-Prüfung")
        }
    }

    /**
     * Parst JSON-Text in [VersionInfo].
     */
    internal fun parseVersionInfoJson(jsonText: String): VersionInfo? {
        return try {
            // Direkter Versuch mit Standard-Kotlinx-Serialisierung
            json.decodeFromString<VersionInfo>(jsonText)
        } catch (e: Exception) {
            log.debug("Konnte version.json nicht direkt als VersionInfo parsen: {}", e.message)
            null
        }
    }

    /**
     * The group captures exactly three dot-separated numbers following an element with id
     * version-display or class version-tag, skipping an optional v and ignoring case; for example,
     * <span class="version-tag">v1.2.3</span> yields 1.2.3.
     */
    private val versionTagRegex = Regex(
        """(?:id="version-display"[^>]*>v?|class="version-tag"[^>]*>v?)([0-9]+\.[0-9]+\.[0-9]+)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Sucht nach der Versionsnummer in HTML-Inhalt.
     */
    internal fun extractVersionFromHtml(html: String): String? {
        // Only the first match in the page counts, and null means no tag was found.
        return versionTagRegex.find(html)?.groupValues?.get(1)
    }

    /**
     * Versucht, Versionsinformationen von der [urlStr] (version.json) abzurufen.
     */
    private fun fetchVersionInfo(urlStr: String): VersionInfo? {
        return try {
            // A non-2xx status gives null here, while malformed URLs and connection failures throw
            // and are caught below.
            val jsonText = httpGet(urlStr, timeoutMs = 4000) ?: return null
            parseVersionInfoJson(jsonText)
        } catch (e: Exception) {
            log.debug("Abruf von {} fehlgeschlagen: {}", urlStr, e.message)
            null
        }
    }

    /**
     * Versucht, die Versionsnummer von der Webseite [urlStr] zu parsen.
     */
    private fun fetchVersionFromHtml(urlStr: String): VersionInfo? {
        return try {
            val html = httpGet(urlStr, timeoutMs = 4000) ?: return null
            val version = extractVersionFromHtml(html) ?: return null
            VersionInfo(version = version, url = urlStr)
        } catch (e: Exception) {
            log.debug("HTML-Fallback-Abruf von {} fehlgeschlagen: {}", urlStr, e.message)
            null
        }
    }

    private fun httpGet(urlStr: String, timeoutMs: Int): String? {
        val url = URI(urlStr).toURL()
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("User-Agent", "ApisAI-Client/${AppVersion.CURRENT}")
        conn.setRequestProperty("Accept", "application/json, text/html, */*")

        // Reading responseCode sends the request, so connect and read timeouts surface as
        // exceptions at this point.
        val status = conn.responseCode
        if (status !in 200..299) {
            log.debug("HTTP GET {} lieferte Status {}", urlStr, status)
            // Closing the error stream and disconnecting releases the connection before giving up.
            conn.errorStream?.close()
            conn.disconnect()
            return null
        }

        // use closes the reader even if readText throws, and bufferedReader decodes as UTF-8
        // regardless of the response's declared charset.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
