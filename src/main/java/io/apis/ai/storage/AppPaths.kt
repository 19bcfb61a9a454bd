/*
 * Computes the data root anew on every access, first from the system property (a blank value
 * counts as unset) and otherwise from the user's home directory.
 */
package io.apis.ai.storage

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Zentrale Pfadverwaltung für persistente Daten.
 *
 * Standard: `~/.config/apis-ai/`.
 *
 * Override per `-Dapis-ai.config.dir=<pfad>`.
 */
object AppPaths {

    const val CONFIG_DIR_PROPERTY = "apis-ai.config.dir"

    val configDir: Path
        get() {
            val override = System.getProperty(CONFIG_DIR_PROPERTY)
            if (!override.isNullOrBlank()) return Paths.get(override)
            val home = System.getProperty("user.home")
            return Paths.get(home, ".config", "apis-ai")
        }
}
