package io.apis.ai.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.Autostart")

private const val DESKTOP_FILE_NAME = "apis-ai.desktop"

/** Flag, mit dem Apis beim Login minimiert startet. */
private const val MINIMIZED_ARG = "--minimized"

/** Marker einer gebündelten Java-Runtime unter einem Launcher-Binary. */
private const val RUNTIME_JAVA_MARKER = "/runtime/bin/java"

/** Mount-Pfad einer AppImage; enthält z.B. /tmp/.mount_Apis-abc12/usr/bin/... */
private const val APPIMAGE_MOUNT_MARKER = "/.mount_"

/**
 * Liegt ein Pfad in einem TEMPORÄREN Mount eines AppImages oder im JVM-Temp-Verzeichnis
 * (beides ist nicht dauerhaft – ein Autostart-Eintrag darauf wäre kaputt).
 */
internal fun isTransientMountPath(path: String): Boolean {
    // A blank path is never treated as transient, so callers must reject blank paths themselves.
    if (path.isBlank()) return false
    if (path.contains(APPIMAGE_MOUNT_MARKER)) return true

    // java.io.tmpdir kann per -Djava.io.tmpdir frei gesetzt werden -> exakter
    // Verzeichnis-Vorfahr bzw. Gleichheit statt nacktem String-startsWith
    // ("/tmp" wäre auch Präfix von "/tmpfiles.d/..." und würde fälschlich greifen).
    val temp = System.getProperty("java.io.tmpdir")?.trimEnd('/').orEmpty()
    // Example: with java.io.tmpdir "/tmp/", temp is "/tmp"; "/tmp/x/app" matches but
    // "/tmpfiles.d/app" does not. If tmpdir is unset, only the mount marker counts.
    return temp.isNotEmpty() && (path == temp || path.startsWith("$temp/"))
}

/**
 * Richtet einen XDG-Autostart-Eintrag für Linux ein.
 *
 * Spec: https://specifications.freedesktop.org/desktop-entry-spec/latest/
 * Location: $XDG_CONFIG_HOME/autostart/<id>.desktop  (default: ~/.config/autostart/)
 *
 * Der `Exec`-Pfad wird zur Laufzeit aus dem aktuellen Prozess ermittelt:
 *  - AppImage:     $APPIMAGE-Umgebungsvariable (zeigt auf die AppImage-Datei)
 *  - sonst:        ProcessHandle.info().command(); bei gebündelter Runtime der Launcher bin/apis-ai
 *  - Dev-Run:      kein installierter Launcher -> kein Eintrag
 */
object Autostart {

    val autostartFile: Path
        get() {
            // Recomputed on every access; falls back to ~/.config only when XDG_CONFIG_HOME is
            // unset.
            val base = System.getenv("XDG_CONFIG_HOME")
                ?: Paths.get(System.getProperty("user.home"), ".config").toString()
            return Paths.get(base, "autostart", DESKTOP_FILE_NAME)
        }

    /**
     * Absoluter Pfad des ausführbaren Start-Kommandos.
     *
     * Reihenfolge:
     *  1. `$APPIMAGE` -> AppImage-Datei selbst
     *  2. gebündelte Runtime -> Launcher `bin/apis-ai`
     *  3. sonst null (z. B. Dev-Run)
     */
    fun currentExecutable(): String? {
        // $APPIMAGE takes precedence because inside an AppImage the process command points into
        // the temporary mount.
        appImageExecutable()?.let { return it }

        val cmd = ProcessHandle.current().info().command().orElse(null) ?: return null
        if (cmd.isBlank()) return null
        // Any command whose file name is not exactly "java" is used as is, for example a native
        // launcher binary.
        if (cmd.substringAfterLast('/') != "java") return cmd

        // Läuft der Prozess als <App>/runtime/bin/java, zeigt der Eintrag
        // stattdessen auf den Launcher <App>/bin/apis-ai.
        val idx = cmd.indexOf(RUNTIME_JAVA_MARKER)
        // idx > 0 requires a directory before the marker, so "/runtime/bin/java" at the filesystem
        // root yields no launcher.
        if (idx > 0) {
            // Example: "/opt/apis/lib/runtime/bin/java" gives root "/opt/apis" and launcher
            // "/opt/apis/bin/apis-ai".
            val root = cmd.substring(0, idx)
                .let { if (it.endsWith("/lib")) it.removeSuffix("/lib") else it }
            // Ein temporärer Mount-Pfad (AppImage ohne Laufzeit-$APPIMAGE) würde
            // den Autostart-Eintrag kaputt machen -> kein Eintrag.
            if (isTransientMountPath(root)) {
                log.warn("Autostart: Laufzeit liegt in einem temporären Mount ({}) – kein Eintrag. Bitte die AppImage als Paket installieren oder aus einem dauerhaften Ordner starten.", root)
                return null
            }
            val launcher = "$root/bin/apis-ai"
            if (Files.isExecutable(Paths.get(launcher))) return launcher
        }

        // Kein installierter Launcher -> kein Autostart.
        log.warn("Autostart: kein installierter Launcher gefunden (Prozess '{}') – Dev-Run vermutlich", cmd)
        return null
    }

    /**
     * Ermittelt den Pfad einer laufenden AppImage über `$APPIMAGE`.
     * Verwirft temporäre Mount-Pfade und Pfade ohne Executable-Bit.
     */
    private fun appImageExecutable(): String? {
        val appImage = System.getenv("APPIMAGE")?.trim().orEmpty()
        if (appImage.isEmpty()) return null
        if (!isTransientMountPath(appImage) && Files.isExecutable(Paths.get(appImage))) {
            log.debug("Autostart: AppImage erkannt: {}", appImage)
            return appImage
        }
        log.warn("Autostart: APPIMAGE-Pfad '{}' ist nicht dauerhaft nutzbar – übersprungen", appImage)
        return null
    }

    /**
     * Returns false when no launcher is found or any file operation throws. Disabling when no
     * entry exists still returns true.
     */
    fun setEnabled(enabled: Boolean): Boolean {
        return try {
            if (enabled) {
                val exec = currentExecutable()
                if (exec == null) {
                    // Kein installierter Launcher -> nicht aktivierbar
                    return false
                }
                // The autostart directory may not exist yet; writeString then replaces any
                // existing entry.
                Files.createDirectories(autostartFile.parent)
                Files.writeString(autostartFile, desktopEntry(exec))
                log.info("Autostart aktiviert: {} -> {}", autostartFile, exec)
            } else {
                Files.deleteIfExists(autostartFile)
                log.info("Autostart deaktiviert: {}", autostartFile)
            }
            true
        } catch (e: Exception) {
            log.error("Autostart konnte nicht {} werden", if (enabled) "aktiviert" else "deaktiviert", e)
            false
        }
    }

    /**
     * Only checks that the file exists, not its contents or its Hidden key.
     */
    fun isEnabled(): Boolean = Files.exists(autostartFile)

    internal fun desktopEntry(executable: String): String {
        val execField = escapeExecValue(executable)
        val lines = buildList {
            add("[Desktop Entry]")
            add("Type=Application")
            add("Version=1.0")
            add("Name=Apis AI")
            add("Comment=Apis AI - GUI für KI-Workflows")
            // The path is quoted and escaped so that spaces and reserved characters survive Exec
            // parsing; the flag makes the login start minimized.
            add("Exec=\"$execField\" $MINIMIZED_ARG")
            // TryExec wird nicht gequotet -> nur für Pfade ohne Leerzeichen
            if (executable.none { it.isWhitespace() }) add("TryExec=$executable")
            add("Terminal=false")
            add("StartupNotify=false")
            add("Hidden=false")
            add("Categories=Utility;Network;")
            add("X-GNOME-Autostart-enabled=true")
            add("X-KDE-autostart-after=panel")
        }
        // Every line, including the last, ends with a newline.
        return lines.joinToString("\n", postfix = "\n")
    }

    /** Backslash zuerst maskieren, sonst würden die später eingefügten Backslashes verdoppelt. */
    internal fun escapeExecValue(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("`", "\\`")
            .replace("\$", "\\\$")
}
