package io.apis.ai.engine

import io.apis.ai.charts.ChartRenderer
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Skill
import io.apis.ai.model.ToolExecution
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.MathResolver
import io.apis.ai.tools.ScreenCapture
import io.apis.ai.tools.ScriptTools
import io.apis.ai.tools.SecureShellTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

class ChatEngine(
    private val getSettings: () -> AppSettings,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val scriptTools: ScriptTools,
    private val getSkills: () -> List<Skill>,
    private val screenshotsEnabled: Boolean,
) {
    /**
     * Executes one tool call. Built-in handlers (screen / math / chart / skill) are
     * dispatched first; everything else goes to the local, shell, script or MCP
     * back ends matched by their tool-name prefix.
     *
     * @param onOutput sink for live output of script tools;
     *   `null` uses a default sink
     */
    suspend fun executeTool(
        name: String,
        argsJson: String,
        chatFolders: List<String>,
        onOutput: (suspend (String) -> Unit)? = null,
        shellSandboxed: Boolean = false,
        planMode: Boolean = false,
    ): ToolExecution {
        // Arguments are cut to 300 characters so large payloads do not flood the log.
        log.info("Tool-Ausführung: {} args={} planMode={}", name, argsJson.take(300), planMode)
        // The plan-mode check runs before every handler, built-ins included, so a blocked tool
        // never runs and the caller only gets the reason as an error result.
        if (planMode) {
            val reason = PlanModeRules.blockedReason(
                name = name,
                serverId = mcpServerIdOfTool(name),
                shellSandboxed = shellSandboxed,
                settings = getSettings(),
            )
            if (reason != null) {
                log.warn("Plan-Modus: Tool '{}' blockiert ({})", name, reason)
                return ToolExecution(reason, isError = true)
            }
        }
        if (screenshotsEnabled && name == "list_screens") {
            return try {
                val screens = ScreenCapture.listScreens()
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
                val screen = obj["screen"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                // A missing or non-integer "screen" value becomes null before the capture. The
                // capture runs on the IO dispatcher so it does not tie up the caller's thread.
                val result = withContext(Dispatchers.IO) { captureScreen(screen) }
                // The result is one string: "SCREENSHOT_IMAGE:", then the MIME type, summary and
                // base64 data, separated by colons.
                ToolExecution(
                    "SCREENSHOT_IMAGE:${result.image.mimeType}:${result.summary}:${result.image.base64}",
                    false,
                )
            } catch (e: Exception) {
                ToolExecution("Error capturing screenshot: ${e.message}", isError = true)
            }
        }
        if (name == "math_resolve") {
            return try {
                val obj = Json.parseToJsonElement(argsJson).jsonObject
                // Batch-Modus: "expressions" = Array von Ausdrücken →
                // eine Ergebnis-Tabelle. Einzel-Modus über "expression".
                val batch = obj["expressions"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() } }
                val single = obj["expression"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                when {
                    // Batch wins when both keys are present. Blank entries are dropped first, so
                    // an all-blank batch falls through to the single expression.
                    !batch.isNullOrEmpty() -> {
                        val outcomes = MathResolver.resolveBatch(batch)
                        log.debug(
                            "math_resolve batch: {} Ausdrücke, {} Fehler, {} symbolisch",
                            outcomes.size,
                            outcomes.count { it.kind == MathResolver.Kind.ERROR },
                            outcomes.count { it.kind == MathResolver.Kind.SYMBOLIC },
                        )
                        // The whole batch is flagged as an error if any one row failed, even when
                        // the other rows resolved.
                        ToolExecution(
                            MathResolver.formatBatchTable(outcomes),
                            isError = outcomes.any { it.kind == MathResolver.Kind.ERROR },
                        )
                    }
                    single != null -> {
                        val outcome = MathResolver.resolve(single)
                        log.debug("math_resolve: {} -> {} ({})", single, outcome.result, outcome.kind)
                        ToolExecution(outcome.render(), isError = outcome.kind == MathResolver.Kind.ERROR)
                    }
                    else -> ToolExecution("Error: provide 'expression' (single) or 'expressions' (batch).", isError = true)
                }
            } catch (e: Exception) {
                ToolExecution("Error resolving math expression: ${e.message}", isError = true)
            }
        }
        if (name == "create_chart") {
            return try {
                val obj = Json.parseToJsonElement(argsJson).jsonObject
                // This return leaves executeTool directly with the error, skipping the catch
                // below.
                val type = obj["type"]?.jsonPrimitive?.content ?: return ToolExecution("Error: type is required", isError = true)
                val title = obj["title"]?.jsonPrimitive?.content
                val xLabel = obj["xLabel"]?.jsonPrimitive?.content
                val yLabel = obj["yLabel"]?.jsonPrimitive?.content
                
                // x kann Strings oder Numbers als Array sein
                val xArray = obj["x"]?.jsonArray ?: return ToolExecution("Error: x (list of strings) is required", isError = true)
                // content turns numeric x values into their text form, so x is always a list of
                // strings.
                val x = xArray.map { it.jsonPrimitive.content }
                
                // y sind Werte als Array
                val yArray = obj["y"]?.jsonArray ?: return ToolExecution("Error: y (list of numbers) is required", isError = true)
                // Non-numeric y entries are dropped, so y can end up shorter than x before it
                // reaches the renderer.
                val y = yArray.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() }
                
                val result = ChartRenderer.render(type, title, x, y, xLabel, yLabel)
                ToolExecution("CHART_IMAGE:${result.summary}:${result.pngBase64}", isError = false)
            } catch (e: Exception) {
                ToolExecution("Error creating chart: ${e.message}", isError = true)
            }
        }
        if (name == "skill") {
            // Malformed JSON or a missing name gives null, which matches no skill and yields the
            // unknown-skill reply with "?".
            val skillName = try {
                Json.parseToJsonElement(argsJson).jsonObject["name"]?.jsonPrimitive?.contentOrNull
            } catch (_: Exception) { null }
            // A skill matches on a case-insensitive name or an exact id, and the first match in
            // list order wins.
            val skill = getSkills().firstOrNull {
                it.name.equals(skillName, ignoreCase = true) || it.id == skillName
            }
            return if (skill == null) {
                val available = getSkills()
                    .filter { it.meta.enabled && it.meta.asTool }
                    .joinToString(", ") { formatSkill(it) }
                ToolExecution(
                    "Unknown skill: ${skillName ?: "?"}. Available skills: $available",
                    isError = true,
                )
            } else {
                ToolExecution("# Skill: ${skill.name}\n\n${skill.body.trim()}", false)
            }
        }
        // Prefixes are tested in this order and the first match wins, so a name matching more than
        // one prefix goes to the earlier back end. Any name matching none, including screen tools
        // while screenshots are disabled, goes to MCP.
        val exec = try {
            when {
                name.startsWith(localTools.toolPrefix) -> {
                    val r = localTools.call(name, argsJson, chatFolders, shellSandboxed)
                    ToolExecution(r.content, r.isError)
                }
                name.startsWith(shellTools.toolPrefix) -> {
                    val r = shellTools.call(
                        name, argsJson,
                        sandboxed = shellSandboxed,
                        writeRoots = chatFolders,
                    )
                    ToolExecution(r.content, r.isError)
                }
                name.startsWith(scriptTools.toolPrefix) -> {
                    // A null onOutput becomes a no-op sink, so script output is discarded unless a
                    // sink is passed.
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
            // Falls back from a non-blank message to the exception's class name, then to a fixed
            // text. The model always gets some cause.
            val reason = e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName ?: "unbekannter Fehler"
            ToolExecution(
                "Werkzeug '$name' konnte nicht ausgeführt werden: $reason. " +
                    "Prüfe die Argumente (Pfade ohne Platzhalter wie * oder ?) und rufe das Tool erneut auf.",
                isError = true,
            )
        }
        log.debug("Tool-Ergebnis {}: isError={} images={} content={}", name, exec.isError, exec.images.size, exec.content.take(300))
        return exec
    }

}
