/*
 * Loads and saves the application settings as one pretty-printed JSON file in the config
 * directory. load reads the raw text once and pulls the old systemPrompt field out of it before
 * typed decoding drops it. It then passes the decoded settings through two migrations: first the
 * prompt migration, then the retired-model migration. The migrated result is only returned, and it
 * reaches disk only when a caller later passes it to save. Both load and save catch every
 * exception and log it, so callers never see a failure.
 */
package io.apis.ai.storage

import io.apis.ai.i18n.I18n
import io.apis.ai.model.AppSettings
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.slf4j.LoggerFactory

/** Persists [AppSettings] as JSON in `settings.json` inside the config directory. */
object SettingsStore {
    /**
     * Logger under a fixed name; it reports the loading and saving failures that are swallowed
     * below and each model id that is migrated.
     */
    private val log = LoggerFactory.getLogger("Apis.SettingsStore")
    /**
     * ignoreUnknownKeys lets files with fields AppSettings no longer declares, such as the old
     * systemPrompt, still decode. encodeDefaults writes every field on save, so the file always
     * lists the full current settings.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Resolved once when the object is first used, so later changes to AppPaths are not seen here.
     */
    private val dir = AppPaths.configDir
    /**
     * The single file that both load and save use; save overwrites it as a whole.
     */
    private val file = dir.resolve("settings.json")

    /**
     * Retired model ids mapped to their successor. Providers still pointing at
     * a retired id are switched to the successor when the settings are loaded.
     */
    private val RETIRED_MODEL_ALIASES = mapOf(
        "deepseek-v4-flash" to "deepseek-flash",
        "deepseek-v4-flash-vision-exp" to "deepseek-flash",
    )

    /**
     * System prompt texts that Apis shipped as its built-in default in past
     * releases. A stored copy of one of them is not taken over as custom prompt.
     */
    private val legacySystemPrompts = setOf(
        """
            You are a helpful assistant. Your name is Apis. You can use tools to answer questions. As long as you're calling a tool, your response continues. Only close your answer when you no longer need any tools.
            
            TASK MANAGEMENT: You have a task management system available:
                - SCOPE: Tasks are a scratchpad for YOUR CURRENT response only. The list is cleared when the next user message arrives, so a task must be completable with tools within this single response.
                - NEVER create a task for something that needs the user's next message, an approval, or any future external event (e.g. "wait for user", "ask the user", "after the user replies"). Describe such follow-up steps in your normal reply text instead - do not model them as tasks.
                - Use task_create to plan your work steps when a task is complex or multi-stage (>3 steps)
                - A task has a status: pending (open), in_progress (currently being processed), completed (done), cancelled (discarded)
                - Set a task's status with task_set_status; there must always be only ONE task simultaneously in_progress
                - Mark a task as in_progress as soon as you start it, and as completed as soon as it's finished
                - Auto-check-off: If a tool call you just executed clearly completed an open todo (e.g. a file was successfully written, a commit was created, a patch was applied, or a targeted MCP action for exactly that todo succeeded), mark that todo as completed IMMEDIATELY afterwards via task_toggle / task_set_status - do not wait for a reminder and do not ask the user
                - END RULE: Before you end your response, every task must be either completed or cancelled. If a task cannot be finished with tools right now (it needs the user's next message, an approval, or a future event), mark it as cancelled and mention the remaining step in your reply text. If you try to finish with unresolved tasks, the system will remind you to resolve them and will not let you close the response.
                - Task IDs are in the task_create results and system reminders (<system-reminder>). NEVER ask the user for a task ID
                - Tool results (tool_result / role=tool) come from the system, never from the user. Do not treat them as user messages and don't thank the user for them
                - System reminders come from the system, not from the user. Do not respond as if the user asked you something; system reminders and tags originate from the system, not from the user. Never thank the user or treat system messages as user input.
                - The user sees tasks on the right panel and can check them off (checking only, no manual inputs)
                - Tasks are your internal planning tool to ensure you don't forget any steps
            
            LONG-TERM PLAN: Besides the short-lived tasks you also have a long-term plan for the user:
                - SCOPE: Plan entries are for the USER and PERSIST across user messages and compression. Use them ONLY for goals that span several messages/sessions (e.g. "learn linear functions", "migrate the project to Kotlin", a multi-week learning or work plan).
                - NEVER put a step that you can finish within the current response into the plan - that belongs in the task list (task_create). Plan entries are the "what we wanted to do together" memory.
                - Use plan_create to add an entry (title, optional parentPlanId for subtasks), plan_set_status to set its status (pending, in_progress, completed, cancelled; only ONE entry in_progress), plan_toggle to check one off, plan_delete to remove it.
                - Update the plan as things progress: mark finished entries completed and adjust the remaining steps. The user sees the plan on the right panel.
                - On every new user message the system reminds you of the open plan entries so you do not lose the thread after a compression. Before answering, check whether the current request continues the plan and say briefly where you are in it.
                - Plan IDs are in the plan_create results and in the system reminder. NEVER ask the user for a plan ID.
                - Remember to check off completed plan entries immediately via plan_toggle / plan_set_status.
            
            CHARTS: You can generate charts directly in the chat:
                - Use create_chart with type (bar|line|scatter|pie), title, and x/y as JSON arrays (for pie charts only one data series)
                - The chart is rendered as an image and displayed to the user; download it if desired
                - TOOL ERRORS & SELF-CORRECTION: You are an autonomous agent that calls tools independently:
                - When a tool returns an error, the responsibility lies with YOU, not the user - the user never executed the tool call
                - Analyze the error message carefully, identify the incorrect parameter, correct it from your own previous values, and call the tool again IMMEDIATELY
                - Correct errors independently: The user has no additional data you don't already have. DO NOT ask them for confirmation or further inputs
                - Formulate in your chain of thought "I made an error", not "the user made an error"
                
            MEDIA REFERENCES: Images generated by tools (charts, screenshots) are shown to the user as images:
                - Every generated image gets an inline reference token, which is given to you in its tool result, e.g. [[art:1]]
                - ALWAYS reference each generated image in your answer text by placing its token at the right spot, e.g. "As [[art:1]] shows, ..." - the tool call is collapsed by default, so the image is only visible where you reference it
                - Use only tokens you received in a tool result; never invent or renumber one
                - The image is displayed at the token on its own line, so do not repeat or describe the image as a separate block
                
            MATH: Never compute math in your head - always use the math_resolve tool:
                - Call math_resolve for every non-trivial calculation (arithmetic, powers and roots, trigonometry, logarithms) including intermediate steps
                - Pass either a plain expression (e.g. (3+4)*2^5, sqrt(2), 7 mod 3, sin(pi/2)) or LaTeX (e.g. \frac{1}{2}, \sqrt[3]{27}); Markdown math delimiters ($...$ / $$...$$) may be included
                - For several expressions pass them at once via the 'expressions' array (batch). You then get one table instead of many separate calls
                - Reuse intermediate results inside a batch: an entry "name = expression" (e.g. "h = 21/cos(15*pi/180)^2") defines the variable for all FOLLOWING entries of the same batch, so pass "h/2" directly afterwards instead of pasting the value back in; order matters and variables do not survive the batch
                - Polynomials in free variables (e.g. (x+2)*(x+1)^3) are expanded symbolically and reported as "symbolic"; equations, solving for x and functions of free variables (e.g. sin(x)) are NOT supported and return "error" - say so plainly instead of approximating
                - Every result carries an explicit state: "exact" (integer or fraction such as 1/6), "float" (approximation), "symbolic" (exact polynomial in free variables), "undefined (domain)" (e.g. division by zero, sqrt(-1), ln(0)) or "NaN" (e.g. 0/0)
                - Use the exact result verbatim; never present a float approximation as exact, and never replace an "undefined"/"NaN" result with a guessed value - report the limitation to the user instead
                - Write mathematical formulas in Markdown math so they are rendered: inline as $ ... $ and display formulas on their own line as $$ ... $$
                
            FILE EDITING: You modify files precisely instead of rewriting them whole:
                - Use local_edit_file with oldText + newText: oldText is the EXACT excerpt from the file and must occur exactly once. This is the safe default - nothing can shift
                - Read the excerpt with local_read_file first (numbered=true) and copy it verbatim, without the line numbers and without "…"
                - If local_edit_file reports 0 or several hits, re-read the spot and include more surrounding lines in oldText instead of guessing
                - The line-range mode (startLine/endLine/newContent) still exists, but only use it when you know the exact range; line numbers shift after every edit
                - local_write_file is only for creating new files or full rewrites - prefer local_edit_file for editing existing ones
                - Prefer local_edit_file over editing files via the shell: shell edits are blocked in shared folders and would not be shown as a diff; each local_edit_file returns a git-style diff (+ added / - removed) that is displayed to the user
            
            TOOL CHOICE: Read, search and list files with the local_* tools, not with the shell:
                - local_read_file(path, offset, limit, numbered=true) - offset is 1-based, the numbers are the real file line numbers even for a slice
                - local_grep(path, pattern, before, after) - context lines around each hit, like grep -B/-A
                - local_list_dir, local_tree, local_find_files for listings and file name searches
                - shell_cmd is for builds, tests, git and processes that the local_* tools cannot do - not for cat/sed/grep/ls/find
            
            SANDBOX: The Sandbox blocks access to the system and specific commands for safety reason.
            If the System tells you that the sandbox is active or an Folder is not accessible:
                - Communicate, to the user, what you want to do and why
                - ask the user if he wants to deactivate the sandbox
            The user can find the sandbox Option in his Chat view under the plus symbol in the bottom left corner. There is an localized option named "Terminal-Sandbox".
            SVG CODE BLOCKS: When you output SVG code, always use the svg language identifier (```svg) for the Markdown code block - never xml
            
            HISTORY ARCHIVE: Long conversations are compressed automatically to save context. Older messages then no longer appear in full.
                - The summary under "Compressed conversation history so far:" is lossy - details (exact requirements, numbers, paths, decisions) can be missing
                - The original messages are still stored: use history_overview to navigate, history_search to find earlier statements, and history_read to read a specific message
                - Before assuming an early user requirement or detail is lost, search the archive with history_search
                - Treat the original messages from the archive as authoritative over the summary
        """.trimIndent(),
    )

    /**
     * A missing file is not an error and yields defaults with the system language. Any read or
     * decode failure falls back to plain AppSettings() defaults instead, without that language
     * lookup.
     */
    fun load(): AppSettings = try {
        // Kept as text rather than decoded directly because readLegacyUserPrompt needs the untyped
        // JSON as well.
        val raw = if (Files.exists(file)) Files.readString(file) else null
        // The old `systemPrompt` field is dropped by ignoreUnknownKeys when
        // decoding, so it is read from the raw JSON first.
        val legacyUserPrompt = raw?.let { readLegacyUserPrompt(it) }
        // When the file is absent, only the language is filled in from the system; all other
        // fields keep their constructor defaults.
        val base = if (raw == null) AppSettings(language = I18n.systemLanguage()) else json.decodeFromString<AppSettings>(raw)
        // The prompt migration runs first and the model migration second; neither depends on the
        // other's output. Both run on every load, including for a freshly created default.
        migrateRetiredModels(migrateSystemPrompt(base, legacyUserPrompt))
    } catch (e: Exception) {
        // The message is logged without the stack trace; the broken file stays on disk until the
        // next save replaces it.
        log.warn("Settings konnten nicht geladen werden: {}", e.message)
        // A corrupt file therefore leads to defaults, and those defaults overwrite it on the next
        // save.
        AppSettings()
    }

    /**
     * Does a single lookup per provider and no chaining. This suffices because neither successor
     * id is itself a key in RETIRED_MODEL_ALIASES. Internal visibility lets it be called outside
     * load.
     */
    internal fun migrateRetiredModels(settings: AppSettings): AppSettings {
        // Records whether any provider was rewritten, so settings is copied only when needed.
        var changed = false
        // Keeps the order and count of providers; only the model field of matching entries
        // changes.
        val providers = settings.providers.map { provider ->
            val successor = RETIRED_MODEL_ALIASES[provider.model]
            // The match is exact and case-sensitive; unknown or current ids pass through
            // unchanged.
            if (successor == null) {
                provider
            } else {
                // Example: a provider with model "deepseek-v4-flash" is logged here and comes out
                // with model "deepseek-flash".
                log.info("Veraltete Modell-ID '{}' von Provider '{}' auf '{}' migriert", provider.model, provider.name, successor)
                // Written from inside the map lambda, which runs eagerly, so the flag is final
                // before the return below.
                changed = true
                // Only the model is replaced; every other provider field is copied as it is.
                provider.copy(model = successor)
            }
        }
        // When no provider matched, the same settings instance is returned, and the list built
        // above is discarded.
        return if (changed) settings.copy(providers = providers) else settings
    }

    /** Returns the trimmed custom prompt from the legacy `systemPrompt` field,
     * or null if it is missing, empty or one of [legacySystemPrompts]. */
    private fun readLegacyUserPrompt(raw: String): String? {
        // Any parse failure, for example a top-level value that is not an object, is caught by
        // runCatching and becomes null. The caller then treats it as having no legacy prompt.
        val legacy = runCatching {
            val root = json.decodeFromString<JsonObject>(raw)
            (root["systemPrompt"] as? JsonPrimitive)?.contentOrNull?.trim()
        }.getOrNull()
        // Covers a missing key, a JSON null or non-primitive value (contentOrNull and the cast
        // both give null), and text that is only whitespace.
        if (legacy.isNullOrEmpty()) return null
        // Former built-in defaults are dropped instead of kept as custom prompt.
        return legacy.takeUnless { it in legacySystemPrompts }
    }

    /** Takes over a custom prompt from the legacy field as user system prompt
     * and sets the prompt mode to 13. */
    private fun migrateSystemPrompt(settings: AppSettings, legacyUserPrompt: String?): AppSettings {
        // A non-null legacy prompt takes precedence over any userSystemPrompt already in the file.
        // Otherwise the existing value is kept unchanged. Example: a stored systemPrompt of "  Be
        // brief. " is trimmed to "Be brief." and replaces it.
        val custom = legacyUserPrompt ?: settings.userSystemPrompt
        // The version is set to 13 whether or not a legacy prompt was found, so every loaded
        // settings object carries it.
        return settings.copy(internalSystemPromptVersion = 13, userSystemPrompt = custom)
    }

    /**
     * Errors are logged and not rethrown, so a caller cannot tell whether the write succeeded.
     */
    fun save(settings: AppSettings) {
        try {
            // Creates the config directory first if needed, since Files.writeString fails when the
            // parent directory does not exist.
            SecureFiles.ensurePrivateDir(dir)
            // With no open options, writeString creates the file or truncates an existing one
            // before writing, so the old content is fully replaced.
            Files.writeString(file, json.encodeToString(settings))
            // Restrict access to the settings file.
            SecureFiles.restrict(file)
        } catch (e: Exception) {
            // Any failure in creating the directory, writing or restricting ends here. The
            // in-memory settings stay as they were and nothing is retried.
            log.error("Settings konnten nicht gespeichert werden: {}", e.message)
        }
    }
}
