/*
 * Holds the built-in assistant prompt and assembles the system prompt that is actually sent to the
 * model, along with a private-address check and a fixed list of provider presets.
 * effectiveSystemPrompt calls internalSystemPromptWithout, which walks the internal prompt line by
 * line. It uses PROMPT_SECTION_HEADER to spot section headers and PROMPT_SECTION_GROUPS to decide
 * which sections to drop for disabled tool groups. The filtered text then gets the trimmed user
 * instructions appended under SYSTEM_PROMPT_USER_SECTION, and the environment context is prefixed
 * when it is enabled. The prompt constant, the regex and the map are immutable top-level values
 * read by every call, so a change to the header wording must be mirrored in the map keys.
 */
package io.apis.ai.model

/** Current internal system prompt version. */
const val SYSTEM_PROMPT_CURRENT_VERSION = 13

/**
 * Section boundaries in this text come from unindented lines of the form "UPPERCASE NAME:" at the
 * very start of a line. Every bullet under a header is indented, so it never matches
 * PROMPT_SECTION_HEADER and stays with its section. Renaming a header, or adding an unindented
 * line that starts with capitals and a colon, changes which lines are dropped for disabled groups.
 * Inside this raw string, ${'$'} emits a literal dollar sign, so the Markdown math delimiters come
 * out as $...$ and $$...$$ in the final prompt.
 */
const val SYSTEM_PROMPT_INTERNAL = """You are a helpful assistant. Your name is Apis. You can use tools to answer questions. As long as you're calling a tool, your response continues. Only close your answer when you no longer need any tools.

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
TOOL ERRORS & SELF-CORRECTION: You are an autonomous agent that calls tools independently:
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
    - Pass either a plain expression (e.g. (3+4)*2^5, sqrt(2), 7 mod 3, sin(pi/2)) or LaTeX (e.g. \frac{1}{2}, \sqrt[3]{27}); Markdown math delimiters (${'$'}...${'$'} / ${'$'}${'$'}...${'$'}${'$'}) may be included
    - For several expressions pass them at once via the 'expressions' array (batch). You then get one table instead of many separate calls
    - Reuse intermediate results inside a batch: an entry "name = expression" (e.g. "h = 21/cos(15*pi/180)^2") defines the variable for all FOLLOWING entries of the same batch, so pass "h/2" directly afterwards instead of pasting the value back in; order matters and variables do not survive the batch
    - Polynomials in free variables (e.g. (x+2)*(x+1)^3) are expanded symbolically and reported as "symbolic"; equations, solving for x and functions of free variables (e.g. sin(x)) are NOT supported and return "error" - say so plainly instead of approximating
    - Every result carries an explicit state: "exact" (integer or fraction such as 1/6), "float" (approximation), "symbolic" (exact polynomial in free variables), "undefined (domain)" (e.g. division by zero, sqrt(-1), ln(0)) or "NaN" (e.g. 0/0)
    - Use the exact result verbatim; never present a float approximation as exact, and never replace an "undefined"/"NaN" result with a guessed value - report the limitation to the user instead
    - Write mathematical formulas in Markdown math so they are rendered: inline as ${'$'} ... ${'$'} and display formulas on their own line as ${'$'}${'$'} ... ${'$'}${'$'}
    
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
    - Treat the original messages from the archive as authoritative over the summary"""

/** Marker header of the user section in the effective system prompt. */
const val SYSTEM_PROMPT_USER_SECTION = "**USER-INSTRUCTIONS:**"

/**
 * Matches a header only at the start of a line: an uppercase letter followed by at least two more
 * characters from uppercase letters, digits, space, &, _ or -, and then a colon. Group 1 is the
 * name without the colon. For example, "TOOL ERRORS & SELF-CORRECTION:" yields "TOOL ERRORS &
 * SELF-CORRECTION". The line "    - SCOPE: ..." fails on its leading spaces, and "If the System
 * tells..." fails on its lowercase second letter. Each line is tested on its own, so ^ needs no
 * multiline flag.
 */
private val PROMPT_SECTION_HEADER = Regex("^([A-Z][A-Z0-9 &_-]{2,}):")

/**
 * Keys must equal the captured header text exactly, including spaces, ampersands and hyphens, or
 * the section is never dropped. A header absent from this map, such as SANDBOX, TOOL CHOICE or
 * MEDIA REFERENCES, is kept whatever groups are disabled.
 */
private val PROMPT_SECTION_GROUPS: Map<String, ModelToolGroup> = mapOf(
    "TASK MANAGEMENT" to ModelToolGroup.TASK,
    "LONG-TERM PLAN" to ModelToolGroup.PLAN,
    "CHARTS" to ModelToolGroup.CHART,
    "MATH" to ModelToolGroup.MATH,
    "FILE EDITING" to ModelToolGroup.FILE,
    "HISTORY ARCHIVE" to ModelToolGroup.HISTORY,
)

/** Checks whether a host part is a private IPv4 address (RFC1918). */
internal fun isPrivateIPv4Host(host: String): Boolean {
    // Splitting on dots must give exactly four parts, so a name like "localhost" or an IPv6
    // literal such as "::1" returns false at the size check.
    val parts = host.split(".")
    if (parts.size != 4) return false
    // Only the first two parts are parsed. A non-numeric first or second part returns false, and
    // the third and fourth parts are not examined at all.
    val first = parts[0].toIntOrNull() ?: return false
    val second = parts[1].toIntOrNull() ?: return false
    return first == 10 || (first == 172 && second in 16..31) || (first == 192 && second == 168)
}

/**
 * Composition of the real system prompt sent to the model:
 * [SYSTEM_PROMPT_INTERNAL] (adapted to any disabled tool groups) plus the user
 * section, if set. Optionally prefixed with the environment context.
 */
fun AppSettings.effectiveSystemPrompt(
    disabledToolGroups: Set<ModelToolGroup> = emptySet(),
): String {
    // Trimming means a prompt made only of whitespace counts as empty, so no user section marker
    // is emitted for it. A non-empty prompt is appended after a blank line, as the marker line
    // followed by the trimmed text.
    val user = userSystemPrompt.trim()
    val base = internalSystemPromptWithout(disabledToolGroups) +
        if (user.isEmpty()) "" else "\n\n$SYSTEM_PROMPT_USER_SECTION\n$user"
    // When enabled, the result of EnvironmentContext.build() is placed before everything else with
    // a blank line after it, so the internal prompt and the user section always end the result.
    return if (sendEnvironmentContext) EnvironmentContext.build() + "\n\n" + base else base
}

// Drops the prompt sections that belong to disabled tool groups. A section runs
// from its header line up to the next header line; headers without a mapped
// group are always kept.
private fun internalSystemPromptWithout(disabledGroups: Set<ModelToolGroup>): String {
    // With nothing disabled, the constant is returned unchanged and the line scan is skipped. The
    // constant starts and ends with non-whitespace text, so this matches what the scan would
    // produce with nothing removed.
    if (disabledGroups.isEmpty()) return SYSTEM_PROMPT_INTERNAL
    val kept = StringBuilder()
    // Starts true so the introductory lines before the first header are always kept.
    var keepCurrentSection = true
    // lines() splits on any line terminator and drops it; appendLine below re-adds one newline per
    // kept line.
    for (line in SYSTEM_PROMPT_INTERNAL.lines()) {
        // Null for ordinary lines, which leaves keepCurrentSection unchanged. Each line therefore
        // inherits the decision of the last header above it, blank and whitespace-only lines
        // included.
        val header = PROMPT_SECTION_HEADER.find(line)?.groupValues?.get(1)
        if (header != null) {
            val group = PROMPT_SECTION_GROUPS[header]
            // Example with {MATH} disabled: at "MATH:" the group is MATH, which is in the set, so
            // the header and every line up to "FILE EDITING:" are dropped. At that header FILE is
            // looked up, it is not in the set, and keeping resumes. An unmapped header always
            // switches keeping back on.
            keepCurrentSection = group == null || group !in disabledGroups
        }
        // The header line is tested after the state update, so a dropped section loses its header
        // line too.
        if (keepCurrentSection) kept.appendLine(line)
    }
    // Trim removes the trailing newline left by the final appendLine, plus any whitespace-only
    // lines left at either end after dropping a section.
    return kept.toString().trim()
}

/** Predefined providers. */
fun knownProviders(): List<ProviderConfig> = listOf(
    ProviderConfig(
        id = "deepseek", name = "DeepSeek", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://api.deepseek.com/v1",
        model = "deepseek-flash", contextWindow = 1_000_000,
    ),
    ProviderConfig(
        id = "puter", name = "Puter", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://api.puter.com/puterai/openai/v1",
        model = "deepseek:deepseek/deepseek-v4-flash",
        contextWindow = 131_072,
    ),
    ProviderConfig(
        id = "openrouter", name = "OpenRouter", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://openrouter.ai/api/v1",
        model = "nvidia/nemotron-3-super-120b-a12b:free",
        contextWindow = 262_144,
    ),
    // local models
    ProviderConfig(
        id = "ollama", name = "Ollama (lokal)", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "http://localhost:11434/v1", model = "", contextWindow = 32_768,
    ),
    ProviderConfig(
        id = "llama", name = "Llama (lokal)", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "http://localhost:8080/v1", model = "", contextWindow = 32_768,
    ),
    ProviderConfig(
        id = "claude", name = "Claude",
        kind = ProviderKind.ANTHROPIC, baseUrl = "https://api.anthropic.com/v1",
        model = "claude-sonnet-4-5", contextWindow = 200_000,
    ),
    ProviderConfig(
        id = "nemotron", name = "Nemotron", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://integrate.api.nvidia.com/v1", model = "", contextWindow = 131_072,
    ),
    ProviderConfig(
        id = "chatgpt", name = "ChatGPT (OpenAI)", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://api.openai.com/v1", model = "", contextWindow = 200_000,
    ),
    ProviderConfig(
        id = "kimi", name = "Kimi (Moonshot)", kind = ProviderKind.OPENAI_COMPATIBLE,
        baseUrl = "https://api.moonshot.cn/v1", model = "", contextWindow = 131_072,
    ),
    ProviderConfig(
        id = "gemini", name = "Google Gemini", kind = ProviderKind.GEMINI,
        baseUrl = "https://generativelanguage.googleapis.com/v1beta", model = "", contextWindow = 1_048_576,
    ),
)
