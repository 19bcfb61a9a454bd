/*
 * Routes one tool call from the model to its handler and reduces the outcome to a pair of result
 * text and an error flag. A call passes a profile check and, in plan mode, a plan-mode check.
 * Names with inline handling (history, chat title, questions, plan entries, tasks, charts) are
 * handled here, and every other name goes to `engine.executeTool`, with a second pass for the
 * approval marker. Shared state is the `conversation` variable, which is replaced by copies and
 * saved, plus `questionRequest` and `approvalRequest`, which stay set only while a user answer is
 * awaited.
 */
package io.apis.ai.engine

import android.content.Context
import io.apis.ai.charts.ChartRenderer
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.newMessageId
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.ScriptTools
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the conversation as a `var` because handlers build a changed copy and swap it in rather
 * than editing it in place.
 */
class ChatSession(
    private val context: Context,
    private var conversation: Conversation,
    private val engine: ChatEngine,
    private val getSettings: () -> AppSettings,
    private val onConversationChanged: suspend (Conversation) -> Unit
) {
    /**
     * Used here only to delete a file once an approval marker has been resolved.
     */
    private val localTools = LocalFolderTools(engine, this.context)
    /**
     * Used here only for its tool-name prefix, which decides whether a call streams live output.
     */
    private val scriptTools = ScriptTools(engine, this.context)

    /**
     * Returns the tool's text and `true` when that text should be treated as an error. Any images
     * the engine returns are appended to `imagesOut` for the caller, and the returned pair holds
     * only text.
     */
    private suspend fun handleToolExecutionRaw(
        call: ProtocolToolCall,
        imagesOut: MutableList<ImageAttachment>
    ): Pair<String, Boolean> {
        // A non-null message from `profileBlockedTool` ends the call as an error before any other
        // check, including plan mode.
        profileBlockedTool(call.name)?.let { return it to true }

        // Plan-mode rules get the tool's MCP server id, the effective sandbox flag and the current
        // settings; any non-null reason is returned as the error text.
        if (conversation.planMode) {
            val denied = PlanModeRules.blockedReason(
                toolName = call.name,
                mcpServerId = engine.mcpServerIdOfTool(call.name),
                shellSandboxEnabled = effectiveShellSandboxEnabled(),
                settings = getSettings()
            )
            if (denied != null) {
                log.warn("Plan-Modus: Tool '{}' blockiert (conv={})", call.name, id)
                return denied to true
            }
        }

        // History and stored-result reads are delegated, and their pairs are returned unchanged.
        if (call.name == "history_read") {
            return handleHistoryRead(call.argumentsJson)
        }
        if (call.name == "history_search") {
            return handleHistorySearch(call.argumentsJson)
        }
        if (call.name == "history_overview") {
            return handleHistoryOverview(call.argumentsJson)
        }
        if (call.name == "tool_result_read") {
            return handleToolResultRead(call.argumentsJson)
        }
        // Arguments are parsed inside `try`, so malformed JSON or a non-object payload becomes an
        // error result instead of an exception.
        if (call.name == "set_chat_title") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val rawTitle = args["title"]?.jsonPrimitive?.content
                    ?: return "Error: title is required" to true

                // Example: `"## Mid-year plan?"` loses `#` and `-` to give `" Midyear plan?"`, is
                // trimmed, loses the trailing `?` and ends as `"Midyear plan"`. The suffixes are
                // stripped once each in a fixed order, so `"Done?."` becomes `"Done"` while
                // `"Done.?"` stays `"Done."`. A result that ends up blank falls back to the
                // default title.
                val cleanTitle = rawTitle
                    .replace(Regex("[#*_`>\\-~|\"]+"), "") // remove markdown + quotes
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .removeSuffix(":")
                    .removeSuffix(".")
                    .removeSuffix("?")
                    .removeSuffix("!")
                    .take(32)
                    .trim()
                    .ifBlank { "Neue Konversation" }

                // The title only changes while the conversation still has the default title.
                // Otherwise the tool still answers "Title set" with no error and nothing is
                // stored.
                if (conversation.title == "Neue Konversation") {
                    val titleMsg = StoredMessage(
                        id = newMessageId("title"),
                        role = MessageRole.SYSTEM,
                        content = "Chat title updated to: $cleanTitle",
                        compactSummary = "Title updated",
                        kind = MessageKind.NORMAL
                    )
                    // The new title, an added system message recording it and a fresh timestamp go
                    // in as one copy, which is then saved.
                    conversation = conversation.copy(
                        title = cleanTitle,
                        messages = conversation.messages + titleMsg,
                        updatedAtMillis = System.currentTimeMillis()
                    )
                    saveConversation()
                }

                "Title set: $cleanTitle" to false
            } catch (e: Exception) {
                "Error setting title: ${e.message}" to true
            }
        }

        // The `return` statements inside these `map` lambdas are non-local, because `map` is
        // inline. The first missing id, text, header, option label or options array ends the whole
        // call with that error.
        if (call.name == "ask_questions") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val questionsArray = args["questions"]?.jsonArray
                    ?: return "Error: questions array is required" to true

                val questions = questionsArray.map { qElem ->
                    val qObj = qElem.jsonObject
                    Question(
                        id = qObj["id"]?.jsonPrimitive?.content ?: return "Error: question id is required" to true,
                        question = qObj["question"]?.jsonPrimitive?.content ?: return "Error: question text is required" to true,
                        header = qObj["header"]?.jsonPrimitive?.content ?: return "Error: header is required" to true,
                        multiple = qObj["multiple"]?.jsonPrimitive?.content?.toBoolean() ?: false,
                        options = qObj["options"]?.jsonArray?.map { optElem ->
                            val optObj = optElem.jsonObject
                            QuestionOption(
                                label = optObj["label"]?.jsonPrimitive?.content ?: return "Error: option label is required" to true,
                                description = optObj["description"]?.jsonPrimitive?.content ?: "",
                                isRecommended = optObj["isRecommended"]?.jsonPrimitive?.content?.toBoolean() ?: false
                            )
                        } ?: return "Error: options array is required" to true
                    )
                }

                // The pending request is published so it can be answered elsewhere, and `await`
                // suspends this call until its deferred completes.
                val req = QuestionRequest(questions)
                questionRequest = req
                val answers = req.deferred.await()
                questionRequest = null
                val answersJson = Json.encodeToString(ListSerializer(QuestionAnswer.serializer()), answers)
                "Questions answered:\n$answersJson" to false
            } catch (e: CancellationException) {
                questionRequest = null
                throw e
            } catch (e: Exception) {
                questionRequest = null
                "Error asking questions: ${e.message}" to true
            }
        }

        if (call.name == "plan_create") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val title = args["title"]?.jsonPrimitive?.content
                    ?: return "Error: title is required" to true
                // A JSON null arrives here as the text "null", and `takeIf` turns it back into no
                // parent.
                val parentPlanId = args["parentPlanId"]?.jsonPrimitive?.content
                    ?.takeIf { it != "null" }
                val planId = createPlanTask(title, parentPlanId)
                "Long-term plan entry created: '$title' with plan ID '$planId'. It persists across user messages; update it as work progresses." to false
            } catch (e: Exception) {
                "Error creating plan entry: ${e.message}" to true
            }
        }

        if (call.name == "plan_delete") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val planId = args["planId"]?.jsonPrimitive?.content
                    ?: return "Error: planId is required" to true

                // An id not found by `containsPlanTaskId` is rejected before any change is made.
                if (!containsPlanTaskId(planId)) return unknownPlanIdError(planId) to true
                deletePlanTask(planId)
                "Plan entry '$planId' deleted" to false
            } catch (e: Exception) {
                "Error deleting plan entry: ${e.message}" to true
            }
        }

        if (call.name == "plan_toggle") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val planId = args["planId"]?.jsonPrimitive?.content
                    ?: return "Error: planId is required" to true

                if (!containsPlanTaskId(planId)) return unknownPlanIdError(planId) to true
                // The id is checked before `completed`, so an unknown id is reported even if
                // `completed` is missing. A present but non-"true" value means not completed.
                val completed = args["completed"]?.jsonPrimitive?.content?.toBoolean()
                    ?: return "Error: completed is required" to true

                togglePlanTask(planId, completed)
                "Plan entry '$planId' ${if (completed) "marked as completed" else "set to not completed"}" to false
            } catch (e: Exception) {
                "Error toggling plan entry: ${e.message}" to true
            }
        }

        if (call.name == "plan_set_status") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val planId = args["planId"]?.jsonPrimitive?.content
                    ?: return "Error: planId is required" to true

                if (!containsPlanTaskId(planId)) return unknownPlanIdError(planId) to true
                // Status names are matched after uppercasing, so "in_progress" finds the
                // `IN_PROGRESS` entry, and matching is exact apart from case.
                val statusStr = args["status"]?.jsonPrimitive?.content?.uppercase()
                    ?: return "Error: status is required" to true
                val status = TaskStatus.entries.find { it.name == statusStr }
                    ?: return "Error: unknown status '$statusStr' (valid: pending, in_progress, completed, cancelled)" to true

                setPlanTaskStatus(planId, status)
                "Plan entry '$planId' set to status '$statusStr'" to false
            } catch (e: Exception) {
                "Error setting plan status: ${e.message}" to true
            }
        }

        // The task tools repeat the plan-entry tools' parsing and checks, but use the task id
        // helpers and the task storage calls.
        if (call.name == "task_create") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val title = args["title"]?.jsonPrimitive?.content
                    ?: return "Error: title is required" to true
                val parentTaskId = args["parentTaskId"]?.jsonPrimitive?.content
                    ?.takeIf { it != "null" }
                val taskId = createTask(title, parentTaskId)
                "Task created: '$title' with task ID '$taskId'." to false
            } catch (e: Exception) {
                "Error creating task: ${e.message}" to true
            }
        }

        if (call.name == "task_delete") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val taskId = args["taskId"]?.jsonPrimitive?.content
                    ?: return "Error: taskId is required" to true

                if (!containsTaskId(taskId)) return unknownTaskIdError(taskId) to true
                deleteTask(taskId)
                "Task '$taskId' deleted" to false
            } catch (e: Exception) {
                "Error deleting task: ${e.message}" to true
            }
        }

        if (call.name == "task_set_status") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val taskId = args["taskId"]?.jsonPrimitive?.content
                    ?: return "Error: taskId is required" to true

                // An unknown task id is reported before the status is read, so an id error comes
                // first when both are wrong.
                if (!containsTaskId(taskId)) return unknownTaskIdError(taskId) to true
                val statusStr = args["status"]?.jsonPrimitive?.content?.uppercase()
                    ?: return "Error: status is required" to true
                val status = TaskStatus.entries.find { it.name == statusStr }
                    ?: return "Error: unknown status '$statusStr' (valid: pending, in_progress, completed, cancelled)" to true

                setTaskStatus(taskId, status)
                "Task '$taskId' set to status '$statusStr'" to false
            } catch (e: Exception) {
                "Error setting task status: ${e.message}" to true
            }
        }

        if (call.name == "task_toggle") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val taskId = args["taskId"]?.jsonPrimitive?.content
                    ?: return "Error: taskId is required" to true

                // `completed` follows the same rule as in `plan_toggle`: missing is an error, and
                // anything but "true" means false.
                if (!containsTaskId(taskId)) return unknownTaskIdError(taskId) to true
                val completed = args["completed"]?.jsonPrimitive?.content?.toBoolean()
                    ?: return "Error: completed is required" to true

                toggleTask(taskId, completed)
                "Task '$taskId' ${if (completed) "marked as completed" else "set to not completed"}" to false
            } catch (e: Exception) {
                "Error toggling task: ${e.message}" to true
            }
        }

        // Title and axis labels are optional and go to the renderer as null when absent; only
        // `type`, `x` and `y` are required.
        if (call.name == "create_chart") {
            return try {
                val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
                val type = args["type"]?.jsonPrimitive?.content
                    ?: return "Error: type is required" to true
                val title = args["title"]?.jsonPrimitive?.content
                val xLabel = args["xLabel"]?.jsonPrimitive?.content
                val yLabel = args["yLabel"]?.jsonPrimitive?.content

                val xArray = args["x"]?.jsonArray
                    ?: return "Error: x (list of strings) is required" to true
                // Each x element must be a JSON primitive; an array or object element throws, and
                // the catch below returns it as a chart error.
                val x = xArray.map { it.jsonPrimitive.content }

                val yArray = args["y"]?.jsonArray
                    ?: return "Error: y (list of numbers) is required" to true
                // Non-numeric or null y values are dropped silently, so y can end up shorter than
                // x. For example, x `["a","b","c"]` with y `[1,"n/a",3]` gives y `[1.0, 3.0]`.
                val y = yArray.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() }

                // The result text is `CHART_IMAGE:` followed by the summary, a colon and the PNG
                // as Base64, all joined into one string.
                val result = ChartRenderer.render(type, title, x, y, xLabel, yLabel)
                "CHART_IMAGE:" + result.summary + ":" + result.pngBase64 to false
            } catch (e: Exception) {
                "Error creating chart: ${e.message}" to true
            }
        }

        // Live state of this tool call in the message currently being generated
        val liveToolCall = liveMessage?.toolCalls?.firstOrNull { it.id == call.id }
        // Only tools whose names begin with the script prefix stream output lines into the live
        // tool call. When no live entry matches the call id, those lines are dropped.
        val onLog: (suspend (String) -> Unit)? = if (call.name.startsWith(scriptTools.getToolPrefix()))
            { line -> liveToolCall?.appendOutput(line) } else null
        // The conversation's folders, the effective sandbox flag and the plan-mode flag are passed
        // to every engine-run tool, and script tools also get the log callback.
        val executionResult = engine.executeTool(
            name = call.name,
            argumentsJson = call.argumentsJson,
            folders = conversation.chatFolders,
            onLog = onLog,
            shellSandboxEnabled = effectiveShellSandboxEnabled(),
            planMode = conversation.planMode,
        )

        var resultContent = executionResult.content
        var isError = executionResult.isError

        if (executionResult.images.isNotEmpty()) {
            imagesOut.addAll(executionResult.images)
        }

        // Hinweis ans Modell, falls es stattdessen shell_cmd genutzt hat
        if (call.name == "shell_cmd" && !isError) {
            // Only successful `shell_cmd` results pass through `maybeShellToolHint`, which gets
            // both the output and the original arguments.
            resultContent = maybeShellToolHint(resultContent, call.argumentsJson)
        }

        // Handle Approval Requirements
        if (resultContent.startsWith("REQUIRES_APPROVAL:")) {
            // `limit = 3` keeps any further colons inside the path. For example,
            // `REQUIRES_APPROVAL:delete_file:/a/b:c.txt` gives action `delete_file` and path
            // `/a/b:c.txt`. A marker with fewer parts is returned unchanged as the result.
            val parts = resultContent.split(":", limit = 3)
            if (parts.size == 3) {
                val action = parts[1]
                val filePath = parts[2]

                // Bypass confirmation when user has pre-authorized file deletion
                if (action == "delete_file" && getSettings().allowAIDeleteFiles) {
                    log.info("Datei-Löschung automatisch genehmigt (allowAIDeleteFiles=true): {}", filePath)
                    // The deletion runs with the same folders and sandbox flag that the tool call
                    // itself used.
                    val delResult = localTools.deleteFile(filePath, conversation.chatFolders, effectiveShellSandboxEnabled())
                    resultContent = delResult.content
                    isError = delResult.isError
                } else {
                    log.info("Approval erforderlich für {}: {}", action, filePath)
                    // The request stays published only while `await` suspends. The `finally`
                    // clears it on approval, rejection, failure or cancellation alike.
                    val req = ApprovalRequest(action, filePath)
                    approvalRequest = req
                    val isApproved = try {
                        req.deferred.await()
                    } finally {
                        approvalRequest = null
                    }

                    // `delete_file` is the only action this code can carry out after approval; any
                    // other approved action is reported as an error.
                    if (isApproved) {
                        when (action) {
                            "delete_file" -> {
                                val delResult = localTools.deleteFile(filePath, conversation.chatFolders, effectiveShellSandboxEnabled())
                                resultContent = delResult.content
                                isError = delResult.isError
                            }
                            else -> {
                                resultContent = "Unknown approval action: $action"
                                isError = true
                            }
                        }
                    } else {
                        // A rejection goes back to the model as an error result, not as an
                        // exception.
                        resultContent = "Action rejected by user"
                        isError = true
                    }
                }
            }
        }

        // Engine results that carry no approval marker reach this point unchanged, except for the
        // shell hint.
        return resultContent to isError
    }

}
