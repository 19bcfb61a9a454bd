package io.apis.ai.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Returns max_input_tokens of the first entry whose id equals model exactly. An entry without an
 * integer value is skipped. Null if "data" is absent or nothing matches.
 */
fun parseAnthropicModelsContext(body: String, model: String): Int? {
    val data = Json.parseToJsonElement(body).jsonObject["data"]?.jsonArray ?: return null
    for (entry in data) {
        val obj = entry.jsonObject
        val id = obj["id"]?.jsonPrimitive?.contentOrNull
        if (id != model) continue
        obj["max_input_tokens"]?.jsonPrimitive?.intOrNull?.let { return it }
    }
    return null
}
