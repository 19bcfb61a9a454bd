package io.apis.ai.engine

import io.apis.ai.llm.ToolDefinition
import io.apis.ai.mcp.McpManager
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Builds the tool definitions offered to the model. The screenshot tools appear only when
 * screenshotsEnabled is true and the current model supports vision; otherwise that list is empty.
 */
class ChatEngine(
    private val mcpManager: McpManager,
    /** Whether the screenshot capability is enabled. */
    private val screenshotsEnabled: Boolean
) {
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
                    put("type", JsonPrimitive("object"))
                    // An empty properties object states that list_screens takes no arguments.
                    put("properties", buildJsonObject { })
                }
            ),
            ToolDefinition(
                name = "capture_screenshot",
                description = "Takes a screenshot of the desktop and returns it as an image you can see. " +
                    "Use it when the user asks you to look at their screen. Provide 'screen' with the index " +
                    "from list_screens; omit it to capture the primary screen.",
                inputSchema = buildJsonObject {
                    put("type", JsonPrimitive("object"))
                    // The screen property is not required. Leaving it out is valid and, according
                    // to the description, captures the primary screen.
                    put("properties", buildJsonObject {
                        put("screen", buildJsonObject {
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
            put("type", JsonPrimitive("object"))
            put("properties", buildJsonObject {
                put("type", buildJsonObject {
                    put("type", JsonPrimitive("string"))
                    // This enum limits the chart type to the four values listed in the tool
                    // description. Adding a chart type means updating both.
                    put("enum", buildJsonArray {
                        add(JsonPrimitive("bar")); add(JsonPrimitive("line"))
                        add(JsonPrimitive("scatter")); add(JsonPrimitive("pie"))
                    })
                    put("description", JsonPrimitive("The chart type"))
                })
                put("title", buildJsonObject { put("type", JsonPrimitive("string")); put("description", JsonPrimitive("Optional chart title")) })
                put("x", buildJsonObject {
                    put("type", JsonPrimitive("array"))
                    // The x items are strings even for numeric categories, so numbers on the x
                    // axis must be sent as text. The y items are plain numbers.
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
            // Only type, x and y are required. The schema cannot express that x and y have equal
            // length, so that rule exists only in the y description text.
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
            put("type", JsonPrimitive("object"))
            // There is no "required" list here, so a call may carry expression, expressions, both
            // or neither.
            put("properties", buildJsonObject {
                put("expression", buildJsonObject {
                    put("type", JsonPrimitive("string"))
                    // A variable defined in a single expression is not kept for later calls.
                    // Keeping values needs the batch form.
                    put("description", JsonPrimitive(
                        "A single expression to evaluate (plain infix or LaTeX math). Use " +
                            "\"name = expression\" to define a variable; without a batch the value is not kept."
                    ))
                })
                put("expressions", buildJsonObject {
                    put("type", JsonPrimitive("array"))
                    put("items", buildJsonObject { put("type", JsonPrimitive("string")) })
                    // Entries are order-dependent. A "name = expression" entry only affects the
                    // entries after it, so reordering the array can change results.
                    put("description", JsonPrimitive(
                        "Batch: several expressions evaluated at once and returned as a table. An entry " +
                            "\"name = expression\" defines a variable for all FOLLOWING entries (e.g. " +
                            "[\"h = 21/cos(15*pi/180)^2\", \"h/2\"]); order matters."
                    ))
                })
            })
        }
    )
}
