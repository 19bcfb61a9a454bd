/*
 * Builds the JSON Schema tool descriptions that let a language model create, toggle, delete and
 * re-status long-term plan entries. ChatEngine receives its repositories, engines and tool helpers
 * through its constructor and keeps them as read-only fields. The plan definitions here use none
 * of them, and a fresh list is built on each call. Each definition pairs a tool name with a
 * description for the model and an object schema whose "required" array names the arguments the
 * model must supply. The descriptions tell the model to take plan IDs from plan_create results or
 * the system reminder, not from the user.
 */
package io.apis.ai.engine

import io.apis.ai.llm.ToolDefinition
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every constructor dependency is a private val, so its wiring stays fixed for the lifetime of the
 * engine instance.
 */
class ChatEngine(
    private val providerRepository: ProviderRepository,
    private val conversationRepository: ConversationRepository,
    private val memoryEngine: MemoryEngine,
    private val skillEngine: SkillEngine,
    private val skillRepository: SkillRepository,
    private val documentEngine: DocumentEngine,
    private val learnedFactsRepository: LearnedFactsRepository,
    private val scheduledTaskScheduler: ScheduledTaskScheduler,
    private val mcpClientManager: McpClientManager,
    private val cliEngine: CliEngine,
    private val embedEngine: EmbedEngine,
    private val contextExtractor: ContextExtractor,
    private val base64ImageProvider: Base64ImageProvider,
    private val bgSettingsRepo: BackgroundExecutionSettingsRepository,
    private val scraperToolSupport: ScraperToolSupport,
    private val textRAGService: TextRAGService,
    private val agentDelegationTool: AgentDelegationTool,
) {
    // Tool definitions for the long-term plan tools (create, toggle, delete and set status).
    private fun planToolDefinitions(): List<ToolDefinition> = listOf(
        ToolDefinition(
            name = "plan_create",
            description = "Adds a long-term plan entry for a goal that spans several user messages (e.g. learn a topic, migrate a project). " +
                "The entry is saved with the conversation and survives new messages and compression. " +
                "Do NOT use it for steps you can finish in this response.",
            inputSchema = buildJsonObject {
                // The top-level "type": "object" means the arguments form one JSON object keyed by
                // the property names below.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("title", buildJsonObject {
                        put("type", "string")
                        put("description", "The plan entry title")
                    })
                    // parentPlanId is left out of "required", so a call without it makes a
                    // top-level entry. The schema types it only as a string, so nesting works only
                    // if the model passes an existing entry ID.
                    put("parentPlanId", buildJsonObject {
                        put("type", "string")
                        put("description", "Optional: ID of a parent plan entry if this should be a subtask (null for top-level entries)")
                    })
                })
                // Only title is required. For example, the arguments {"title": "Learn Rust"}
                // satisfy the schema with no parent given.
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
                    // This is declared as a JSON boolean, so the model is expected to send true or
                    // false rather than a string such as "yes".
                    put("completed", buildJsonObject {
                        put("type", "boolean")
                        put("description", "true = completed, false = not completed")
                    })
                })
                // Both planId and completed are required, so a call cannot flip the state
                // implicitly; the model must state the target value.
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
                // planId is the only argument, and the schema offers no option to spare subtasks
                // from the deletion.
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
                    put("status", buildJsonObject {
                        put("type", "string")
                        // The enum limits status to these four literal strings, so a value such as
                        // "done" falls outside the schema. The rule that only one entry may be in
                        // progress is stated only in the description text, because the schema
                        // cannot express it.
                        put("enum", buildJsonArray {
                            add(JsonPrimitive("pending"))
                            add(JsonPrimitive("in_progress"))
                            add(JsonPrimitive("completed"))
                            add(JsonPrimitive("cancelled"))
                        })
                        put("description", "The new status of the plan entry")
                    })
                })
                // Both fields are required, so every status change names one entry and one of the
                // enum values.
                put("required", buildJsonArray {
                    add(JsonPrimitive("planId"))
                    add(JsonPrimitive("status"))
                })
            }
        ),
    )

}
