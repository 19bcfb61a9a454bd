package io.apis.ai.engine

import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.Skill
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * getSkills is called each time the skill tool definition is built, so skill changes show up in
 * the next definition without rebuilding the engine.
 */
class ChatEngine(
    private val getSkills: () -> List<Skill>,
) {

    // ── Skills & Tasks ──

    private fun skillToolDefinitions(): List<ToolDefinition> {
        // A skill must be both enabled and marked asTool to be listed. A disabled skill stays
        // hidden even when asTool is set.
        val skills = getSkills().filter { it.meta.enabled && it.meta.asTool }
        // With no qualifying skill, the "skill" tool is left out entirely rather than offered with
        // an empty list of choices.
        if (skills.isEmpty()) return emptyList()
        // Each enabled tool skill becomes one `"name" (description)` entry, joined by ", ". For
        // example, skills a and b with descriptions x and y give `"a" (x), "b" (y)`. The model
        // sees this list only through the tool description.
        val available = skills.joinToString(", ") { "\"${it.meta.name}\" (${it.meta.description})" }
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

    /**
     * This is a fixed set of four task tools, built fresh on every call and independent of which
     * skills exist.
     */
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
                    // parentTaskId is not listed under "required", so the model may omit it to
                    // create a top-level task.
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
                    put("completed", buildJsonObject {
                        put("type", JsonPrimitive("boolean"))
                        put("description", JsonPrimitive("true = completed, false = not completed"))
                    })
                })
                // Both fields are required, so a toggle always states the target completion value
                // instead of flipping the current one.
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
                    put("status", buildJsonObject {
                        put("type", JsonPrimitive("string"))
                        // The schema limits status to exactly these four strings. Any other value
                        // falls outside what the schema allows.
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
}
