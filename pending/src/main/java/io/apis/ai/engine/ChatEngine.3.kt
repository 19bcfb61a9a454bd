package io.apis.ai.engine

import io.apis.ai.llm.ToolDefinition
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ChatEngine {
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
            put("type", "object")
            putJsonObject("properties") {
                // No minimum item count is set, so an empty questions array satisfies the schema.
                putJsonObject("questions") {
                    put("type", "array")
                    put("description", "List of questions the user should answer")
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("id") {
                                put("type", "string")
                                // Uniqueness is asked of the model in prose only. The schema does
                                // not check it, so repeated ids can arrive.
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
                            // No minimum length is set, so an empty options array is valid. The
                            // free-text answer is then the only choice left.
                            putJsonObject("options") {
                                put("type", "array")
                                putJsonObject("items") {
                                    put("type", "object")
                                    putJsonObject("properties") {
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
                                            // The schema does not limit how many options carry
                                            // true. One option, several or none may be flagged.
                                            put(
                                                "description",
                                                "Optional: Marks exactly this option as recommended. Omit or set to false if no option should be highlighted.",
                                            )
                                            put("default", JsonPrimitive(false))
                                        }
                                    }
                                    // Only "label" is required, so "description" and
                                    // "isRecommended" may be absent from any option and must be
                                    // read as optional.
                                    putJsonArray("required") {
                                        add(JsonPrimitive("label"))
                                    }
                                }
                                // Key order inside a JSON object carries no meaning, so this
                                // description may follow "items".
                                put(
                                    "description",
                                    "Answer options (without 'Custom answer' - it is added automatically)",
                                )
                            }
                            putJsonObject("multiple") {
                                put("type", "boolean")
                                put("description", "Whether multiple options may be selected")
                                put("default", JsonPrimitive(false))
                            }
                        }
                        // Only these four fields are required, so an item without "multiple"
                        // passes the schema. Readers of the arguments must treat a missing value
                        // as false, because a JSON Schema "default" is only an annotation and is
                        // never filled in.
                        putJsonArray("required") {
                            add(JsonPrimitive("id"))
                            add(JsonPrimitive("question"))
                            add(JsonPrimitive("header"))
                            add(JsonPrimitive("options"))
                        }
                    }
                }
            }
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
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("title") {
                    put("type", "string")
                    // The 3-5 word limit is a prompt hint only. No length constraint is set, so
                    // titles of any length, including empty, pass.
                    put("description", "Short title (3-5 words) for the conversation")
                }
            }
            putJsonArray("required") {
                add(JsonPrimitive("title"))
            }
        },
    )

}
