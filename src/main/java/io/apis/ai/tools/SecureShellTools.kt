package io.apis.ai.tools

import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.ShellPolicyMode
import io.apis.ai.util.ExecutableResolver
import io.apis.ai.util.expandLeadingTilde
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(SecureShellTools::class.java)

/**
 * Secure Shell-Tooling for sandboxed shell command execution
 *
 * Provides two tools:
 * - `shell_cmd`      – execute commands (sandboxed whitelist/blacklist or full system access)
 * - `shell_info`     – display security info (allowed/forbidden commands, directories)
 *
 * Sandboxing:
 * - Whitelist of allowed commands (read-only by default)
 * - Forbidden commands list (write operations, privileged commands)
 * - Path validation (sensitive paths only within allowed root directories)
 * - Timeout & output limits
 * - Command chaining detection
 */
class SecureShellTools(
    private val policyMode: () -> ShellPolicyMode = { ShellPolicyMode.WHITELIST },
    private val policyCommands: () -> String = { "" },
    private val commandTimeoutSeconds: () -> Long = { DEFAULT_COMMAND_TIMEOUT_SECONDS },
    private val isWindows: Boolean = ExecutableResolver.isWindows,
    private val allowedRootPaths: () -> List<String> = { emptyList() },
) {
    val toolPrefix = "shell"

    data class Result(val content: String, val isError: Boolean = false)

    companion object {
        /** Fallback timeout when the configured value is missing or invalid. */
        const val DEFAULT_COMMAND_TIMEOUT_SECONDS = 30L

        /** Lower bound for a configured/per-call command timeout. */
        const val MIN_COMMAND_TIMEOUT_SECONDS = 1L

        /** Upper bound for a configured/per-call command timeout (30 min). */
        const val MAX_COMMAND_TIMEOUT_SECONDS = 1800L

        // Default whitelist: ONLY read-only, safe commands (no write operations)
        val DEFAULT_ALLOWED_COMMANDS = listOf(
            // Navigation & info (read-only)
            "pwd", "ls", "find", "grep", "cat", "head", "tail", "wc", "file", "stat",
            "tree", "du", "df", "whoami", "uname", "date", "echo", "which", "type",
            // Filtering & processing (read-only)
            "sort", "uniq", "cut", "awk", "sed", "tr",
            // Network (read-only)
            "curl", "wget",
            // Windows native read-only equivalents
            "dir", "findstr", "where", "more", "hostname", "ver",
        )

        // Fixed security baseline: forbidden in WHITELIST and BLACKLIST mode,
        // not editable in the UI. Categories: write/delete operations, privilege
        // escalation, system administration, networking, service management,
        // kernel modules, remote shells, package managers.
        val CORE_FORBIDDEN_COMMANDS = listOf(
            // Write / delete / copy / permissions
            "rm", "rmdir", "mv", "cp", "dd", "chmod", "chown", "chgrp", "chattr",
            "touch", "mkfile", "tee", "mkdir", "mktemp",
            // Filesystem / mount
            "mkfs", "fdisk", "parted", "lvm", "mount", "umount", "umount.nfs", "sudoedit", 
            // Privilege escalation & user management
            "sudo", "su", "passwd", "useradd", "userdel", "usermod", "groupadd",
            "groupdel", "groupmod", "visudo", "sudoreplay",
            // System administration
            "systemctl", "service", "systemd-run", "init", "halt", "shutdown", 
            "reboot", "poweroff",
            // Networking / firewall
            "iptables", "ufw", "firewall", "kernel", 
            // Kernel modules
            "modprobe", "insmod", "rmmod",
            // Editors (may write files)
            "vi", "vim", "nano", "emacs", "ed",
            // Remote access / transfer
            "ftp", "sftp", "ssh", "scp", "telnet", "rsh",
            // Containers / VCS (write-capable)
            "docker", "podman", "containerd", "git", "svn", "hg",
            // Interpreters / shells / code execution: any of these enables
            // arbitrary execution, while the validator only checks the outer
            // command
            "sh", "bash", "dash", "ksh", "zsh", "ash", "csh", "fish", "busybox", 
            "python", "python3", "pip", "pip3", "perl", "ruby", "php", "node",
            "nodejs", "deno", "bun", "lua", "luajit", "pwsh", "R", "env", "xargs", 
            "nohup", "setsid", "expect",
            // Windows native write/shell/admin commands
            "cmd", "powershell", "powershell_ise", "cscript", "wscript", "mshta",
            "rundll32", "regsvr32", "msiexec", "call", "start", "for", "wmic", 
            "bitsadmin", "certutil", "explorer", "wt",
            "del", "erase", "rd", "copy", "xcopy", "robocopy", "move", "ren",
            "attrib", "icacls", "takeown", "cacls", "mklink", "assoc", "ftype", 
            "format", "diskpart", "diskcomp", "diskcopy", "chkdsk", "fsutil", 
            "subst", "sfc", "bcdedit", "reg", "regedit", "sc", "net", "netsh", 
            "schtasks", "taskkill", "taskmgr",
        ).distinct().sorted()

        /** Default commands text for the editor, per policy mode. */
        fun defaultCommandsText(mode: ShellPolicyMode): String =
            (if (mode == ShellPolicyMode.WHITELIST) DEFAULT_ALLOWED_COMMANDS else CORE_FORBIDDEN_COMMANDS)
                .joinToString("\n")
    }

    // Execution constraints
    private val MAX_OUTPUT_LINES = 1000 // Maximal 1000 Zeilen Output (nur fuer Anzeige gekuerzt; gefiltert wird ueber Pipes im Befehl)
    private val MAX_OUTPUT_BYTES = 1_000_000 // Maximal 1MB Output

    // Allowed system binary directories for absolute path execution
    private val SYSTEM_BIN_PREFIXES = listOf(
        "/bin/", "/usr/bin/", "/usr/local/bin/", "/sbin/", "/usr/sbin/",
    )

    // Shell operators that would enable command chaining or substitution
    private val SHELL_OPERATOR_REGEX =
        if (isWindows) Regex("""[&<>%\r\n]""")
        else Regex("""[;&<>`()$\r\n]""")

    // Explicitly allow harmless file/stdout redirects (for example: 1>NUL, 2>/dev/null)
    private val SAFE_REDIRECT_REGEX =
        if (isWindows) Regex("""(^|\s)[12]?>\s?[nN][uU][lL](?=\s|$)""")
        else Regex("""(^|\s)2?>/dev/(null|stderr)(?=\s|$)""")

    // Commands flagged as "file editing" by the steering detector: a successful
    // hit means the AI wanted to modify a text file via the shell, which we
    // block in favour of `local_edit_file` (so the change shows up in the diff
    // view in the chat).
    private val IN_PLACE_EDITOR_BASES = setOf("sed", "perl", "ed", "ex")

    // sed commands/flags that write files (w, W) or run commands (e), e.g.
    // '1w file', 's/a/b/gw file', '/re/W file', '1e cmd', 's/a/b/e'
    private val SED_WRITE_EXEC_REGEX = Regex("""(.*[0-9/,!{}=])?[gpIiMm0-9]*[wWe]""")

    // sed write command with the file name attached directly (e.g. '1w/tmp/out', '1wout.txt',
    // 's/a/b/wout.txt')
    private val SED_WRITE_ATTACHED_REGEX = Regex("""(^|[0-9,!{}=])[wW]/|^[0-9,]+!?[wW]\S|^s/.*/.*/[gpIiMm0-9]*[wW]\S""")

    // sed in-place editing: -i, -i.bak, -ni, --in-place[=SUFFIX]
    private val SED_IN_PLACE_REGEX = Regex("""^(-[nErsuz]*i|--in-place)""")

    // A command word, with quoted parts (which may hold spaces) and, under POSIX, escaped characters
    private val PATH_TOKEN_REGEX =
        if (isWindows) Regex("""(?:"[^"]*"|[^\s"])+""")
        else Regex("""(?:"[^"]*"|'[^']*'|\\.|[^\s"'])+""")

    // Combined short options ending in an output option (e.g. '-so file', '-sLO')
    private val SHORT_OUTPUT_CLUSTER_REGEX = Regex("""-[A-Za-z0-9]*[oO]""")

    // === Tool Definitions ===

    /**
     * Tool definitions.
     *
     * @param sandboxed true (default): strict whitelist/blacklist sandbox;
     *   false: full system access (the description marks it as disabled sandbox
     *   and grants the AI unrestricted power for this chat/workflow).
     *
     * The tool *names* stay constant, only the description/guidance changes.
     */
    fun definitions(sandboxed: Boolean = true): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "${toolPrefix}_cmd",
            description = if (sandboxed) shellCmdSandboxedDescription() else (
                "Führt einen Shell-Befehl mit vollem Systemzugriff aus (Sandbox deaktiviert). " +
                    "Beliebige Befehle sind erlaubt – auch mit Schreibzugriff, Verkettung, " +
                    "Substitution und Redirects. Befehle sind auf ${effectiveTimeoutSeconds()} Sekunden " +
                    "Timeout begrenzt (einstellbar in den Einstellungen; pro Aufruf über " +
                    "'timeout_seconds' nur verkürzbar) und auf 1MB Output. " +
                    "Sei vorsichtig mit destruktiven Befehlen (rm, Formatieren) und frage bei " +
                    "Unsicherheit nicht nach – der Nutzer hat der KI in diesem Chat/Workflow bewusst " +
                    "vollen Zugriff gegeben."
            ),
            inputSchema = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("command") {
                        put("type", "string")
                        put("description", if (sandboxed) {
                            "Shell-Befehl (z. B. 'ls -la /tmp' oder 'find . -name *.txt'). " +
                                "Es gelten die erlaubten/verbotenen Befehle der Sandbox-Liste."
                        } else {
                            "Shell-Befehl (beliebig, voller Systemzugriff)."
                        })
                    }
                    putJsonObject("timeout_seconds") {
                        put("type", "number")
                        put("description",
                            "Optionales Zeitlimit in Sekunden für diesen Aufruf. Es kann das " +
                                "eingestellte Limit (${effectiveTimeoutSeconds()}s) nur verkürzen, nicht " +
                                "erhöhen – ein höherer Wert wird darauf gekappt. Bei " +
                                "Überschreitung wird der Befehl samt Kindprozessen beendet.")
                    }
                }
                putJsonArray("required") { add("command") }
            },
        ),
        ToolDefinition(
            name = "${toolPrefix}_info",
            description = "Zeigt Sicherheits-Informationen: Welcher Sandbox-Modus (Whitelist/Blacklist) aktiv ist, " +
                "welche Befehle erlaubt/verboten sind, welche Pfade zugänglich sind, aktuelle Limits.",
            inputSchema = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {}
            },
        )
    )

    private fun shellCmdSandboxedDescription(): String {
        val mode = policyMode()
        val sb = StringBuilder()
        when (mode) {
            ShellPolicyMode.WHITELIST -> {
                val allowed = effectiveAllowedCommands()
                sb.append("Führt einen sicheren Shell-Befehl aus. Nur Lesezugriffe sind erlaubt (pwd, ls, find, grep, cat, etc.). ")
                sb.append("Whitelist (erlaubte Befehle): ").append(allowed.sorted().joinToString(", ")).append(". ")
                sb.append("Keine Schreiboperationen, keine Privilegien-Eskalation, keine Fernzugriffe. ")
            }
            ShellPolicyMode.BLACKLIST -> {
                val forbidden = effectiveForbiddenCommands()
                sb.append("Führt einen einzelnen Shell-Befehl in der Sandbox aus. Erlaubt sind alle Befehle außer der Blacklist (verbotene Befehle): ")
                sb.append(forbidden.sorted().joinToString(", ")).append(". ")
                sb.append("Nur einzelne Befehle ohne Verkettung – keine Schreiboperationen auf andere Systeme, keine Privilegien-Eskalation. ")
            }
        }
        // Platform-specific wording: the sandbox only validates the command and
        // then lets the platform shell execute it (see validateCommand), so the
        // documented restrictions must match what that shell can actually do.
        val firstCall = if (isWindows) "shell_cmd cd" else "shell_cmd pwd"
        val operatorHint = if (isWindows) {
            "Keine Befehls-Verkettung (; && || &), keine Variablen-Expansion " +
                "(%VAR%, z. B. %TEMP%), keine Redirects auf Dateien (nur '2>NUL'). "
        } else {
            "Keine Befehls-Verkettung (; && ||), keine Command-Substitution, keine Redirects auf Dateien. "
        }
        sb.append(operatorHint)
        sb.append("Befehle sind auf ${effectiveTimeoutSeconds()} Sekunden Timeout begrenzt (pro Aufruf ")
        sb.append("über 'timeout_seconds' nur verkürzbar) und auf 1MB Output. ")
        sb.append("Rufe zuerst '").append(firstCall).append("' auf, um dein aktuelles Verzeichnis zu sehen.")
        return sb.toString()
    }

    // === Tool Execution ===

    /**
     * @param sandboxed When true (the default), the whitelist/blacklist, the
     *   sensitive-path check against the allowed root paths and the shell
     *   operator guard apply. When false, the command runs with full system
     *   access – only the timeout and the output limit still apply. The
     *   `local_edit_file` steering (blocks shell edits of text files under the
     *   allowed roots) applies in both cases.
     * @param chatFolders Chat/connection root folders that, together with
     *   [allowedRootPaths], define the roots for the `local_edit_file` steering.
     * @return Result with content and error flag
     */
    suspend fun call(
        name: String,
        argumentsJson: String,
        sandboxed: Boolean = true,
        chatFolders: List<String> = emptyList(),
    ): Result {
        val action = name.removePrefix("${toolPrefix}_")
        return when (action) {
            "cmd" -> {
                val args = try {
                    Json.parseToJsonElement(argumentsJson).jsonObject
                } catch (e: Exception) {
                    log.warn("Ungültige Argumente für {}: raw='{}' -> {}", name, argumentsJson, e.message)
                    return Result("Ungültige Argumente: $e", true)
                }
                val command = args["command"]?.jsonPrimitive?.content
                    ?: return Result("Fehlender Parameter: 'command'", true)
                // Optionales Per-Call-Zeitlimit: als Zahl geparst und auf ganze Sekunden gekürzt.
                // Unparsierbare Werte werden mit Warnung ignoriert, dann gilt das eingestellte Limit.
                val rawTimeout = (args["timeout_seconds"] as? JsonPrimitive)?.content
                val timeoutOverride: Long? = rawTimeout?.toDoubleOrNull()?.toLong()
                if (rawTimeout != null && timeoutOverride == null) {
                    log.warn("Ungültiger 'timeout_seconds'-Wert ignoriert: '{}'", rawTimeout)
                }
                executeCommand(command, sandboxed, chatFolders, timeoutOverride)
            }
            "info" -> Result(getSecurityInfo(sandboxed), false)
            else -> Result("Unbekannte Aktion: $action", true)
        }
    }

    /**
     * Effektives Zeitlimit für einen Befehl: das konfigurierte Limit, kein Per-Call-Override höher.
     *
     * Prozesse, die länger laufen, werden samt Kindprozessen beendet.
     */
    private fun effectiveTimeoutSeconds(perCallOverride: Long? = null): Long {
        val configured = commandTimeoutSeconds()
            .coerceIn(MIN_COMMAND_TIMEOUT_SECONDS, MAX_COMMAND_TIMEOUT_SECONDS)
        return perCallOverride
            ?.coerceIn(MIN_COMMAND_TIMEOUT_SECONDS, configured)
            ?: configured
    }

    /**
     * Execute a shell command (sandboxed by default, or everything is allowed).
     */
    private suspend fun executeCommand(
        command: String,
        sandboxed: Boolean,
        chatFolders: List<String> = emptyList(),
        timeoutOverrideSeconds: Long? = null,
    ): Result {
        val startedAt = System.nanoTime()
        // Hartes Zeitlimit für diesen Aufruf: das eingestellte Limit, kein Per-Call-Override höher.
        val timeoutSeconds = effectiveTimeoutSeconds(timeoutOverrideSeconds)
        if (timeoutOverrideSeconds != null && timeoutOverrideSeconds > timeoutSeconds) {
            log.warn("'timeout_seconds={}' auf das eingestellte Limit von {}s gekappt: {}",
                timeoutOverrideSeconds, timeoutSeconds, command.take(100))
        }
        log.info("Shell-Befehl-Anfrage: {} sandboxed={} timeout={}s", command.take(200), sandboxed, timeoutSeconds)
        // `local_edit_file` steering guard: detects when the AI tries to modify
        // a text file under one of the allowed root paths or chat folders via the
        // shell (sed -i, tee, redirection) and refuses it in favour of the
        // git-diff-visible `local_edit_file`. Applies with and without sandbox.
        val steer = detectEditSteering(command, chatFolders)
        if (steer != null) {
            log.warn("Shell-Datei-Edit blockiert -> local_edit_file empfohlen: {}", command.take(200))
            return Result(steer, isError = true)
        }
        if (sandboxed) {
            // Validate command against whitelist/blacklist
            val validation = validateCommand(command)
            if (validation.isNotEmpty()) {
                log.warn("Shell-Befehl blockiert: {} Reason: {}", command.take(100), validation)
                return Result(validation, isError = true)
            }
        } else {
            log.warn("Shell-Befehl mit VOLLEM Systemzugriff ausgeführt (Sandbox deaktiviert): {}", command.take(200))
        }

        return try {
            val shellCommand = ExecutableResolver.shellCommand(command, isWindows)
            log.debug("Shell-Aufruf: {}", shellCommand.joinToString(" "))
            val process = ProcessBuilder(shellCommand)
                .redirectErrorStream(true) // Merge stderr into stdout
                .start()

            // The output is drained DURING the run so a full pipe buffer cannot
            // block the process; at most MAX_OUTPUT_LINES lines /
            // MAX_OUTPUT_BYTES characters are kept.
            var output = ""
            val drainThread = Thread({ output = drainOutput(process) }, "shell-output-drain")
                .apply { isDaemon = true; start() }

            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                killProcessTree(process)
                drainThread.join(2_000)
                log.warn(
                    "Shell-Befehl Timeout nach {}s (override={}): {}",
                    timeoutSeconds,
                    timeoutOverrideSeconds,
                    command.take(100),
                )
                return Result(
                    timeoutMessage(timeoutSeconds, timeoutOverrideSeconds, command, output),
                    isError = true,
                )
            }

            drainThread.join(2_000)
            val exitCode = process.exitValue()

            val durationMs = (System.nanoTime() - startedAt) / 1_000_000
            log.info(
                "Shell-Befehl ausgeführt: {} sandboxed={} exit={} output_lines={} dauer={}ms",
                command.take(100), sandboxed, exitCode, output.lines().size, durationMs
            )
            Result(
                content = output.ifBlank { "(Keine Ausgabe)" },
                isError = exitCode != 0
            )
        } catch (e: Exception) {
            log.error("Shell-Befehl-Fehler: {} -> {}", command.take(100), e.message)
            Result(
                content = "Fehler bei Befehl-Ausführung: ${e.message}",
                isError = true
            )
        }
    }

    /**
     * Terminates the shell process AND every descendant it spawned.
     *
     * The descendants are signalled first, then the shell itself. Whatever has
     * not exited after a grace period of 5 seconds is force-destroyed, so this
     * never blocks the caller beyond a few seconds.
     */
    private fun killProcessTree(process: Process) {
        // Snapshot descendants BEFORE destroying - the shell typically
        // exits (and its children get reparented to init) as soon as the
        // signal lands, after which they are no longer linked to the shell.
        val descendants = runCatching { process.descendants().toList() }
            .getOrDefault(emptyList())
        // Kill the children directly - an orphaned grandchild keeps its
        // pipe end open and would block the drain thread even after its
        // parent dies.
        descendants.forEach { child ->
            log.debug("Beende Kindprozess {} eines Shell-Befehls", child.pid())
            runCatching { child.destroy() }
        }
        process.destroy() // the shell may ignore/trap this signal
        val shellExited = runCatching {
            process.waitFor(/* timeout = */ 5, TimeUnit.SECONDS)
        }.getOrDefault(false)
        if (!shellExited) {
            log.warn("Shell-Prozess {} reagiert nicht, wird hart beendet", process.pid())
            descendants.forEach { runCatching(it::destroyForcibly) }
            process.destroyForcibly()
            runCatching { process.waitFor(/* timeout = */ 5, TimeUnit.SECONDS) }
        }
        descendants.filter { it.isAlive }.forEach { runCatching(it::destroyForcibly) }
    }

    /**
     * Drains the process output (until EOF – on a normal exit or after
     * [killProcessTree]) and returns at most [MAX_OUTPUT_LINES] lines /
     * [MAX_OUTPUT_BYTES] characters. Streaming line by line avoids holding the
     * full output of chatty commands in memory.
     */
    private fun drainOutput(process: Process): String {
        val kept = StringBuilder()
        var lines = 0
        runCatching {
            process.inputStream.bufferedReader().forEachLine {
                lines++
                if (lines <= MAX_OUTPUT_LINES && kept.length < MAX_OUTPUT_BYTES) {
                    if (kept.isNotEmpty()) kept.append('\n')
                    kept.append(it)
                }
            }
        } // stream was destroyed under us – keep the partial output
        return kept.toString().take(MAX_OUTPUT_BYTES)
    }

    /**
     * Aktionsfähige Ersatzmeldung für eine Zeitüberschreitung.
     *
     * Sie nennt direkt die nächsten Schritte, statt nur den Fehler zu melden –
     * sonst wiederholt die KI denselben Befehl und läuft erneut in das Limit.
     */
    private fun timeoutMessage(
        timeoutSeconds: Long,
        requestedSeconds: Long?,
        command: String,
        partialOutput: String,
    ): String = buildString {
        appendLine(
            "TIMEOUT: Der Befehl wurde nach ${timeoutSeconds}s abgebrochen " +
                "(Zeitlimit überschritten) und samt Kindprozessen beendet.",
        )
        if (requestedSeconds != null && requestedSeconds > timeoutSeconds) {
            appendLine(
                "Angefordert waren ${requestedSeconds}s; es gilt das eingestellte Limit von " +
                    "${timeoutSeconds}s (Deckel aus den Einstellungen).",
            )
        }
        appendLine(
            "Mögliche Ursachen: Der Befehl wartet auf eine Eingabe, dauert länger als erwartet " +
                "oder hängt.",
        )
        appendLine("Nächste Schritte:")
        appendLine("• Befehl eingrenzen (z. B. 'find' auf Pfad/Typ beschränken, Ausgabe mit 'head' begrenzen).")
        appendLine("• Timeout in den Einstellungen erhöhen (bis ${MAX_COMMAND_TIMEOUT_SECONDS}s) oder für lange Läufe 'script_run' nutzen.")
        appendLine("• 'timeout_seconds' kann das Limit beim erneuten Aufruf nur verkürzen, nicht erhöhen.")
        append("• Denselben Aufruf nicht unverändert wiederholen. Befehl: ${command.take(200)}")
        if (partialOutput.isNotBlank()) {
            appendLine().append("Ausgabe bis zum Abbruch (gekürzt auf 4000 Zeichen):")
                .appendLine()
                .append(partialOutput.take(4000))
        }
    }

    /**
     * Parst die Befehlsliste (Zeilen/Kommata, # = Kommentar) in ein Set.
     */
    private fun parseCommandList(text: String): Set<String> =
        text.lineSequence()
            .flatMap { it.split(",").asSequence() }
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toSet()

    /**
     * Effektive Whitelist: konfigurierte Liste (oder Standardliste) ∖ fester Sicherheitsblock.
     *
     * Befehle aus dem festen Sicherheitsblock bleiben auch dann verboten,
     * wenn sie in der konfigurierten Liste stehen.
     */
    private fun effectiveAllowedCommands(): Set<String> {
        val configured = parseCommandList(policyCommands())
        val base = configured.ifEmpty { DEFAULT_ALLOWED_COMMANDS.toSet() }
        return base - CORE_FORBIDDEN_COMMANDS.toSet()
    }

    /**
     * Effektive Blacklist: konfigurierte Liste ∪ fester Sicherheitsblock.
     */
    private fun effectiveForbiddenCommands(): Set<String> =
        parseCommandList(policyCommands()) + CORE_FORBIDDEN_COMMANDS.toSet()

    /**
     * Prüft, ob ein Basisbefehlsname in einer Liste enthalten ist.
     * Matcht sowohl den exakten Namen als auch die Variante ohne Dateiendung
     * (z. B. "find" matcht auch "find.exe"/"find.bat").
     */
    private fun matches(baseName: String, list: Set<String>): Boolean {
        val name = if (isWindows) baseName.lowercase() else baseName
        val plain = name.substringBefore(".")
        return list.any { entry ->
            val e = if (isWindows) entry.lowercase() else entry
            e == name || e == plain
        }
    }

    /**
     * Dateiname ohne Verzeichnispfad, für Unix- UND Windows-Pfadtrenner.
     */
    private fun fileBaseName(path: String): String =
        path.substringAfterLast('/').substringAfterLast('\\')

    /**
     * Basisbefehlsname in kanonischer Form für Whitelist/Blacklist-Vergleiche:
     * ohne Pfad und ohne Endung. Unter Windows zusätzlich case-insensitiv –
     * cmd.exe und NTFS sind case-insensitiv, `CMD /C ...` oder `Rm.exe` sind
     * bekannte Umgehungsversuche.
     */
    private fun canonicalBaseName(path: String): String {
        val base = fileBaseName(path).substringBefore('.')
        return if (isWindows) base.lowercase() else base
    }

    /** Enthält der Befehlsname einen Pfadtrenner (/ oder \)? */
    private fun containsSeparator(name: String): Boolean =
        '/' in name || '\\' in name

    /**
     * Absoluter Programmpfad? Unix: beginnt mit '/'. Windows: Laufwerkspfad
     * (C:\…) oder UNC-Pfad (\\server\…).
     */
    private fun isAbsoluteExecutablePath(path: String): Boolean {
        if (!isWindows) return path.startsWith("/")
        val normalized = path.replace('/', '\\')
        val driveQualified = normalized.length >= 3 && normalized[0].isLetter() &&
            normalized[1] == ':' && normalized[2] == '\\'
        return driveQualified || normalized.startsWith("\\\\")
    }

    /**
     * Liegt der absolute Programmpfad in (dem Unterbaum von) [prefix]?
     * Windows case-insensitiv und mit vereinheitlichten Trennern.
     */
    private fun inSystemBin(path: String, prefix: String): Boolean =
        if (isWindows) {
            path.replace('/', '\\').lowercase()
                .startsWith(prefix.replace('/', '\\').lowercase())
        } else {
            path.startsWith(prefix)
        }

    /**
     * Erlaubte Systemverzeichnisse für absolute Befehlspfade
     * (auf Windows mit Backslash-Trennern, z. B. %SystemRoot%\System32\).
     */
    private fun systemBinPrefixes(): List<String> {
        if (!isWindows) return SYSTEM_BIN_PREFIXES
        val systemRoot = System.getenv("SystemRoot")?.takeIf { it.isNotBlank() } ?: "C:\\Windows"
        return listOf(
            "$systemRoot\\System32\\",
            "$systemRoot\\SysWOW64\\",
            "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\",
        )
    }

    /**
     * Sensible Pfade, die nur innerhalb der freigegebenen Root-Verzeichnisse
     * erlaubt sind. Auf Windows werden Home (.ssh, .aws, …),
     * Credential-Locations und der Registry-Konfigurationspfad geschützt.
     */
    private fun sensitivePathPatterns(): List<String> {
        if (!isWindows) return listOf("/root", "/etc/passwd", "/home")
        val home = System.getenv("USERPROFILE") ?: System.getProperty("user.home").orEmpty()
        val appData = System.getenv("APPDATA").orEmpty()
        val localAppData = System.getenv("LOCALAPPDATA").orEmpty()
        val systemRoot = System.getenv("SystemRoot")?.takeIf { it.isNotBlank() } ?: "C:\\Windows"
        val patterns = mutableListOf<String>()
        if (home.isNotBlank()) {
            patterns += "$home\\.ssh"
            patterns += "$home\\.aws"
            patterns += "$home\\.gnupg"
            patterns += "$home\\.kube"
            patterns += "$home\\.docker"
        }
        if (appData.isNotBlank()) patterns += "$appData\\Microsoft\\Credentials"
        if (localAppData.isNotBlank()) patterns += "$localAppData\\Microsoft\\Credentials"
        patterns += "$systemRoot\\System32\\config" // Registry-Hives (SAM/SECURITY …)
        return patterns.distinct()
    }

    /**
     * Expands `~/` and a standalone `~` to the user home directory, so the
     * sensitive-path check also sees paths written with a tilde.
     */
    private fun expandTilde(text: String): String {
        val home = System.getProperty("user.home") ?: return text
        var result = text.replace("~/", "$home/")
        // Standalone "~" token, delimited by whitespace or the string boundaries.
        result = result.replace(Regex("""(^|\s)~(?=\s|$)"""), "$1$home")
        return result
    }

    /** Token as the shell passes it on: quotes and escapes (POSIX `\\`, Windows `^`) removed. */
    private fun shellWord(token: String): String =
        if (isWindows) token.replace("\"", "").replace("^", "")
        else token.replace("\\", "").replace("'", "").replace("\"", "")

    /**
     * Path in a form for comparing: `/`-separated, without empty or `.` segments, `..` resolved;
     * under Windows with both separators and in lower case.
     */
    private fun comparablePath(path: String): String {
        val segments = ArrayDeque<String>()
        for (segment in path.split(if (isWindows) Regex("""[/\\]""") else Regex("/"))) {
            when (segment) {
                "", "." -> {}
                ".." -> segments.removeLastOrNull()
                else -> segments.addLast(if (isWindows) segment.lowercase() else segment)
            }
        }
        return "/" + segments.joinToString("/")
    }

    /** Matches the leading glob segments of [path] (`*`, `?`, `[...]`) the sensitive [pattern] or a path below it? */
    private fun globReaches(path: String, pattern: String): Boolean {
        val globs = path.split('/').drop(1)
        val wanted = pattern.split('/').drop(1)
        return globs.size >= wanted.size && wanted.indices.all { i ->
            val glob = globs[i].replace(Regex("""\[[^\]]*]"""), "?")
            Regex(glob.map { c -> when (c) { '*' -> ".*"; '?' -> "."; else -> Regex.escape(c.toString()) } }.joinToString(""))
                .matches(wanted[i])
        }
    }

    /**
     * Detects shell file edits on text files under the allowed root paths and
     * returns a steering message – or null if the command is unobjectionable.
     * Only targets that resolve to an existing text file under an allowed root
     * match, so harmless commands like `ls`, `grep`, or redirects to `/tmp/...`
     * do not.
     */
    private fun detectEditSteering(command: String, chatFolders: List<String>): String? {
        // Only consider the allowed root paths and the chat folders.
        val allowed = (allowedRootPaths() + chatFolders)
            .mapNotNull { expandPath(it) }
            .toSet()
        if (allowed.isEmpty()) return null
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return null

        val tokens = trimmed.split(Regex("""\s+"""))
        val editTargets = mutableListOf<String>()
        var editingBaseSeen = false
        var inPlaceFlagSeen = false

        fun stripQuotes(t: String): String = t.trim().trim('\'', '"')

        for (i in tokens.indices) {
            val t = tokens[i]
            val base = t.substringAfterLast("/").substringAfterLast("\\")
            if (base in IN_PLACE_EDITOR_BASES) {
                editingBaseSeen = true
                continue
            }
            // sed -i … / perl -pi … / perl --in-place …
            if (editingBaseSeen && (t == "-i" || t.startsWith("-i") || t.startsWith("-pi") || t.startsWith("--in-place"))) {
                inPlaceFlagSeen = true
                continue
            }
            // After an editor with an in-place flag, every positional argument
            // (not a flag) is a potential in-place-editing target.
            if (editingBaseSeen && inPlaceFlagSeen && !t.startsWith("-")) { editTargets += stripQuotes(t); continue }

            // `tee FILE` writes to the file (only the first positional after `tee`).
            if (base == "tee") {
                val next = tokens.getOrNull(i + 1)?.takeIf { it != ">" && it != ">>" }
                if (next != null && !next.startsWith("-")) editTargets += stripQuotes(next)
                continue
            }
            // Shell redirections:
            when {
                t == ">" || t == ">>" -> tokens.getOrNull(i + 1)?.let { editTargets += stripQuotes(it) }
                t.startsWith(">") || t.startsWith(">>") -> {
                    val after = tokens.getOrNull(i + 1)
                    when {
                        after != null -> editTargets += stripQuotes(after)
                        else -> {
                            // Inline-Form `…>FILE` ohne Leerzeichen
                            if (t.length > (if (t.startsWith(">>")) 2 else 1)) {
                                val remainder = t.dropWhile { it == '>' }
                                editTargets += stripQuotes(remainder)
                            }
                        }
                    }
                }
            }
        }

        val realTarget = editTargets.firstOrNull { candidate ->
            val path = expandPath(candidate) ?: return@firstOrNull false
            // Only steer edits if the target lies under one of the allowed folders
            // AND is actually a text file (new files, binaries, … are not
            // steered to local_edit_file).
            allowed.any { path.startsWith(it) } && path.toFile().isFile && isTextFile(path)
        } ?: return null

        return "Datei-Editierung über die Shell bitte nicht: Die Änderung an '$realTarget' wird nicht " +
            "angezeigt. Nutze stattdessen das Tool 'local_edit_file' (path + startLine/endLine + " +
            "neuer Text), damit die Änderung als Git-Diff im Chat sichtbar wird. Der Shell-Befehl " +
            "wurde blockiert."
    }

    private fun expandPath(raw: String): Path? {
        val home = System.getProperty("user.home")
        val expanded = expandLeadingTilde(raw, home ?: "")
        return runCatching { Paths.get(expanded).toAbsolutePath().normalize() }.getOrNull()
    }

    /**
     * Examines the first 4 KB for NUL bytes as a sign of binary content. Paths
     * that are not an existing regular file are not judged a "text file".
     */
    private fun isTextFile(path: Path): Boolean {
        if (!path.toFile().isFile) return false
        return try {
            Files.newInputStream(path).use { input ->
                val buf = ByteArray(4096)
                val n = input.read(buf)
                for (j in 0 until n.coerceAtLeast(0)) if (buf[j] == 0.toByte()) return false
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Validate command against allowed/forbidden lists.
     * Returns an error message when the command is NOT allowed,
     * or "" when it is allowed.
     */
    internal fun validateCommand(command: String): String {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return "Befehl ist leer"

        // Tilde (nur ~ und ~/, nicht ~user) für die Prüfung sensibler Pfade
        // in das Home-Verzeichnis übersetzen.
        val expanded = expandTilde(trimmed)

        // Every pipeline segment is checked on its own
        val commandSegments = trimmed.split("|")
        val mode = policyMode()

        // Pre-compute effective policy lists per mode
        val allowedCommands = if (mode == ShellPolicyMode.WHITELIST) effectiveAllowedCommands() else emptySet()
        val forbiddenCommands = if (mode == ShellPolicyMode.BLACKLIST) effectiveForbiddenCommands() else emptySet()

        for (rawSegment in commandSegments) {
            // Safe redirects are harmless and should not be treated as command chaining.
            val segment = SAFE_REDIRECT_REGEX.replace(rawSegment, " ").trim()
            if (segment.isEmpty()) {
                return "Befehl blockiert: Leeres Pipeline-Segment ist nicht erlaubt."
            }
            // Block other shell operators that enable code execution/substitution or chaining.
            if (SHELL_OPERATOR_REGEX.containsMatchIn(segment)) {
                val op = SHELL_OPERATOR_REGEX.find(segment)!!.value
                return "Befehl blockiert: Shell-Operator '$op' ist nicht erlaubt. Es dürfen nur einzelne sichere Kommandos (ggf. mit Pipe '|') ausgeführt werden."
            }
            // Quotes and escapes are removed as the shell removes them, so 'rm' or r\m is checked as rm.
            val tokens = segment.split(Regex("""\s+""")).filter { it.isNotBlank() }.map { shellWord(it) }
            val mainCmd = tokens.firstOrNull() ?: continue

            // Basisbefehlsname ohne Pfad und ohne Endung (canonicalBaseName) für
            // den Listenabgleich; unter Windows case-insensitiv.
            val baseName = canonicalBaseName(mainCmd)

            // Meldungen nutzen den Dateinamen inklusive Endung.
            val displayName = fileBaseName(mainCmd)
            when (mode) {
                ShellPolicyMode.WHITELIST -> {
                    if (!matches(baseName, allowedCommands)) {
                        return "Befehl '$displayName' ist nicht erlaubt: nicht in der Whitelist. " +
                            "Erlaubte Befehle: ${allowedCommands.sorted().joinToString(", ")}"
                    }
                }
                ShellPolicyMode.BLACKLIST -> {
                    if (matches(baseName, forbiddenCommands)) {
                        return "Befehl '$displayName' ist nicht erlaubt: steht auf der Blacklist."
                    }
                }
            }

            // Befehle mit Pfadtrenner sind nur als absoluter Pfad unter einem
            // Systemverzeichnis erlaubt – sonst könnte ein beliebiges Programm
            // mit erlaubtem Namen aus einem anderen Verzeichnis laufen.
            if (containsSeparator(mainCmd)) {
                val prefixes = systemBinPrefixes()
                val allowedPrefix = prefixes.any { inSystemBin(mainCmd, it) }
                if (!isAbsoluteExecutablePath(mainCmd) || !allowedPrefix) {
                    return "Befehl '$mainCmd' blockiert: Nur der reine Befehlsname (PATH) " +
                        "oder ein absoluter Pfad unter ${prefixes.joinToString(" | ")} ist erlaubt."
                }
            }

            // Leichte Plausibilisierung per Befehl (Defense in Depth, keine vollständige Parserverteidigung)
            val args = tokens.drop(1)
            when (baseName.substringBefore(".")) { // strip extension (.exe/.bat) for the arg checks
                "find" -> {
                    // find mit Ausführungs-Optionen blockieren – sonst Code Execution.
                    // find -delete entfernt Dateien/Verzeichnisse, -fprint/-fprint0/-fprintf/-fls
                    // schreiben in eine Datei; beide werden daher ebenfalls blockiert.
                    val dangerous = args.any { it == "-delete" || it == "-ok" || it == "-exec" || it == "-execdir" || it.startsWith("-exec") || it.startsWith("-ok") || it.startsWith("-fprint") || it == "-fls" }
                    if (dangerous) {
                        return "Befehl blockiert: 'find' mit Ausführungs- oder Schreib-Optionen (-exec, -execdir, -ok, -delete, -fprint, -fls) ist nicht erlaubt."
                    }
                }
                "awk" -> {
                    // awk mit system() oder /bin/-Pfaden blockieren
                    if (args.any { it.contains("system(") || it.contains("/bin/") }) {
                        return "Befehl blockiert: 'awk' mit system()-Aufrufen ist nicht erlaubt."
                    }
                }
                "sed" -> {
                    // sed /e (execute) flag blockieren
                    val expr = args.any { Regex("^s/.*/.*e\$").matches(it.trim('\'', '"')) || it.contains("system(") }
                    if (expr) {
                        return "Befehl blockiert: 'sed' mit Ausführungs-Modifikator (/e) ist nicht erlaubt."
                    }
                    // sed-Schreibbefehle (w/W, Flag w) und den e-Befehl blockieren
                    val writesOrExecutes = args.any { arg ->
                        val a = arg.trim('\'', '"')
                        SED_WRITE_EXEC_REGEX.matches(a) || SED_WRITE_ATTACHED_REGEX.containsMatchIn(a)
                    }
                    if (writesOrExecutes) {
                        return "Befehl blockiert: 'sed' mit Schreib- oder Ausführungsbefehl (w, W, e) ist nicht erlaubt."
                    }
                    // sed -i/--in-place (auch in kombinierten Kurzoptionen wie -ni) ändert die Dateien selbst
                    if (args.any { SED_IN_PLACE_REGEX.containsMatchIn(it) }) {
                        return "Befehl blockiert: 'sed' mit In-place-Bearbeitung (-i, --in-place) ist nicht erlaubt."
                    }
                }
                "curl", "wget" -> {
                    // File-Output blockieren, um Schreiboperation zu vermeiden – auch in
                    // angehängter Form (-ofile, --output=file) und in kombinierten
                    // Kurzoptionen (-so file)
                    val outputFlags = setOf("-o", "-O", "--output", "--output-document", "--output-file", "--remote-name")
                    val writesFile = args.any { arg ->
                        val a = arg.trim('\'', '"')
                        a in outputFlags ||
                            a.startsWith("-o") || a.startsWith("-O") ||
                            outputFlags.any { f -> f.startsWith("--") && a.startsWith(f) } ||
                            (!a.startsWith("--") && SHORT_OUTPUT_CLUSTER_REGEX.matches(a))
                    }
                    if (writesFile) {
                        return "Befehl blockiert: '$baseName' mit Datei-Output (-o/-O) ist nicht erlaubt."
                    }
                    // wget speichert ohne Ausgabe nach stdout (-qO-) oder --spider in eine Datei
                    if (baseName == "wget" && args.none { it == "--spider" || it.endsWith("O-") }) {
                        return "Befehl blockiert: 'wget' ohne -qO- (Ausgabe nach stdout) speichert in eine Datei; das ist nicht erlaubt."
                    }
                }
            }
        }

        // Check for system-sensitive paths (the home tilde is already expanded in expanded).
        // Jeder Pfad im Befehl wird einzeln geprüft: ein sensibler Pfad ist nur erlaubt, wenn er
        // selbst unter einem freigegebenen Root liegt. Pfade werden wie von der Shell gelesen
        // (Quotes, doppelte Trenner, . und ..), Glob-Segmente gegen die sensiblen Pfade geprüft,
        // unter Windows mit beiden Trennern und ohne Groß-/Kleinschreibung.
        val forbiddenPaths = sensitivePathPatterns().map { comparablePath(it) }
        val allowed = allowedRootPaths()
        val roots = allowed.map { comparablePath(expandTilde(it)).trimEnd('/') }
        val reachesSensitive = PATH_TOKEN_REGEX.findAll(expanded).any { token ->
            val word = shellWord(token.value)
            var start = word.indexOfFirst { it == '/' || (isWindows && it == '\\') }
            if (isWindows && start >= 2 && word[start - 1] == ':') start -= 2
            val path = if (start < 0) null else comparablePath(word.substring(start))
            path != null && roots.none { path == it || path.startsWith("$it/") } &&
                forbiddenPaths.any { path.contains(it) || globReaches(path, it) }
        }
        if (reachesSensitive) {
            return "Pfad '$trimmed' ist nicht freigegeben. Erlaubte Pfade: $allowed"
        }

        return ""
    }

    // === Security Info ===

    private fun getSecurityInfo(sandboxed: Boolean): String {
        val shellName = if (isWindows) "%COMSPEC% (cmd.exe)" else "/bin/sh"
        val redirectHint = if (isWindows) "NUL only (e.g., '2>NUL')" else "/dev/null and /dev/stderr only"
        val expansionLine = if (isWindows) {
            "• No variable expansion (%VAR%, e.g., %COMSPEC%, %TEMP%) – write out paths fully"
        } else {
            "• No command substitution ($(...) or backticks)"
        }
        val commonExamples = if (isWindows) {
            listOf(
                "• shell_cmd \"dir C:\\Temp\"                     -> List files",
                "• shell_cmd \"dir /b /s C:\\Temp\"                -> List recursively",
                "• shell_cmd \"findstr /s /i ERROR C:\\Temp\\*.log\" -> Search text",
                "• shell_cmd \"where npx\"                         -> Show command path",
                "• shell_cmd \"cd\"                                -> Current directory",
            )
        } else {
            listOf(
                "• shell_cmd \"pwd\"                        -> Current directory",
                "• shell_cmd \"ls -la /tmp\"                -> List files",
                "• shell_cmd \"find . -name '*.txt' -type f\"   -> Search for files",
                "• shell_cmd \"grep -r 'ERROR' /var/log | head\"  -> Search text",
                "• shell_cmd \"df -h\"                      -> Free disk space",
            )
        }
        if (!sandboxed) {
            return buildString {
                appendLine("Shell command: FULL SYSTEM ACCESS (Sandbox disabled)")
                appendLine("Executed via: $shellName")
                appendLine()
                appendLine("Terminal sandbox has been disabled in this chat/workflow – the AI is allowed")
                appendLine("to run arbitrary shell commands (including write access, chaining,")
                appendLine("substitution/variable expansion, redirects, package installations, etc.). Only the following apply:")
                appendLine("• Timeout: ${effectiveTimeoutSeconds()}s per command (configurable; can only be shortened per call via 'timeout_seconds')")
                appendLine("• Max Output: $MAX_OUTPUT_LINES lines / ${MAX_OUTPUT_BYTES / 1000}KB")
                appendLine()
                appendLine("Examples:")
                commonExamples.forEach { appendLine(it) }
            }.trimEnd()
        }
        val mode = policyMode()
        val sb = StringBuilder()
        sb.appendLine("Security features for shell commands")
        sb.appendLine("Executed via: $shellName")
        sb.appendLine()
        sb.appendLine(
            if (mode == ShellPolicyMode.WHITELIST) "Sandbox mode: WHITELIST (only listed commands are allowed)"
            else "Sandbox mode: BLACKLIST (all commands except listed ones are allowed)",
        )
        when (mode) {
            ShellPolicyMode.WHITELIST -> {
                sb.appendLine()
                sb.appendLine("ALLOWED commands (Whitelist, read-only access):")
                effectiveAllowedCommands().sorted().chunked(5).forEach { row ->
                    sb.appendLine(row.joinToString(", "))
                }
                sb.appendLine()
                sb.appendLine("FORBIDDEN commands (Fixed security baseline, always blocked):")
                CORE_FORBIDDEN_COMMANDS.sorted().chunked(5).forEach { row ->
                    sb.appendLine(row.joinToString(", "))
                }
                sb.appendLine()
                sb.appendLine("All unlisted commands are blocked.")
            }
            ShellPolicyMode.BLACKLIST -> {
                sb.appendLine()
                sb.appendLine("FORBIDDEN commands (Blacklist, incl. fixed security baseline):")
                effectiveForbiddenCommands().sorted().chunked(5).forEach { row ->
                    sb.appendLine(row.joinToString(", "))
                }
                sb.appendLine()
                sb.appendLine("ALLOWED commands: all other single commands (no chaining/substitution).")
            }
        }
        sb.appendLine()
        sb.appendLine("Limits & safeguards:")
        sb.appendLine("• Timeout: ${effectiveTimeoutSeconds()}s per command (configurable; can only be shortened per call via 'timeout_seconds')")
        sb.appendLine("• Max Output: $MAX_OUTPUT_LINES lines / ${MAX_OUTPUT_BYTES / 1000}KB")
        sb.appendLine("• Allowed root paths: ${allowedRootPaths().joinToString(", ")}")
        sb.appendLine(if (isWindows) "• No command chaining (&, ||, newlines)" else "• No command chaining (; && ||, newlines)")
        sb.appendLine(expansionLine)
        sb.appendLine("• No file redirects ($redirectHint)")
        sb.appendLine("• No privilege escalation (" + (if (isWindows) "runas, sudo, su" else "sudo, su") + ")")
        sb.appendLine("• No remote access (ssh, ftp, telnet)")
        sb.appendLine("• find without -exec/-delete/-ok, awk without system(), sed without e/w/W")
        sb.appendLine("• Absolute paths only from system directories (${systemBinPrefixes().joinToString(" | ")})")
        sb.appendLine()
        sb.appendLine("Examples:")
        commonExamples.forEach { sb.appendLine(it) }
        return sb.toString().trimEnd()
    }

}
