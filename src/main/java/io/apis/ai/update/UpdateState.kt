package io.apis.ai.update

/**
 * Repräsentiert den Status der Update-Prüfung.
 */
sealed interface UpdateState {
    /** Es wurde noch keine Prüfung durchgeführt (Anfangszustand). */
    data object Idle : UpdateState

    /** Eine Update-Prüfung läuft gerade im Hintergrund. */
    data object Checking : UpdateState

    /** Ein neues Update steht zur Verfügung. */
    data class UpdateAvailable(
        val currentVersion: String,
        val latestVersion: String,
        val websiteUrl: String = AppVersion.WEBSITE_URL,
        val releaseNotes: String? = null
    ) : UpdateState

    /** Die App-Version ist bereits auf dem neuesten Stand. */
    data class UpToDate(
        val currentVersion: String
    ) : UpdateState

    /** Bei der Versionsprüfung ist ein Fehler aufgetreten. */
    data class Error(val message: String) : UpdateState
}
