/*
 * Assembles the tool list a language model may call in one agent run, streams one model pass, runs
 * the tool calls the model returns, and asks the model for a handover report of an older
 * conversation span. ChatEngine reads settings, provider config, skills and vision lists through
 * supplier functions on each call, so every method sees the configuration current at that moment.
 * buildTools decides which definitions the model sees, and streamOnce returns the reply together
 * with its completed tool calls. The caller hands each call to executeTool, which handles some
 * tools by exact name and sends the rest to the file, shell, script or MCP back ends by name
 * prefix. The top-level helpers after the class prepare history for summarize and estimate token
 * counts from character lengths, without any API call.
 */
package io.apis.ai.engine

import io.apis.ai.charts.ChartRenderer
import io.apis.ai.llm.AnthropicProvider
import io.apis.ai.llm.GeminiProvider
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.OpenAICompatibleProvider
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.llm.formatToolResultForModel
import io.apis.ai.llm.modelSupportsNativeDocuments
import io.apis.ai.llm.modelSupportsVision
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ModelToolGroup
import io.apis.ai.model.ModelToolProfile
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.Skill
import io.apis.ai.model.ToolExecution
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.MathResolver
import io.apis.ai.tools.ScreenCapture
import io.apis.ai.tools.ScreenInfo
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException

/**
 * Builds the tool registry for an agent run. Tools are the union of:
 *
 *  - Built-in local folder and shell tools
 *  - Built-in scripting helpers
 *  - Remote tools advertised by enabled MCP servers
 *  - Task, plan and skill activation helpers
 *  - Screenshot, chart, math, question and title tools
 */
class ChatEngine(
    private val getSettings: () -> AppSettings,
    private val getProvider: () -> ProviderConfig,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val providerFactory: (ProviderConfig) -> LLMProvider = { config ->
        when (config.kind) {
            // This when covers every ProviderKind, so a new kind will not compile until it is
            // mapped here. Ollama uses the OpenAI-compatible client.
            ProviderKind.ANTHROPIC -> AnthropicProvider(config)
            // The factory runs once per provider() call with the config it is given. It does not
            // keep the client it builds, so each request gets a fresh instance for the config that
            // is selected at that moment.
            ProviderKind.GEMINI -> GeminiProvider(config)
            ProviderKind.OPENAI_COMPATIBLE -> OpenAICompatibleProvider(config)
        }
    },
    private val scriptTools: ScriptTools = ScriptTools({ emptyList() }),
    private val getSkills: () -> List<Skill> = { emptyList() },
    /** The main chat (not a workflow step); it offers the screenshot tools. */
    private val isMainChat: Boolean = false,
    private val screenshotsEnabled: Boolean = isMainChat,
    private val getModelsWithVision: (providerId: String) -> Set<String> = { emptySet() },
) {
    // Calls getProvider and then the factory on every invocation. A changed provider or model
    // selection therefore applies from the next request onward. streamOnce and summarize each call
    // this, so each of them talks to its own client instance.
    fun provider(): LLMProvider = providerFactory(getProvider())

    /**
     * `true` when the *currently selected* model accepts inline images.
     *
     * - If a list of vision models is known for this provider, that list is authoritative.
     * - Otherwise we fall back to a name heuristic — see [modelSupportsVision].
     * - If no model is selected yet, returns `false`.
     */
    fun currentModelSupportsVision(): Boolean {
        // The config is read once, so the blank check, the id lookup and the name heuristic below
        // all refer to the same snapshot even if the selection changes at the same time.
        val provider = getProvider()
        // A blank model name returns before any lookup. An unconfigured provider therefore never
        // counts as vision-capable, which also hides the screenshot tools.
        if (provider.model.isBlank()) return false
        // The lookup is keyed by provider id, not by model. An empty set means that no list is
        // known for this provider, not that none of its models has vision.
        val discovered = getModelsWithVision(provider.id)
        // Once a list exists, it alone decides. A model that is missing from a non-empty
        // discovered list returns false even when the name heuristic would say true.
        return if (discovered.isNotEmpty()) {
            // Plain set membership, so the match is exact and case-sensitive: a selected model
            // "Model-A" does not match a discovered "model-a".
            provider.model in discovered
        } else {
            modelSupportsVision(provider)
        }
    }

    /**
     * `true` when the selected model accepts documents natively.
     */
    fun currentModelSupportsDocuments(): Boolean =
        modelSupportsNativeDocuments(getProvider())

    /**
     * Tool defs the LLM is allowed to see, limited to the groups enabled by [toolProfile].
     * In [planMode] the shell is always sandboxed and tools are filtered for plan mode.
     * Plan tools are only added when [includePlanTools] is set.
     */
    fun buildTools(
        enabledMcpServerIds: List<String>? = null,
        shellSandboxed: Boolean = true,
        toolProfile: ModelToolProfile? = null,
        includePlanTools: Boolean = false,
        planMode: Boolean = false,
    ): List<ToolDefinition> {
        // Plan mode forces the sandbox no matter what the caller passes. For example,
        // shellSandboxed=false with planMode=true gives true, so the file and shell definitions
        // are always requested in their sandboxed form during planning.
        val effectiveShellSandbox = shellSandboxed || planMode
        // Groups are appended in a fixed order: file, shell, scripts, MCP, task, plan, skill,
        // screenshot, chart, math, questions, title. This is the order in which the provider
        // receives the definitions. No de-duplication happens, so equal names from two sources
        // would both be listed.
        return buildList {
            // File definitions are requested with the effective sandbox flag. Each one then passes
            // the plan-mode allow list, which lets everything through outside plan mode.
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.FILE)) {
                addAll(localTools.definitions(effectiveShellSandbox).filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SHELL)) {
                // Shell definitions follow the same pattern as the file tools: the effective
                // sandbox flag goes into the definitions call, and the plan-mode filter is applied
                // afterwards.
                addAll(shellTools.definitions(effectiveShellSandbox).filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SCRIPTS)) {
                // Script definitions take no sandbox flag. They are only filtered by name when
                // plan mode is on.
                addAll(scriptTools.definitions().filter { buildToolsAllowed(planMode, it) })
            }
            // MCP tools ignore the profile's tool groups and skip the plan-mode name filter. The
            // only narrowing applied here is the server-id list from effectiveMcpServerIds, which
            // may be null.
            addAll(mcpManager.toolsForServerIds(effectiveMcpServerIds(enabledMcpServerIds, toolProfile, planMode)))
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.TASK)) {
                // Task tools are built fresh on each call and pass the plan-mode filter like the
                // other built-ins.
                addAll(taskToolDefinitions().filter { buildToolsAllowed(planMode, it) })
            }
            // Plan tools need both the explicit includePlanTools flag and an enabled PLAN group.
            // They skip the plan-mode filter, so a plan-mode run that includes them sees all four
            // plan tools.
            if (includePlanTools && buildToolsGroupEnabled(toolProfile, ModelToolGroup.PLAN)) {
                addAll(planToolDefinitions())
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SKILL)) {
                addAll(skillToolDefinitions().filter { buildToolsAllowed(planMode, it) })
            }
            // An enabled screenshot group can still add nothing, because screenshotToolDefinitions
            // returns an empty list unless screenshots are enabled and the current model supports
            // vision.
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.SCREENSHOT)) {
                addAll(screenshotToolDefinitions().filter { buildToolsAllowed(planMode, it) })
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.CHART)) {
                // The single chart definition is built first so that the same instance can be
                // checked against the plan-mode allow list before it is added.
                val chartDef = chartToolDefinition()
                if (buildToolsAllowed(planMode, chartDef)) {
                    add(chartDef)
                }
            }
            // Math and questions are added without the plan-mode filter. They stay available in
            // plan mode whenever their group is enabled.
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.MATH)) {
                add(mathToolDefinition())
            }
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.QUESTIONS)) {
                add(questionsToolDefinition())
            }
            // The title tool is checked against the plan-mode allow list in the same way as the
            // chart tool.
            if (buildToolsGroupEnabled(toolProfile, ModelToolGroup.TITLE)) {
                val titleDef = titleToolDefinition()
                if (buildToolsAllowed(planMode, titleDef)) {
                    add(titleDef)
                }
            }
        }
    }

    /** Whether [group] is offered: with no profile every group is on. */
    private fun buildToolsGroupEnabled(toolProfile: ModelToolProfile?, group: ModelToolGroup): Boolean =
        toolProfile?.isToolGroupEnabled(group) ?: true

    /** Outside plan mode every tool is allowed; in plan mode only the non-writing ones. */
    private fun buildToolsAllowed(planMode: Boolean, tool: ToolDefinition): Boolean =
        !planMode || PlanModeRules.isAllowedBuiltInTool(tool.name)

    // Combines up to three optional restrictions on MCP server ids. In each of them, null means no
    // restriction from that source. The profile and plan-mode lists are intersected first, and the
    // caller's selection narrows the result. Example: profile [a, b], plan mode [b, c] and
    // selection [b, d] give base [b] and result [b]. With no profile restriction and no plan mode,
    // the selection is returned as given, including null.
    private fun effectiveMcpServerIds(
        selection: List<String>?,
        toolProfile: ModelToolProfile?,
        planMode: Boolean = false,
    ): List<String>? {
        // Settings are read once, so the enabled list and the plan-mode list come from the same
        // snapshot.
        val settings = getSettings()
        // Only servers switched on in settings are collected here. The profile computes its own
        // list from this set of enabled ids.
        val globallyEnabled = settings.mcpServers.filter { it.enabled }.map { it.id }
        // Outside plan mode, plan rules add no restriction (null).
        val planRestricted = if (planMode) PlanModeRules.mcpServerIdsForPlanMode(settings.mcpServers) else null
        val profileRestricted = toolProfile?.effectiveMcpServerIds(globallyEnabled.toSet())
        // When only one source restricts, its list is used unchanged. When both do, the profile
        // list is kept in its own order and filtered to the ids plan mode allows.
        val base = when {
            profileRestricted == null -> planRestricted
            planRestricted == null -> profileRestricted
            else -> profileRestricted.filter { it in planRestricted }
        }
        // A null base leaves the selection untouched. Otherwise the result keeps the order of base
        // and drops every id that the selection does not contain.
        return when {
            base == null -> selection
            selection == null -> base
            else -> base.filter { it in selection }
        }
    }


    // ---------- Screenshot tools ----------

    /** The screen listing and capture tools, offered only when screenshots are enabled and the model supports vision. */
    private fun screenshotToolDefinitions(): List<ToolDefinition> =
        if (!screenshotsEnabled || !currentModelSupportsVision()) emptyList()
        else listOf(
            ToolDefinition(
                name = "list_screens",
                description = "Lists the available screens/monitors (index, resolution, primary flag). " +
                    "Call this before capture_screenshot when you are unsure which screen to capture.",
                inputSchema = buildJsonObject {
                    // list_screens takes no arguments, so its schema has an empty properties
                    // object.
                    put("type", JsonPrimitive("object"))
                    put("properties", buildJsonObject { })
                }
            ),
            ToolDefinition(
                name = "capture_screenshot",
                description = "Takes a screenshot of the desktop and returns it as an image you can see. " +
                    "Use it when the user asks you to look at their screen. Provide 'screen' with the index " +
                    "from list_screens; omit it to capture the primary screen.",
                inputSchema = buildJsonObject {
                    // The schema has no required array, so "screen" may be omitted. executeTool
                    // then passes null to ScreenCapture.capture.
                    put("type", JsonPrimitive("object"))
                    put("properties", buildJsonObject {
                        put("screen", buildJsonObject {
                            // The schema declares an integer. executeTool also accepts a numeric
                            // string, because it reads the primitive's text and parses it.
                            put("type", JsonPrimitive("integer"))
                            put("description", JsonPrimitive("Screen index from list_screens. Omit for the primary screen."))
                        })
                    })
                }
            )
        )

    /** Resolves which MCP server (if any) provides a tool. */
    fun mcpServerIdOfTool(name: String): String? = mcpManager.serverIdOfTool(name)

    // ---------- Chart tool ----------

    private fun chartToolDefinition(): ToolDefinition = ToolDefinition(
        name = "create_chart",
        description = "Creates a chart from data. Returns an image that is displayed in the chat and " +
            "can be downloaded as PNG. Supported types: bar, line, scatter, pie. Provide values as JSON: " +
            "type, title (optional), x (list of strings/categories), y (list of numbers), xLabel/yLabel (optional).",
        inputSchema = buildJsonObject {
            // Only type, x and y are required. executeTool returns its own error result for each
            // of these when it is missing.
            put("type", JsonPrimitive("object"))
            put("properties", buildJsonObject {
                put("type", buildJsonObject {
                    put("type", JsonPrimitive("string"))
                    // The enum lists the four types named in the description. executeTool passes
                    // the type string on to ChartRenderer as received.
                    put("enum", buildJsonArray {
                        add(JsonPrimitive("bar")); add(JsonPrimitive("line"))
                        add(JsonPrimitive("scatter")); add(JsonPrimitive("pie"))
                    })
                    put("description", JsonPrimitive("The chart type"))
                })
                put("title", buildJsonObject { put("type", JsonPrimitive("string")); put("description", JsonPrimitive("Optional chart title")) })
                put("x", buildJsonObject {
                    put("type", JsonPrimitive("array"))
                    // x items are declared as strings. executeTool takes the text content of every
                    // element, so numeric categories arrive as their decimal text.
                    put("items", buildJsonObject { put("type", JsonPrimitive("string")) })
                    put("description", JsonPrimitive("Categories/values on the x axis (strings)"))
                })
                put("y", buildJsonObject {
                    put("type", JsonPrimitive("array"))
                    put("items", buildJsonObject { put("type", JsonPrimitive("number")) })
                    put("description", JsonPrimitive("Numeric values on the y axis (must have the same number of elements as x)"))
                })
                put("xLabel", buildJsonObject { put("type", JsonPrimitive("string")); put("description", JsonPrimitive("Optional: x axis label")) })
                put("yLabel", buildJsonObject { put("type", JsonPrimitive("string")); put("description", JsonPrimitive("Optional: y axis label")) })
            })
            // The required list matches the three early-return checks in executeTool's
            // create_chart branch.
            put("required", buildJsonArray { add(JsonPrimitive("type")); add(JsonPrimitive("x")); add(JsonPrimitive("y")) })
        }
    )

    // ---------- Math tool ----------

    private fun mathToolDefinition(): ToolDefinition = ToolDefinition(
        name = "math_resolve",
        description = "Resolves mathematical expressions and returns the result with an explicit state: " +
            "\"exact\" (integer/fraction such as 1/6), \"float\" (approximation), \"symbolic\" (exact " +
            "polynomial in free variables), \"undefined (domain)\" (e.g. division by zero, sqrt(-1), " +
            "ln(0)) or \"NaN\" (indeterminate, e.g. 0/0). USE THIS for every non-trivial calculation " +
            "instead of computing it in your head - this prevents arithmetic errors. For several " +
            "expressions use 'expressions' (array) to get one batch table instead of many calls. " +
            "Variables: an entry of the form \"name = expression\" stores the value for all FOLLOWING " +
            "entries of the same batch, so intermediate results can be reused " +
            "(e.g. [\"h = 21/cos(15*pi/180)^2\", \"h/2\"]). " +
            "Accepts plain infix expressions (e.g. \"(3+4)*2^5\", \"sqrt(2)\", \"7 mod 3\", \"sin(pi/2)\") and " +
            "LaTeX math (e.g. \"\\frac{1}{2}\", \"\\sqrt[3]{27}\", \"\\sin(\\pi/2)\"). Markdown math " +
            "delimiters ($ … $ / $$ … $$) are allowed. Operators: + - * / % (modulo) ^ (power) " +
            "! (factorial). Polynomials in free variables (e.g. \"(x+2)*(x+1)^3\") are expanded " +
            "symbolically. Functions: sin, cos, tan, asin, acos, atan, sinh, cosh, tanh, sqrt, cbrt, " +
            "abs, ln, log, log2, exp, floor, ceil, round, sign, min, max, pow, mod, hypot, gcd, lcm. " +
            "Constants: pi, e, tau, phi, inf. round uses banker's rounding (HALF_EVEN). Poles such as " +
            "tan(pi/2), sec(pi/2), cot(0) or csc(0) are reported as \"undefined (domain)\", never as a " +
            "large float. " +
            "Equations with '=' on both sides, functions of free variables (e.g. sin(x)) or solving for " +
            "x are not supported and return \"error\" instead of a guessed value.",
        inputSchema = buildJsonObject {
            // Neither property is required by the schema. executeTool prefers a non-empty
            // "expressions" batch, falls back to "expression", and returns an error only when both
            // are missing or blank.
            put("type", JsonPrimitive("object"))
            put("properties", buildJsonObject {
                // A single expression is evaluated on its own. A "name = expression" entry here
                // defines nothing for later calls, because no state is kept between tool calls.
                put("expression", buildJsonObject {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive(
                        "A single expression to evaluate (plain infix or LaTeX math). Use " +
                            "\"name = expression\" to define a variable; without a batch the value is not kept."
                    ))
                })
                put("expressions", buildJsonObject {
                    put("type", JsonPrimitive("array"))
                    put("items", buildJsonObject { put("type", JsonPrimitive("string")) })
                    // Order matters because MathResolver.resolveBatch evaluates the entries in the
                    // given order, and a definition only applies to the entries after it.
                    put("description", JsonPrimitive(
                        "Batch: several expressions evaluated at once and returned as a table. An entry " +
                            "\"name = expression\" defines a variable for all FOLLOWING entries (e.g. " +
                            "[\"h = 21/cos(15*pi/180)^2\", \"h/2\"]); order matters."
                    ))
                })
            })
        }
    )

    // Tool definition that lets the model ask the user one or more multiple-choice questions.
    private fun questionsToolDefinition() = ToolDefinition(
        name = "ask_questions",
        description = "Asks the user one or more questions (multiple choice with a 'Custom answer' free-text option). " +
            "The questions are shown as pages/tabs. The user answers all of them and submits. " +
            "Provide a JSON array of questions: each question has id, question (text), header (short label), " +
            "options (array with label, description, isRecommended), multiple (boolean). " +
            "IMPORTANT: The 'Custom answer' option is added automatically and must NOT be included in options. " +
            "A recommended answer is optional - set isRecommended only when you really want to highlight an option for the user.",
        inputSchema = buildJsonObject {
            // This schema uses the string overloads of put in the JSON builder, which wrap each
            // value in a JsonPrimitive. The resulting shape is the same as in the schemas above
            // that pass JsonPrimitive explicitly.
            put("type", "object")
            putJsonObject("properties") {
                // The questions are one array of objects. Each object carries its own id, text,
                // tab label, options and a multiple-choice flag.
                putJsonObject("questions") {
                    put("type", "array")
                    put("description", "List of questions the user should answer")
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("id") {
                                put("type", "string")
                                put("description", "Unique question ID")
                            }
                            putJsonObject("question") {
                                put("type", "string")
                                put("description", "The question text")
                            }
                            putJsonObject("header") {
                                put("type", "string")
                                put("description", "Short label for the tab/page")
                            }
                            putJsonObject("options") {
                                put("type", "array")
                                putJsonObject("items") {
                                    put("type", "object")
                                    putJsonObject("properties") {
                                        // Label is the option's only required field. The
                                        // description and the recommendation flag may be left out.
                                        putJsonObject("label") {
                                            put("type", "string")
                                            put("description", "Display name of the option")
                                        }
                                        putJsonObject("description") {
                                            put("type", "string")
                                            put("description", "Optional description")
                                        }
                                        putJsonObject("isRecommended") {
                                            put("type", "boolean")
                                            put(
                                                "description",
                                                "Optional: Marks exactly this option as recommended. Omit or set to false if no option should be highlighted.",
                                            )
                                            // The schema declares false as the default, so an
                                            // option without the flag counts as not recommended.
                                            put("default", JsonPrimitive(false))
                                        }
                                    }
                                    // Only the label is required inside each option object.
                                    putJsonArray("required") {
                                        add(JsonPrimitive("label"))
                                    }
                                }
                                put(
                                    "description",
                                    "Answer options (without 'Custom answer' - it is added automatically)",
                                )
                            }
                            putJsonObject("multiple") {
                                put("type", "boolean")
                                put("description", "Whether multiple options may be selected")
                                // Without "multiple" a question defaults to single choice.
                                put("default", JsonPrimitive(false))
                            }
                        }
                        // Every question must carry id, text, header and options. The multiple
                        // flag is optional.
                        putJsonArray("required") {
                            add(JsonPrimitive("id"))
                            add(JsonPrimitive("question"))
                            add(JsonPrimitive("header"))
                            add(JsonPrimitive("options"))
                        }
                    }
                }
            }
            // The questions array is the tool's only required top-level property.
            putJsonArray("required") {
                add(JsonPrimitive("questions"))
            }
        },
    )

    // Tool definition that lets the model set the title of the conversation.
    private fun titleToolDefinition() = ToolDefinition(
        name = "set_chat_title",
        description = "MANDATORY system tool. Must be called FIRST, BEFORE answering the user request. " +
            "Sets the title of the current conversation. " +
            "Use at most 3-5 words that summarize the topic of the following user message. " +
            "Do not output any explanatory text when calling this tool. " +
            "If you do not call this tool, you cannot process the request.",
        inputSchema = buildJsonObject {
            // Title is the tool's only property and is required.
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("title") {
                    put("type", "string")
                    // The 3-5 word limit is stated to the model only; this schema sets no length
                    // constraint.
                    put("description", "Short title (3-5 words) for the conversation")
                }
            }
            putJsonArray("required") {
                add(JsonPrimitive("title"))
            }
        },
    )



    // ── Skills & Tasks ──

    private fun skillToolDefinitions(): List<ToolDefinition> {
        // Only skills that are enabled and flagged as tools count. executeTool applies the same
        // two conditions, so the skills listed to the model and the skills it can load are the
        // same set.
        val skills = getSkills().filter { it.meta.enabled && it.meta.tool }
        // With no qualifying skill, the tool is left out entirely instead of being offered with an
        // empty list.
        if (skills.isEmpty()) return emptyList()
        // The names and descriptions are embedded in the tool description. For example, skills
        // named review and deploy become "review" (…), "deploy" (…) in the text the model reads.
        val available = skills.joinToString(", ") { formatSkill(it) }
        return listOf(
            ToolDefinition(
                name = "skill",
                description = "Loads the full instructions of an available skill by name. Use it when one of the skills listed in the system prompt matches the task. Available skills: $available",
                inputSchema = buildJsonObject {
                    put("type", JsonPrimitive("object"))
                    put("properties", buildJsonObject {
                        put("name", buildJsonObject {
                            put("type", JsonPrimitive("string"))
                            put(
                                "description",
                                JsonPrimitive("Name of the skill to load")
                            )
                        })
                    })
                    put("required", buildJsonArray {
                        add(JsonPrimitive("name"))
                    })
                }
            )
        )
    }

    // The list is rebuilt on every call and carries only names, descriptions and argument schemas.
    private fun taskToolDefinitions(): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "task_create",
            description = "Creates a new task in the task list of the current conversation. " +
                "Tasks help you structure your work steps.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("properties", buildJsonObject {
                    put("title", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        put("description", JsonPrimitive("The task title"))
                    })
                    // parentTaskId is optional. Leaving it out creates a top-level task.
                    put("parentTaskId", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        put("description", JsonPrimitive("Optional: ID of a parent task if this should be a subtask (null for top-level tasks)"))
                    })
                })
                put("required", buildJsonArray {
                    add(JsonPrimitive("title"))
                })
            }
        ),
        ToolDefinition(
            name = "task_toggle",
            description = "Marks a task as completed or not completed. Use the task ID from task_create or the system reminder; never ask the user for a task ID.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("properties", buildJsonObject {
                    put("taskId", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        put("description", JsonPrimitive("The task ID"))
                    })
                    // Both taskId and completed are required, so the model must state the target
                    // state explicitly instead of flipping it.
                    put("completed", buildJsonObject {
                        put("type", JsonPrimitive("boolean"))
                        put("description", JsonPrimitive("true = completed, false = not completed"))
                    })
                })
                put("required", buildJsonArray {
                    add(JsonPrimitive("taskId"))
                    add(JsonPrimitive("completed"))
                })
            }
        ),
        ToolDefinition(
            name = "task_delete",
            description = "Deletes a task and all its subtasks. Use the task ID from task_create or the system reminder; never ask the user for a task ID.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("properties", buildJsonObject {
                    put("taskId", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        put("description", JsonPrimitive("The task ID"))
                    })
                })
                put("required", buildJsonArray {
                    add(JsonPrimitive("taskId"))
                })
            }
        ),
        ToolDefinition(
            name = "task_set_status",
            description = "Sets the status of a task: pending (open), in_progress (currently " +
                "being worked on), completed (done) or cancelled (discarded). Only ONE task " +
                "may be 'in_progress' at a time. Use the task ID from task_create or from the " +
                "system reminder; never ask the user for a task ID.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("properties", buildJsonObject {
                    put("taskId", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        put("description", JsonPrimitive("The task ID"))
                    })
                    // The status enum mirrors the four states named in the description. The single
                    // in_progress rule is stated to the model only and is not part of the schema.
                    put("status", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        put("enum", buildJsonArray {
                            add(JsonPrimitive("pending"))
                            add(JsonPrimitive("in_progress"))
                            add(JsonPrimitive("completed"))
                            add(JsonPrimitive("cancelled"))
                        })
                        put("description", JsonPrimitive("The new status of the task"))
                    })
                })
                put("required", buildJsonArray {
                    add(JsonPrimitive("taskId"))
                    add(JsonPrimitive("status"))
                })
            }
        )
    )

    // Tool definitions for the long-term plan tools (create, toggle, delete and set status).
    private fun planToolDefinitions(): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "plan_create",
            description = "Adds a long-term plan entry for a goal that spans several user messages (e.g. learn a topic, migrate a project). " +
                "The entry is saved with the conversation and survives new messages and compression. " +
                "Do NOT use it for steps you can finish in this response.",
            inputSchema = buildJsonObject {
                // The plan schemas use the string overload of put for types and descriptions, and
                // buildJsonArray with JsonPrimitive for the required lists.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("title", buildJsonObject {
                        put("type", "string")
                        put("description", "The plan entry title")
                    })
                    // parentPlanId is optional. Leaving it out creates a top-level plan entry.
                    put("parentPlanId", buildJsonObject {
                        put("type", "string")
                        put("description", "Optional: ID of a parent plan entry if this should be a subtask (null for top-level entries)")
                    })
                })
                // Title is the only required field of plan_create.
                put("required", buildJsonArray { add(JsonPrimitive("title")) })
            }
        ),
        ToolDefinition(
            name = "plan_toggle",
            description = "Marks a long-term plan entry as completed or not completed. " +
                "Use the plan ID from plan_create or the system reminder; never ask the user for a plan ID.",
            inputSchema = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("planId", buildJsonObject {
                        put("type", "string")
                        put("description", "The plan entry ID")
                    })
                    put("completed", buildJsonObject {
                        put("type", "boolean")
                        put("description", "true = completed, false = not completed")
                    })
                })
                // Like task_toggle, plan_toggle needs both the id and the explicit completed
                // value.
                put("required", buildJsonArray {
                    add(JsonPrimitive("planId"))
                    add(JsonPrimitive("completed"))
                })
            }
        ),
        ToolDefinition(
            name = "plan_delete",
            description = "Deletes a long-term plan entry and all its subtasks. " +
                "Use the plan ID from plan_create or the system reminder; never ask the user for a plan ID.",
            inputSchema = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("planId", buildJsonObject {
                        put("type", "string")
                        put("description", "The plan entry ID")
                    })
                })
                put("required", buildJsonArray { add(JsonPrimitive("planId")) })
            }
        ),
        ToolDefinition(
            name = "plan_set_status",
            description = "Sets the status of a long-term plan entry: pending (open), in_progress (currently being worked on), " +
                "completed (done) or cancelled (discarded). Only ONE entry may be 'in_progress' at a time. " +
                "Use the plan ID from plan_create or the system reminder; never ask the user for a plan ID.",
            inputSchema = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("planId", buildJsonObject {
                        put("type", "string")
                        put("description", "The plan entry ID")
                    })
                    // The same four-state enum as task_set_status, applied to plan entries.
                    put("status", buildJsonObject {
                        put("type", "string")
                        put("enum", buildJsonArray {
                            add(JsonPrimitive("pending"))
                            add(JsonPrimitive("in_progress"))
                            add(JsonPrimitive("completed"))
                            add(JsonPrimitive("cancelled"))
                        })
                        put("description", "The new status of the plan entry")
                    })
                })
                put("required", buildJsonArray {
                    add(JsonPrimitive("planId"))
                    add(JsonPrimitive("status"))
                })
            }
        ),
    )


    /**
     * One streaming pass. `onEvent` receives content deltas directly and tool
     * calls only once their arguments are complete. At the end, the provider's
     * tool calls are returned, so the caller/loop can act on them.
     */
    suspend fun streamOnce(
        messages: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ): StreamResult {
        // Text deltas collect here in arrival order and become StreamResult.content.
        val content = StringBuilder()
        // Thinking chunks are kept apart from the visible text and returned as
        // StreamResult.thinking.
        val thinking = StringBuilder()
        // This becomes true on any thinking chunk or on the explicit ThinkingFieldPresent event. A
        // provider that signals a reasoning field without sending text still reports it.
        var reasoningFieldPresent = false
        // Keyed by the provider's call id. LinkedHashMap keeps the order in which each id first
        // appeared, and that order carries through to toolCalls in the result.
        val calls = LinkedHashMap<String, MutableCall>()
        // Token counts start at 0 and stay 0 if the provider sends no Usage event.
        var inputTokens = 0L
        var outputTokens = 0L
        // This stays null when no StreamFinished event arrives.
        var finishReason: String? = null

        // Folds one streamed event into the accumulated response state and forwards it to onEvent.
        provider().streamChat(messages, tools, params) { event ->
            when (event) {
                is ChatEvent.TextDelta -> {
                    content.append(event.text)
                    onEvent(event)
                }
                is ChatEvent.ThinkingChunk -> {
                    thinking.append(event.text)
                    reasoningFieldPresent = true
                    onEvent(event)
                }
                ChatEvent.ThinkingFieldPresent -> {
                    reasoningFieldPresent = true
                    onEvent(event)
                }
                is ChatEvent.ToolCallStarted -> {
                    // getOrPut accepts the events of one call in any order. An argument delta or
                    // signature that arrives before ToolCallStarted creates the entry, and the
                    // later start only fills in the name.
                    calls.getOrPut(event.id) { MutableCall(event.id) }.name = event.name
                    onEvent(event)
                }
                is ChatEvent.ToolCallArgsDelta -> {
                    // Argument fragments are joined as raw text. Nothing parses them here, so
                    // incomplete JSON is only visible once the stream has ended.
                    calls.getOrPut(event.id) { MutableCall(event.id) }.args.append(event.argsJson)
                    onEvent(event)
                }
                is ChatEvent.ToolCallThoughtSignature -> {
                    val mc = calls.getOrPut(event.id) { MutableCall(event.id) }
                    // If one id receives more than one signature, the last one overwrites the
                    // earlier ones.
                    mc.thoughtSignature = event.signature
                    onEvent(event)
                }
                is ChatEvent.Usage -> {
                    // Repeated usage events keep the largest value seen instead of adding them up.
                    // Reports of 120 and then 480 output tokens give 480, not 600.
                    inputTokens = maxOf(inputTokens, event.inputTokens)
                    outputTokens = maxOf(outputTokens, event.outputTokens)
                    onEvent(event)
                }
                is ChatEvent.StreamFinished -> {
                    // If the provider sends several finish events, the last reason wins.
                    finishReason = event.reason
                    onEvent(event)
                }
                is ChatEvent.Error -> onEvent(event)
                is ChatEvent.LlamaPhaseChanged -> onEvent(event)
                is ChatEvent.LlamaPromptProgress -> onEvent(event)
                else -> {}
            }
        }
        // Entries whose name never arrived, because only argument or signature events came for
        // that id, are dropped here. They are neither reported as finished nor returned.
        val finalCalls = calls.values.map { it.toProtocol() }
            .filter { it.name.isNotBlank() }
        // Report each named tool call once the stream has ended, with its
        // complete arguments.
        for (c in finalCalls) {
            // ToolCallFinished is created here after streamChat has returned; the provider does
            // not emit it. Listeners get one event per named call, in first-seen order, with the
            // joined arguments.
            onEvent(ChatEvent.ToolCallFinished(c.id, c.name, c.argumentsJson))
        }
        // Compact log of the tool calls the stream delivered.
        if (calls.isNotEmpty()) {
            // Logs the number of all collected ids next to the number of named calls, so dropped
            // unnamed calls show up as a difference.
            log.debug(
                "Tool-Calls aus dem Stream: {} (final: {})",
                calls.size, finalCalls.size,
            )
            for (c in finalCalls) {
                // Arguments are cut to their first 300 characters in the log only. The result
                // keeps the full text.
                log.debug(
                    "  -> id={} name={} args={}",
                    c.id, c.name, c.argumentsJson.take(300),
                )
            }
        }
        // Content and thinking are returned as collected, without trimming.
        return StreamResult(
            content = content.toString(),
            toolCalls = finalCalls,
            thinking = thinking.toString(),
            reasoningFieldPresent = reasoningFieldPresent,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            finishReason = finishReason,
        )
    }

    /**
     * Asks the model to summarize a span of the current conversation, in a
     * fixed five-part structure (handover report). `headings` are the section
     * titles to use. It is sent as its own request, without tools, and the
     * report is collected from the response text. If the span already holds an
     * earlier report (`hasPriorSummary`), the model is asked to merge it into
     * one updated report instead of keeping it as a second one.
     */
    suspend fun summarize(
        toCompress: List<ProtocolMessage>,
        headings: List<String> = CompressionHeadings.current(),
        hasPriorSummary: Boolean = false,
    ): String {
        // One heading per line, inserted right after the request to use them verbatim, so the
        // model sees the exact strings it must reproduce.
        val headingList = headings.joinToString("\n")
        // This text becomes the system message of the summary request through
        // buildSummarizationMessages. The five-part structure depends only on its wording.
        val instructions = buildString {
            append("Compress the conversation up to this point into a ")
            append("structured handover report. Write the report content in ")
            append("the user's current language, but use exactly these five ")
            append("section headings VERBATIM (do not translate or rename them):\n")
            append(headingList)
            append(
                "\nNever copy or repeat the given messages. Do not quote " +
                    "tool calls or raw text. Base the report only on the " +
                    "content and results, be concise, and keep all important " +
                    "facts, decisions, numbers and open items. Tool results " +
                    "are included as text: distill the insights gained from " +
                    "them (what was found out or done), never dump them. " +
                    "Every section must contain real substance - never write " +
                    "phrases like \u201Cthere is no conversation history\u201D or " +
                    "leave a section empty. CRITICAL: Preserve the original " +
                    "goal and every user constraint/rule from the very " +
                    "beginning of the conversation as precisely as " +
                    "possible, and mention the user's most recent request.",
            )
            // Update-instead-of-stack: if the transcript contains an earlier
            // summary, ask for exactly one merged report.
            if (hasPriorSummary) {
                // Added only when the caller reports an earlier report in the span. Without the
                // flag, the model gets no merge instruction.
                append(
                    " An EARLIER handover report is included in the input " +
                        "(marked as prior report). Do NOT keep it as a " +
                        "separate report: merge the prior report and the " +
                        "newer conversation into ONE updated report. Keep " +
                        "everything from the prior report that is still " +
                        "relevant and let the newer conversation win on " +
                        "conflicts.",
                )
            }
            // Always the last sentence of the instructions, whichever branch was taken above.
            append(" Reply with ONLY the report \u2013 never continue the conversation.")
        }
        // The final instruction becomes the last user turn after the prepared history, so the
        // request always ends with a user message that asks for the report.
        val requestMessages = buildSummarizationMessages(
            instructions,
            toCompress,
            finalInstruction = "Now write the handover report with the five " +
                "sections listed above. Output only the report and do not " +
                "continue the conversation.",
        )
        // Only visible text is collected. Thinking chunks from the provider are not part of the
        // report.
        val sb = StringBuilder()
        // No tools are offered, so the reply can only be text. Only text deltas are appended;
        // every other event is ignored.
        provider().streamChat(
            messages = requestMessages,
            tools = emptyList(),
            params = GenerationParams(temperature = 0.2, maxTokens = 4096),
        ) { event ->
            when (event) {
                is ChatEvent.TextDelta -> sb.append(event.text)
                else -> {}
            }
        }
        // Returned as received, without trimming. An empty string is possible if the provider sent
        // no text, and nothing here checks that the five headings are present.
        return sb.toString()
    }

    /**
     * Executes one tool call. Built-in handlers (screen / math / chart / skill) are
     * dispatched first; everything else goes to the local, shell, script or MCP
     * back ends matched by their tool-name prefix.
     *
     * @param onOutput sink for live output of script tools;
     *   `null` uses a default sink
     */
    /** One line per screen for list_screens. */
    private fun formatScreen(screen: ScreenInfo): String =
        "Screen ${screen.index}: ${screen.width}x${screen.height} at (${screen.x}, ${screen.y})" +
            if (screen.primary) " (primary)" else ""

    /** A skill as listed to the model: `"name" (description)`. */
    private fun formatSkill(skill: Skill): String = "\"${skill.name}\" (${skill.description})"

    // Runs one tool call and turns handler failures into a ToolExecution with isError set. Checks
    // run in a fixed order: first the plan-mode block, then list_screens, capture_screenshot,
    // math_resolve, create_chart and skill by exact name, and then the back ends by tool-name
    // prefix, with MCP taking everything else. onOutput is used only by script tools.
    suspend fun executeTool(
        name: String,
        argsJson: String,
        chatFolders: List<String>,
        onOutput: (suspend (String) -> Unit)? = null,
        shellSandboxed: Boolean = false,
        planMode: Boolean = false,
    ): ToolExecution {
        // Arguments are cut to 300 characters in the log only; the handlers receive the full text.
        log.info("Tool-Ausführung: {} args={} planMode={}", name, argsJson.take(300), planMode)
        // In plan mode the block check runs before any dispatch, so a blocked tool never reaches
        // its handler. The returned reason text becomes the error content the model sees.
        if (planMode) {
            // The owning MCP server id is resolved so the plan-mode rules can judge remote tools
            // by their server, not just by name.
            val reason = PlanModeRules.blockedReason(
                toolName = name,
                mcpServerId = mcpServerIdOfTool(name),
                shellSandboxed = shellSandboxed,
                settings = getSettings(),
            )
            if (reason != null) {
                log.warn("Plan-Modus: Tool '{}' blockiert ({})", name, reason)
                return ToolExecution(reason, isError = true)
            }
        }
        // The screenshot names are handled here only when this engine has screenshots enabled.
        // Otherwise these names fall through to the prefix dispatch below.
        if (screenshotsEnabled && name == "list_screens") {
            return try {
                val screens = ScreenCapture.listScreens()
                // An empty screen list is reported as an error with the headless message.
                if (screens.isEmpty()) {
                    ToolExecution("No screens available (headless environment).", isError = true)
                } else {
                    ToolExecution(
                        screens.joinToString("\n") { formatScreen(it) },
                        false,
                    )
                }
            } catch (e: Exception) {
                ToolExecution("Error listing screens: ${e.message}", isError = true)
            }
        }
        if (screenshotsEnabled && name == "capture_screenshot") {
            return try {
                val obj = Json.parseToJsonElement(argsJson).jsonObject
                // The primitive's text is parsed with toIntOrNull, so both 1 and "1" select screen
                // 1. A missing, null or non-integer value such as 1.5 becomes null and is passed
                // to capture as it is.
                val screen = obj["screen"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                // The non-suspending capture call is moved to the IO dispatcher instead of running
                // on the caller's dispatcher.
                val result = withContext(Dispatchers.IO) { ScreenCapture.capture(screen) }
                // Packs the image into one string: the SCREENSHOT_IMAGE: prefix, then mime type,
                // summary and base64 data separated by colons. SCREENSHOT_IMAGE_PREFIX in the
                // companion is the same prefix.
                ToolExecution(
                    "SCREENSHOT_IMAGE:${result.image.mimeType}:${result.summary}:${result.image.base64}",
                    false,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled job stops instead of being reported
                // as a failed screenshot.
                throw e
            } catch (e: Exception) {
                ToolExecution("Error capturing screenshot: ${e.message}", isError = true)
            }
        }
        // Math is handled whether or not screenshots are enabled, and in every chat, not only the
        // main one.
        if (name == "math_resolve") {
            return try {
                val obj = Json.parseToJsonElement(argsJson).jsonObject
                // Batch-Modus: "expressions" = Array von Ausdrücken →
                // eine Ergebnis-Tabelle. Einzel-Modus über "expression".
                val batch = obj["expressions"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                // Blank entries are dropped from the batch, and a blank single expression counts
                // as absent. A batch made only of blanks becomes empty, and the single expression
                // is used instead.
                val single = obj["expression"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                when {
                    // A non-empty batch takes precedence; a single expression sent alongside it is
                    // ignored.
                    !batch.isNullOrEmpty() -> {
                        val outcomes = MathResolver.resolveBatch(batch)
                        log.debug(
                            "math_resolve batch: {} Ausdrücke, {} Fehler, {} symbolisch",
                            outcomes.size,
                            outcomes.count { it.kind == MathResolver.Kind.ERROR },
                            outcomes.count { it.kind == MathResolver.Kind.SYMBOLIC },
                        )
                        // The whole result is flagged as an error if any entry failed, while the
                        // table still carries the results of the other entries.
                        ToolExecution(
                            MathResolver.formatBatchTable(outcomes),
                            isError = outcomes.any { it.kind == MathResolver.Kind.ERROR },
                        )
                    }
                    single != null -> {
                        val outcome = MathResolver.resolve(single)
                        log.debug("math_resolve: {} -> {} ({})", single, outcome.result, outcome.kind)
                        // The error flag follows the outcome's kind. Results such as symbolic or
                        // undefined are returned as normal content.
                        ToolExecution(outcome.render(), isError = outcome.kind == MathResolver.Kind.ERROR)
                    }
                    else -> ToolExecution("Error: provide 'expression' (single) or 'expressions' (batch).", isError = true)
                }
            } catch (e: Exception) {
                // Any parse or resolver exception, including non-object JSON, becomes an error
                // result with the exception message.
                ToolExecution("Error resolving math expression: ${e.message}", isError = true)
            }
        }
        if (name == "create_chart") {
            return try {
                val obj = Json.parseToJsonElement(argsJson).jsonObject
                // The elvis return leaves executeTool at once with an error result. It does not go
                // through the catch below.
                val type = obj["type"]?.jsonPrimitive?.content ?: return ToolExecution("Error: type is required", isError = true)
                val title = obj["title"]?.jsonPrimitive?.content
                val xLabel = obj["xLabel"]?.jsonPrimitive?.content
                val yLabel = obj["yLabel"]?.jsonPrimitive?.content
                
                // x kann Strings oder Numbers als Array sein
                val xArray = obj["x"]?.jsonArray ?: return ToolExecution("Error: x (list of strings) is required", isError = true)
                // Each x element is taken as its text, so a number such as 2024 becomes the
                // category "2024". A nested array or object makes jsonPrimitive throw, which ends
                // in the catch below.
                val x = xArray.map { it.jsonPrimitive.content }
                
                // y sind Werte als Array
                val yArray = obj["y"]?.jsonArray ?: return ToolExecution("Error: y (list of numbers) is required", isError = true)
                // Non-numeric y entries are dropped, not kept as gaps. For example, y [1, "a", 3]
                // becomes [1.0, 3.0], which then has fewer elements than x.
                val y = yArray.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() }
                
                // The labels and title stay null when absent, and the renderer receives them that
                // way.
                val result = ChartRenderer.render(type, title, x, y, xLabel, yLabel)
                // Same colon-separated packing as the screenshot result, under the CHART_IMAGE:
                // prefix: summary first, then the PNG data in base64.
                ToolExecution("CHART_IMAGE:${result.summary}:${result.pngBase64}", isError = false)
            } catch (e: Exception) {
                ToolExecution("Error creating chart: ${e.message}", isError = true)
            }
        }
        if (name == "skill") {
            // A parse failure leaves skillName null instead of throwing, and the lookup below then
            // runs with null.
            val skillName = try {
                Json.parseToJsonElement(argsJson).jsonObject["name"]?.jsonPrimitive?.contentOrNull
            } catch (_: Exception) { null }
            // Same enabled-and-tool filter as skillToolDefinitions. The name is compared
            // case-insensitively and the id exactly, and the first match in getSkills order wins.
            val skill = getSkills().filter { it.meta.enabled && it.meta.tool }.firstOrNull {
                it.name.equals(skillName, ignoreCase = true) || it.id == skillName
            }
            return if (skill == null) {
                // getSkills is called again to build the list of available skills, so the model
                // can retry with a valid name.
                val available = getSkills()
                    .filter { it.meta.enabled && it.meta.tool }
                    .joinToString(", ") { formatSkill(it) }
                ToolExecution(
                    "Unknown skill: ${skillName ?: "?"}. Available skills: $available",
                    isError = true,
                )
            } else {
                // The skill body is trimmed and put under a Markdown heading with the skill's
                // name.
                ToolExecution("# Skill: ${skill.name}\n\n${skill.body.trim()}", false)
            }
        }
        // Both the success path and the failure path end in exec, so the result log below covers
        // every back end.
        val exec = try {
            when {
                // Prefixes are tried in this order, so a name that matched two prefixes would go
                // to the first one. A name that matches none of them is sent to MCP.
                name.startsWith(localTools.toolPrefix) -> {
                    // The local back end gets the chat folders and the sandbox flag, and its
                    // result is copied into a ToolExecution.
                    val r = localTools.call(name, argsJson, chatFolders, shellSandboxed)
                    ToolExecution(r.content, r.isError)
                }
                name.startsWith(shellTools.toolPrefix) -> {
                    val r = shellTools.call(
                        name, argsJson,
                        sandboxed = shellSandboxed,
                        chatFolders = chatFolders,
                    )
                    ToolExecution(r.content, r.isError)
                }
                name.startsWith(scriptTools.toolPrefix) -> {
                    // A missing onOutput is replaced by a sink that does nothing, so live script
                    // output is then discarded.
                    val r = scriptTools.call(name, argsJson, onOutput ?: { _ -> })
                    ToolExecution(r.content, r.isError)
                }
                else -> mcpManager.callTool(name, argsJson)
            }
        } catch (e: CancellationException) {
            // Cooperative-Cancellation durchlassen: suspend-Aufrufe abgebrochener
            // Jobs werfen CancellationException. Ohne re-throw würde die
            // Abbruch-Signalisierung geschluckt.
            throw e
        } catch (e: Exception) {
            // Ein Tool, das abbricht, darf die Agent-Schleife nicht beenden.
            // Stattdessen als Fehlermeldung ins Tool-Ergebnis, damit der
            // Nutzer sieht, was schiefging.
            log.error("Tool '{}' ist mit einem Fehler abgebrochen: {}", name, e.message, e)
            // The reason falls back in three steps: a non-blank exception message, then the
            // exception's simple class name, then a fixed text.
            val reason = e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName ?: "unbekannter Fehler"
            ToolExecution(
                "Werkzeug '$name' konnte nicht ausgeführt werden: $reason. " +
                    "Prüfe die Argumente (Pfade ohne Platzhalter wie * oder ?) und rufe das Tool erneut auf.",
                isError = true,
            )
        }
        // Logs the error flag, the image count and the first 300 characters of content.
        log.debug("Tool-Ergebnis {}: isError={} images={} content={}", name, exec.isError, exec.images.size, exec.content.take(300))
        return exec
    }



    // Built-in tools for reading the conversation archive and truncated tool output.
    fun historyToolDefinitions(): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "history_overview",
            description = "Lists the messages of this conversation in order (including messages that were compressed away). " +
                    "Each line shows the numeric index, role, message id and a short preview. Use it to navigate the archive, " +
                    "then history_read to read a specific message.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                // Both properties are optional. The defaults named in the descriptions are not
                // expressed in this schema.
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("offset") {
                        put("type", "integer")
                        put("description", "Index of the first message to list (default 0)")
                    }
                    putJsonObject("limit") {
                        put("type", "integer")
                        put("description", "Maximum number of messages to list (default 100)")
                    }
                }
            }
        ),
        ToolDefinition(
            name = "history_search",
            description = "Searches the full conversation archive (including messages that were compressed away) for a text. " +
                    "Use it to recover exact earlier statements, user requirements, numbers, paths or decisions that are " +
                    "no longer visible in the compressed summary. Returns matching message ids with a short snippet; read " +
                    "the full text with history_read.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                // Query is the only required property. Limit may be left out.
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") {
                        put("type", "string")
                        put("description", "Text to search for (case-insensitive)")
                    }
                    putJsonObject("limit") {
                        put("type", "integer")
                        put("description", "Maximum number of matches (default 10)")
                    }
                }
                putJsonArray("required") {
                    add(kotlinx.serialization.json.JsonPrimitive("query"))
                }
            }
        ),
        ToolDefinition(
            name = "history_read",
            description = "Reads one or more original messages from the conversation archive (including messages that were " +
                    "compressed away). Accepts a message id (from history_search / history_overview) or a numeric index. " +
                    "Optionally includes neighbouring messages. The returned text is size-limited.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // The id is declared as a string even though the description also allows a
                    // numeric index, so an index is sent as text.
                    putJsonObject("id") {
                        put("type", "string")
                        put("description", "Message id (e.g. 'msg-123') or numeric index from history_overview")
                    }
                    putJsonObject("before") {
                        put("type", "integer")
                        put("description", "Number of preceding messages to include (default 0)")
                    }
                    putJsonObject("after") {
                        put("type", "integer")
                        put("description", "Number of following messages to include (default 0)")
                    }
                    // The default and the cap are stated to the model in the description only. The
                    // schema declares no minimum or maximum.
                    putJsonObject("maxChars") {
                        put("type", "integer")
                        put("description", "Maximum number of characters to return (default 4000, max 8000)")
                    }
                }
                putJsonArray("required") {
                    add(kotlinx.serialization.json.JsonPrimitive("id"))
                }
            }
        ),
        ToolDefinition(
            name = "tool_result_read",
            description = "Reads more of a large tool output that was truncated in the context. When a tool result is too large, " +
                    "only its beginning is shown together with a handle like '[Tool output truncated: N chars total, stored " +
                    "under handle \"...\"]'. Use this tool with that handle to read further sections. The returned text is size-limited.",
            inputSchema = kotlinx.serialization.json.buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    // The handle must be copied from the truncation notice. Offset and limit page
                    // through the stored text.
                    putJsonObject("handle") {
                        put("type", "string")
                        put("description", "Handle from the truncation notice")
                    }
                    putJsonObject("offset") {
                        put("type", "integer")
                        put("description", "Character offset to start from (default 0)")
                    }
                    putJsonObject("limit") {
                        put("type", "integer")
                        put("description", "Maximum number of characters to return (default 4000, max 8000)")
                    }
                }
                putJsonArray("required") {
                    add(kotlinx.serialization.json.JsonPrimitive("handle"))
                }
            }
        )
    )

    // Shared string constants. isCompressionSummary below tests against the same text as
    // COMPRESSION_SYSTEM_PREFIX, written out as a literal.
    companion object {
        /** Prefix marking image content returned by a screenshot tool. */
        const val SCREENSHOT_IMAGE_PREFIX = "SCREENSHOT_IMAGE:"

        /** Prepended to the synthetic system-role message that stores the compression summary. */
        const val COMPRESSION_SYSTEM_PREFIX = "Compressed conversation history so far:"
    }
}

/**
 * A file-private logger with a fixed name, used by ChatEngine for tool dispatch and stream
 * logging.
 */
private val log = LoggerFactory.getLogger("Apis.ChatEngine")

/**
 * A fixed token cost per image in messageChars, independent of the image's size. At 4 characters
 * per token, each image adds 4400 characters. A user message "hi" with one image counts 4402
 * characters, which estimateTokens turns into 4402*10/38 = 1158 tokens plus 32.
 */
private const val IMAGE_TOKEN_ESTIMATE = 1100
/**
 * The cap on the characters each tool result keeps in a summary request. Example: a 5000-character
 * tool output keeps its first 2000 characters before formatToolResultForModel wraps it.
 */
private const val SUMMARY_TOOL_RESULT_CHARS = 2000

// ── Kompaktierung und Token-Schätzung (ohne API-Aufrufe) ─────────────────────

/**
 * Bereitet die Historie fuer die Zusammenfassung auf:
 *  - Assistant-Mitteilungen behalten nur ihren getrimmten Text; Tool-Aufrufe
 *    und Reasoning entfallen, Mitteilungen ohne Text entfallen ganz.
 *  - Tool-Ergebnisse werden zu User-Turns, gekuerzt auf
 *    [SUMMARY_TOOL_RESULT_CHARS] Zeichen.
 *  - Alle anderen Nachrichten bleiben unveraendert.
 */
fun List<ProtocolMessage>.summarizationReady(): List<ProtocolMessage> = mapNotNull { m ->
    when (m) {
        is ProtocolMessage.Assistant -> {
            // Reasoning und Tool-Aufrufe raus; ohne Text entfaellt die Mitteilung.
            val main = m.content.trim()
            // A reply that held only tool calls or reasoning trims to empty and is removed. The
            // summary request therefore contains no empty assistant turns and no tool calls
            // without matching results.
            if (main.isEmpty()) null
            else ProtocolMessage.Assistant(main, emptyList(), null)
        }
        is ProtocolMessage.Tool -> ProtocolMessage.User(
            formatToolResultForModel(m.name, m.content.take(SUMMARY_TOOL_RESULT_CHARS), m.isError))
        else -> m
    }
}

/**
 * Prueft deterministisch, ob eine System-Nachricht eine Kompaktierungs-
 * Zusammenfassung ist.
 */
fun ProtocolMessage.isCompressionSummary(): Boolean =
    this is ProtocolMessage.System && content.startsWith("Compressed conversation history so far:")

/**
 * Baut die Nachrichten fuer einen Kompaktierungs-Aufruf:
 * [System-Anweisung] + [optionaler System-Kontext] + [aufbereitete History] + [finale User-Frage].
 * `instructions` steht immer ganz oben als System.
 */
fun buildSummarizationMessages(
    instructions: String,
    toCompress: List<ProtocolMessage>,
    finalInstruction: String,
): List<ProtocolMessage> {
    // The raw history is prepared first, so tool results are already user turns and assistant
    // turns carry only text.
    val prepared = toCompress.summarizationReady()
    // System-Nachrichten der komprimierten Historie separat sammeln; sie gehen
    // gebuendelt als ein User-Kontextblock vor das eigentliche Gespraech.
    val systemContents = prepared.filterIsInstance<ProtocolMessage.System>().map { it.content }
    // The non-system messages keep their relative order. Only system messages are moved out of the
    // flow.
    val conversation = prepared.filterNot { it is ProtocolMessage.System }
    return buildList {
        // The instructions are always the first message and the only system message of the
        // request.
        add(ProtocolMessage.System(instructions))
        // Without system messages in the span, no context block is added. Several system messages
        // are joined with blank lines into one user turn.
        if (systemContents.isNotEmpty()) {
            add(
                ProtocolMessage.User(
                    "[SYSTEM CONTEXT - already applies, not a request of the user]\n\n" +
                        systemContents.joinToString("\n\n"))
                )
        }
        // The prepared history sits between the context block and the final instruction.
        addAll(conversation)
        // The final instruction always closes the list, so the request ends with a user turn.
        add(ProtocolMessage.User(finalInstruction))
    }
}

/**
 * Schaetzt die Zeichen-Groesse einer Nachricht (Grundlage der Token-Schaetzung unten).
 * Bilder zaehlen mit einer festen Token-Schaetzung ([IMAGE_TOKEN_ESTIMATE] Tokens zu je
 * 4 Zeichen), NICHT nach base64-Zeichenlaenge. Reasoning zaehlt nur bei Assistant-
 * Mitteilungen mit Tool-Aufrufen mit.
 */
fun messageChars(m: ProtocolMessage): Long = when (m) {
    is ProtocolMessage.System -> m.content.length.toLong()
    is ProtocolMessage.User ->
        m.content.length + m.images.size * IMAGE_TOKEN_ESTIMATE * 4L
    is ProtocolMessage.Assistant -> m.content.length.toLong() +
        (if (m.toolCalls.isNotEmpty()) m.thinking?.length ?: 0 else 0).toLong() +
        m.toolCalls.sumOf { (it.name.length + it.argumentsJson.length).toLong() }
    is ProtocolMessage.Tool -> m.content.length.toLong()
}

/** Token-Schaetzung fuer EINE Nachricht (~3,8 Zeichen/Token, ohne festen Aufschlag). */
fun estimateMessageTokens(m: ProtocolMessage): Long = messageChars(m) * 10 / 38

/** Token-Schaetzung fuer ein Nachrichten-Array (~3,8 Zeichen/Token plus fester Aufschlag). */
fun estimateTokens(messages: List<ProtocolMessage>): Long {
    // Summed as Long, so long histories with many images do not overflow.
    var chars = 0L
    // Each message is sized by messageChars, so images and tool calls count the same way as in
    // estimateMessageTokens.
    for (m in messages) chars += messageChars(m)
    // 10/38 is integer arithmetic for dividing by 3.8, and the division truncates. For example,
    // 380 characters give 100 tokens, plus 32 gives 132. An empty list gives 32.
    return chars * 10 / 38 + 32
}

/**
 * Token-Schaetzung fuer die mitgeschickten Tool-Definitionen: Name, Beschreibung und
 * Schema-JSON, ~4 Zeichen/Token plus fester Aufschlag.
 */
fun estimateToolTokens(tools: List<ToolDefinition>): Long {
    // Name, description and the schema's JSON text are summed. inputSchema.toString() gives the
    // compact JSON form, so the serialized schema length is what counts.
    val chars = tools.sumOf { (it.name.length + it.description.length + it.inputSchema.toString().length).toLong() }
    // Four characters per token with integer division. For example, 2000 characters give 500 + 16
    // = 516 tokens, and an empty tool list still gives 16.
    return chars / 4 + 16
}
