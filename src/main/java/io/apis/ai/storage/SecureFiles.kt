package io.apis.ai.storage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/**
 * Härtet Verzeichnis-/Dateirechte auf dem Nutzerkonto (Owner-only, POSIX 700/600).
 *
 * Best-Effort: ein Scheitern (z.B. ohne POSIX-Rechte) wird
 * stillschweigend ignoriert.
 */
object SecureFiles {

    /** Erstellt [dir] (inkl. Eltern) und setzt Owner-only-Rechte. Idempotent. */
    fun ensurePrivateDir(dir: Path): Path {
        // Unlike restrict, a failure here propagates to the caller.
        Files.createDirectories(dir)
        restrict(dir, "rwx------")
        return dir
    }

    /** Setzt Owner-only-Rechte auf eine Datei. */
    fun restrict(path: Path, perms: String = "rw-------") {
        try {
            // A malformed perms string also throws here and is swallowed like a missing POSIX
            // view.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(perms))
        } catch (_: Exception) {
            // Kein POSIX (Windows) oder noch nicht vorhanden — Best-Effort.
        }
    }
}
