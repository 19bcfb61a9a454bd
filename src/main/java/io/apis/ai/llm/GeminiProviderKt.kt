/*
 * Prepares tool JSON schemas for Gemini by recursively removing blocked keywords, and reads model
 * names and input-token limits from models API responses. sanitizeGeminiSchema walks objects and
 * arrays. After stripping, it prunes properties that became empty and trims `required` to match.
 * parseGeminiModels feeds both the `models` and `data` arrays through collectGeminiModelNames. A
 * body that fails to parse yields an empty list or null.
 */
@file:JvmName("GeminiProviderKt")

package io.apis.ai.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// JSON-Schema keys stripped (recursively) from a schema before it is handed to Gemini.
private val geminiSchemaBlockedKeys = setOf(
    "\$schema", "\$id", "\$ref", "\$defs", "definitions",
    "allOf", "anyOf", "oneOf", "not",
    "additionalProperties", "propertyNames", "patternProperties",
    "unevaluatedProperties", "minProperties", "maxProperties",
    "dependentRequired", "dependentSchemas",
    "contains", "minContains", "maxContains", "prefixItems", "unevaluatedItems",
    "contentEncoding", "contentMediaType", "examples",
    "readOnly", "writeOnly",
    "exclusiveMinimum", "exclusiveMaximum",
    "multipleOf", "minLength", "maxLength", "pattern",
    "uniqueItems", "const",
)

fun sanitizeGeminiSchema(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> {
        val cleaned = LinkedHashMap<String, JsonElement>()
        for ((k, v) in element) {
            if (k in geminiSchemaBlockedKeys) continue
            // The `properties` map is keyed by property names, not schema keywords, so each value
            // is sanitized directly. Recursing into the map itself would drop a property that
            // happens to be called `pattern` or `const`.
            cleaned[k] = if (k == "properties" && v is JsonObject) {
                JsonObject(v.mapValues { sanitizeGeminiSchema(it.value) })
            } else {
                sanitizeGeminiSchema(v)
            }
        }
        // After stripping, drop properties whose schema became an empty object
        // and any `required` entry that names a dropped property.
        val props = cleaned["properties"] as? JsonObject
        if (props != null) {
            val keptProps = LinkedHashMap<String, JsonElement>()
            for ((name, v) in props) {
                val cleanedValue = v as? JsonObject
                // Only object schemas that became empty are dropped. For example, a property whose
                // schema was just {"anyOf": [...]} sanitizes to {} and disappears, while
                // non-object values are kept.
                if (cleanedValue != null && cleanedValue.isEmpty()) continue
                keptProps[name] = v
            }
            // The map is replaced only when at least one property was removed.
            if (keptProps.size != props.size) {
                cleaned["properties"] = JsonObject(keptProps)
            }
            val required = cleaned["required"]
            // Example: with required ["a","b"] and property b dropped, the result is ["a"].
            // Non-primitive entries are skipped. Without a `properties` object, `required` is left
            // untouched.
            if (required is JsonArray && required.isNotEmpty()) {
                val filtered = required.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull
                }.filter { it in keptProps }
                cleaned["required"] = buildJsonArray {
                    filtered.forEach { add(it) }
                }
            }
        }
        JsonObject(cleaned)
    }
    is JsonArray -> buildJsonArray {
        element.forEach { add(sanitizeGeminiSchema(it)) }
    }
    else -> element
}

/**
 * Parst die Modellnamen (ohne Präfix `models/`) aus den Listen `models` und `data`
 * einer Models-Response, ohne Duplikate und sortiert.
 */
fun parseGeminiModels(body: String): List<String> {
    // Invalid JSON or a non-object root gives an empty list.
    val root = try { Json.parseToJsonElement(body).jsonObject } catch (_: Exception) { return emptyList() }
    val out = mutableListOf<String>()
    root["models"]?.jsonArray?.let { collectGeminiModelNames(out, it) }
    root["data"]?.jsonArray?.let { collectGeminiModelNames(out, it) }
    // Duplicates, including names present in both arrays, are removed before lexicographic
    // sorting.
    return out.distinct().sorted()
}

/**
 * Extrahiert das Input-Tokenlimit (`inputTokenLimit`) aus der Models-Response.
 * Gibt null zurück wenn kein Token-Limit vorhanden ist.
 */
fun parseGeminiModelContext(body: String): Int? {
    return try {
        val root = Json.parseToJsonElement(body).jsonObject
        // A missing or non-integer value gives null. A non-primitive value throws and is caught,
        // which also gives null.
        root["inputTokenLimit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
    } catch (_: Exception) { null }
}

private fun collectGeminiModelNames(out: MutableList<String>, list: JsonArray) {
    for (el in list) {
        val obj = el.jsonObject
        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
        // Entries without the `models/` prefix are ignored, so "models/abc" becomes "abc".
        if (name.startsWith("models/")) out.add(name.removePrefix("models/"))
    }
}
