package io.apis.ai.util

import java.io.File
import java.util.Locale
import org.slf4j.LoggerFactory

/**
 * File-private logger named "Apis.ExecutableResolver".
 */
private val log = LoggerFactory.getLogger("Apis.ExecutableResolver")

/**
 * Finds executables on the search path, adding OS-specific install locations to the
 * inherited PATH.
 *
 * Node-based tools install into different places depending on the installer:
 *  - Windows npm globals live in `%APPDATA%\npm`,
 *  - Windows Node installs in `Program Files\nodejs`,
 *  - version managers like `nvm` or `fnm` keep their own `bin` directories.
 */
object ExecutableResolver {

    private const val PATH_ENV = "PATH"

    /** Whether the JVM is running on a Windows host. */
    val isWindows: Boolean =
        (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).startsWith("windows")

    /** File extensions honoured when resolving an extension-less command on Windows. */
    private val windowsExtensions: List<String> by lazy {
        // ".EXE" and "exe" normalise to the same entry. The built-in four are appended after
        // PATHEXT, and distinct() keeps PATHEXT's order.
        val fromEnv = (System.getenv("PATHEXT") ?: "")
            .split(';')
            .map { it.trim().removePrefix(".").lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        (fromEnv + listOf("exe", "cmd", "bat", "com")).distinct()
    }

    /** Extra PATH entries, OS-specific. */
    fun extraEntries(home: File = defaultHome(), windows: Boolean = isWindows): List<String> {
        return if (windows) windowsExtraEntries(home) else posixExtraEntries(home)
    }

    private fun posixExtraEntries(home: File): List<String> {
        val candidates = listOf(
            File(home, ".local/bin").path,
            File(home, ".local/share/pnpm").path,
            File(home, ".bun/bin").path,
            File(home, ".volta/bin").path,
            File(home, ".asdf/shims").path,
            File(home, ".local/share/fnm/aliases/default/bin").path,
            File(home, ".fnm/aliases/default/bin").path
        ) + nvmBinDirs(home) + listOf(
            "/usr/local/bin",
            "/snap/bin",
            "/var/lib/flatpak/exports/bin"
        )
        // Only directories that exist now are kept; this is re-checked on every call.
        return candidates.filter { File(it).isDirectory }.also {
            log.debug("Zusätzliche Suchpfade: {}", it)
        }
    }

    private fun windowsExtraEntries(home: File): List<String> {
        val appData = System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path
        val localAppData = System.getenv("LOCALAPPDATA") ?: File(home, "AppData/Local").path
        val programFiles = System.getenv("ProgramFiles") ?: "C:\\Program Files"
        val programFilesX86 = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val candidates = mutableListOf<String>()

        // Node / npm globals
        candidates += File(appData, "npm").path            // npm global shims
        candidates += File(programFiles, "nodejs").path    // Node installer location
        candidates += File(programFilesX86, "nodejs").path

        // nvm-windows exposes the active version through a symlink
        System.getenv("NVM_SYMLINK")?.takeIf { it.isNotBlank() }?.let { candidates += it }
        System.getenv("NVM_HOME")?.takeIf { it.isNotBlank() }?.let { candidates += it }

        // Walk installed Node versions for nvm-windows / fnm on Windows
        candidates += versionDirs(File(appData, "nvm")).map { it.path }
        candidates += versionDirs(File(appData, "fnm/node-versions"))
            .map { File(it, "installation").path }

        // Other per-user toolchains and installers
        candidates += File(localAppData, "Volta/bin").path
        candidates += File(localAppData, "pnpm").path
        candidates += File(localAppData, "uv").path
        candidates += File(home, "scoop/shims").path
        candidates += File(System.getenv("ProgramData") ?: "C:\\ProgramData", "chocolatey/bin").path

        // Per-user bin directories shared with the POSIX layout
        candidates += File(home, ".local/bin").path
        candidates += File(home, ".bun/bin").path

        // Core Windows system directories (powershell, cmd-backed tools, etc.)
        candidates += File(systemRoot, "System32").path
        candidates += File(systemRoot, "System32/WindowsPowerShell/v1.0").path
        candidates += File(programFiles, "Git/cmd").path

        return candidates.filter { File(it).isDirectory }.also {
            log.debug("Zusätzliche Windows-Suchpfade: {}", it)
        }
    }

    /** `bin` directories of nvm-installed Node versions (POSIX layout). */
    fun nvmBinDirs(home: File = defaultHome()): List<String> {
        // The linked set drops a duplicate root, for example NVM_DIR pointing at ~/.nvm, while
        // keeping NVM_DIR first.
        val roots = linkedSetOf<File>()
        System.getenv("NVM_DIR")?.takeIf { it.isNotBlank() }?.let { roots.add(File(it)) }
        roots.add(File(home, ".config/nvm"))
        roots.add(File(home, ".nvm"))

        // Within each root, versions come newest first, so the newest bin directory is searched
        // first.
        return roots.map { File(it, "versions/node") }
            .filter { it.isDirectory }
            .flatMap { versionDirs(it) }
            .map { File(it, "bin").path }
            .filter { File(it).isDirectory }
    }

    private fun versionDirs(root: File): List<File> {
        // listFiles() returns null for a missing or unreadable directory, which yields an empty
        // list.
        return root.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedByDescending { versionSortKey(it.name) }
            ?: emptyList()
    }

    /** PATH entries the resolver searches, in priority order. */
    fun searchPath(
        base: String? = System.getenv(PATH_ENV),
        home: File = defaultHome(),
        windows: Boolean = isWindows,
        extra: List<String> = emptyList()
    ): List<String> {
        // Splits on the host JVM's separator whatever the windows flag says; empty segments such
        // as "a::b" are dropped.
        val inherited = (base ?: "").split(File.pathSeparatorChar)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // The inherited PATH keeps priority, then caller extras, then OS locations; distinct()
        // keeps the first occurrence, so a duplicate never moves an entry later.
        val entries = inherited + extra.filter { it.isNotBlank() } + extraEntries(home, windows)
        return entries.distinct()
    }

    /** A ready-to-use child-process `PATH` value. */
    fun augmentedPath(
        base: String? = System.getenv(PATH_ENV),
        home: File = defaultHome(),
        windows: Boolean = isWindows,
        extra: List<String> = emptyList()
    ): String = searchPath(base, home, windows, extra).joinToString(File.pathSeparator)

    /** Expands a leading `~`, `$HOME`, or `${HOME}` in a configured executable path. */
    fun expandHome(
        value: String,
        home: File = defaultHome(),
        windows: Boolean = isWindows
    ): String {
        val homePath = home.path
        val expanded = when {
            // Only a leading home token is expanded; any other value is returned untouched,
            // without separator conversion.
            value == "~" || value == "\$HOME" || value == "\${HOME}" -> homePath
            value.startsWith("~/") -> homePath + value.substring(1)
            // Covers "~\\tool" on Windows; substring(1) keeps the separator after the home path.
            value.startsWith("~" + File.separatorChar) -> homePath + value.substring(1)
            value.startsWith("\$HOME/") -> homePath + value.removePrefix("\$HOME")
            value.startsWith("\${HOME}/") -> homePath + value.removePrefix("\${HOME}")
            else -> return value
        }
        // With home C:\Users\x, "~/bin/tool" becomes "C:\Users\x\bin\tool".
        return if (windows) expanded.replace('/', File.separatorChar) else expanded
    }

    /**
     * Resolves a command name to an absolute executable path, or `null` when it cannot be found
     * anywhere.
     *
     * Commands containing a path separator are checked as given (after `~` expansion).
     */
    fun resolve(
        command: String,
        base: String? = System.getenv(PATH_ENV),
        home: File = defaultHome(),
        windows: Boolean = isWindows
    ): String? {
        val name = expandHome(command.trim(), home)
        if (name.isEmpty()) return null

        // Both slash kinds count on every OS, so such names skip the PATH search.
        if (containsSeparator(name)) {
            val direct = File(name)
            if (isRunnable(direct, windows)) return direct.absolutePath
            if (windows) {
                // Extensions are tried in windowsExtensions order, with PATHEXT entries first.
                return windowsExtensions
                    .asSequence()
                    .map { File(name + ".$it") }
                    .firstOrNull { isRunnable(it, windows) }
                    ?.absolutePath
            }
            return null
        }

        val directories = searchPath(base, home, windows)
        // The directory loop is outer and the extension loop inner, so an earlier directory wins
        // over a better-ranked extension in a later one. A name that already carries its extension
        // (tool.exe) is tried as it is first.
        if (windows) {
            return directories
                .asSequence()
                .flatMap { directory ->
                    sequenceOf(File(directory, name)) + windowsExtensions.asSequence().map { extension ->
                        File(directory, "$name.$extension")
                    }
                }
                .firstOrNull { isRunnable(it, windows) }
                ?.absolutePath
        }

        // On POSIX a match needs a regular file with execute permission.
        return directories
            .asSequence()
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath
    }

    /**
     * Builds the argv for launching [executable] with [args].
     *
     * On Windows, `.cmd` / `.bat` files are routed through `cmd.exe`.
     */
    fun processCommand(
        executable: String,
        args: List<String>,
        windows: Boolean = isWindows
    ): List<String> {
        if (!windows) return listOf(executable) + args
        return if (isBatchFile(executable)) {
            val commandLine = commandLine(executable, args)
            // /d skips cmd AutoRun commands; /s with /c makes cmd strip only the outer quote pair
            // added by quoteForCmd, keeping the inner quoting intact.
            listOf(comSpec(), "/d", "/s", "/c", quoteForCmd(commandLine))
        } else {
            listOf(executable) + args
        }
    }

    /** Argv that runs a whole command line through the platform shell. */
    fun shellCommand(
        command: String,
        windows: Boolean = isWindows,
        comSpec: String = comSpec()
    ): List<String> {
        return if (windows) {
            listOf(comSpec, "/d", "/s", "/c", quoteForCmd(command))
        } else {
            // The whole command goes to sh as one string, so shell syntax in it is interpreted.
            listOf("/bin/sh", "-c", command)
        }
    }

    fun comSpec(): String {
        val fromEnv = System.getenv("COMSPEC")
        // A blank COMSPEC is treated like an unset one.
        if (!fromEnv.isNullOrBlank()) return fromEnv
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        return File(systemRoot, "System32\\cmd.exe").path
    }

    private fun isBatchFile(path: String): Boolean {
        val lower = path.lowercase(Locale.ROOT)
        return lower.endsWith(".cmd") || lower.endsWith(".bat")
    }

    private fun isRunnable(file: File, windows: Boolean): Boolean {
        if (!file.isFile) return false
        if (!windows) return file.canExecute()

        val ext = file.extension.lowercase(Locale.ROOT)
        // PATHEXT alone does not make a file runnable: its extension must also be one of these
        // four, so an entry like ".ps1" is looked up but never accepted.
        return ext.isNotEmpty() && ext in windowsExtensions && ext in setOf("exe", "cmd", "bat", "com")
    }

    private fun containsSeparator(name: String): Boolean {
        return name.contains('/') || name.contains('\\') || name.contains(File.separatorChar)
    }

    private fun quoteArgument(arg: String): String {
        if (arg.isEmpty()) return "\"\""
        // Arguments without space, tab, quote or cmd metacharacter (& | < > ^) pass as they are.
        // "say hi" becomes "\"say hi\"", a&b becomes "\"a&b\"" and a"b becomes "a""b".
        if (arg.none { it == ' ' || it == '\t' || it == '"' || it in "&|<>^" }) return arg
        return "\"" + arg.replace("\"", "\"\"") + "\""
    }

    private fun commandLine(executable: String, args: List<String>): String {
        val parts = buildList {
            // The executable is always quoted so paths under "Program Files" survive; embedded
            // quotes are doubled.
            add("\"${executable.replace("\"", "\"\"")}\"")
            args.forEach { add(quoteArgument(it)) }
        }
        return parts.joinToString(" ")
    }

    private fun quoteForCmd(command: String): String = "\"$command\""

    /** Sort key that compares dotted versions numerically (so `v22` beats `v9`). */
    internal fun versionSortKey(version: String): String {
        // Parts are zero-padded to four digits so a plain string comparison orders versions
        // numerically. "v22.1.0" becomes "0022.0001.0000", which sorts above "v9.11.2" as
        // "0009.0011.0002". A part with no leading digits, such as "rc1", becomes "0000".
        return version.removePrefix("v")
            .split('.', '-', '_', '+')
            .joinToString(".") { part ->
                part.takeWhile(Char::isDigit).padStart(4, '0')
            }
    }

    /**
     * Used only if the user.home property is absent.
     */
    private fun defaultHome(): File = File(System.getProperty("user.home") ?: "/root")
}
