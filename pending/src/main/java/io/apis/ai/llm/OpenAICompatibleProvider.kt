package io.apis.ai.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val PREFILL_POLL_MS = 500L
private const val LLAMA_PROBE_TIMEOUT_MS = 2000L
/**
 * Counted in poll ticks, so at a PREFILL_POLL_MS of 500 this means 10 × 500 = 5000 ms; changing
 * the poll interval changes this spacing too.
 */
private const val LIVENESS_EVERY_TICKS = 10        // ~5s between liveness probes
private const val PREFILL_STALL_TIMEOUT_MS = 6 * 60_000L               // prefill stall limit: 6 minutes

// Fields servers use to advertise a model's max context window.
val CONTEXT_WINDOW_FIELDS = listOf("context_length", "context_window", "max_context_length", "max_model_len")

// llama.cpp `/slots` returns an array; we pick the first slot whose `is_processing` is true and pull its
// `n_prompt_tokens` (total prompt size) + `n_prompt_tokens_processed` (tokens fed so far).
fun parseSlotPromptCounters(body: String): Pair<Int, Int>? {
    // Input that is not JSON, or not an array, yields null instead of throwing.
    val arr = runCatching { Json.parseToJsonElement(body) as? JsonArray }.getOrNull() ?: return null
    for (e in arr) {
        val o = e as? JsonObject ?: continue
        // Accepts a boolean true or the string "true". A missing flag counts as not processing.
        val proc = o["is_processing"]?.jsonPrimitive?.let { it.booleanOrNull == true || it.contentOrNull == "true" } ?: false
        if (!proc) continue
        // The first processing slot that lacks a counter ends the search with null, and later
        // slots are not checked.
        val total = o["n_prompt_tokens"]?.jsonPrimitive?.intOrNull ?: return null
        val done  = o["n_prompt_tokens_processed"]?.jsonPrimitive?.intOrNull ?: return null
        if (total < 0 || done < 0) return null
        // Done comes first. For example, 1200 of 4800 prompt tokens yields (1200, 4800).
        return done to total
    }
    return null
}

// Ollama's `/api/show` carries the model's effective `num_ctx` when it was overridden via `PARAMETER num_ctx N`
// (appears in the `parameters` string), or the model's `context_length` in `model_info`. The `parameters` string
// wins when present; otherwise we walk `model_info` for the architecture-prefixed `*.context_length` key
// (e.g. `llama.context_length`, `qwen2.context_length`).
fun parseOllamaShowContext(body: String): Int? {
    // Malformed JSON or a non-object root throws here.
    val root = Json.parseToJsonElement(body).jsonObject
    val params = root["parameters"]?.jsonPrimitive?.contentOrNull
    if (params != null) {
        // For example, "num_ctx 8192" yields 8192. If there is no match, model_info is used.
        Regex("num_ctx\\s+(\\d+)").find(params)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
    }
    val info = root["model_info"]?.jsonObject ?: return null
    // Takes the first matching key only. A non-numeric value yields null even if another matching
    // key holds a number.
    return info.entries.firstOrNull { it.key.endsWith(".context_length") }?.value?.let {
        it.jsonPrimitive.contentOrNull?.toIntOrNull()
    }
}

// llama.cpp's `/props` reports `default_generation_settings.n_ctx`, the context window the running server was
// started with.
fun parseLlamaCppPropsContext(body: String): Int? {
    val root = Json.parseToJsonElement(body).jsonObject
    val n = root["default_generation_settings"]?.jsonObject?.get("n_ctx")?.jsonPrimitive ?: return null
    return n.contentOrNull?.toIntOrNull()
}

// Finds [model] in an OpenAI-style `/models` `data` array and returns the first positive integer value among
// [fields], in order.
fun parseOpenAiModelsContext(body: String, model: String, fields: List<String>): Int? {
    val root = Json.parseToJsonElement(body).jsonObject
    val data = root["data"]?.jsonArray ?: return null
    for (e in data) {
        val o = e.jsonObject
        if (o["id"]?.jsonPrimitive?.contentOrNull != model) continue
        for (f in fields) {
            // Zero, negative and non-numeric values fall through to the next field.
            o[f]?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
    }
    return null
}
fun parseOpenAiModelsContext(body: String, model: String, field: String): Int? =
    parseOpenAiModelsContext(body, model, listOf(field))

// Returns the ids of models in an OpenAI-style `/models` `data` array whose `input_modalities` contain "image".
fun parseOpenAiModelsVision(body: String): Set<String> {
    val root = Json.parseToJsonElement(body).jsonObject
    val out = mutableSetOf<String>()
    val data = root["data"]?.jsonArray ?: return out
    for (e in data) {
        val o = e.jsonObject
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: continue
        // A model without input_modalities is left out of the result.
        val modalities = o["input_modalities"]?.jsonArray ?: continue
        if (modalities.mapNotNull { it.jsonPrimitive.contentOrNull }.contains("image")) out += id
    }
    return out
}
