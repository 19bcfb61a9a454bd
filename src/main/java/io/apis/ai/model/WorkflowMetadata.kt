/*
 * Expands {{...}} placeholders in metadata field values against a resolution context and
 * serializes the resulting map as pretty-printed JSON. resolveFields trims each key, drops blank
 * ones, and passes each value through resolveTemplate. resolveTemplate hands each placeholder's
 * trimmed expression to resolveExpression, and any placeholder that yields null stays as written.
 */
package io.apis.ai.model

import java.time.format.DateTimeFormatter
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object WorkflowMetadata {
    const val STORED_PREFIX = "metadata."
    const val STORED_ALT_PREFIX = "meta."
    /**
     * Captures the text between double braces, which may not contain braces itself, so "{{ a }} x
     * {{b}}" yields the two expressions "a" and "b".
     */
    private val templatePattern = Regex("""\{\{\s*([^{}]+?)\s*}}""")
    private val json = Json {
        prettyPrint = true
    }

    fun resolveTemplate(template: String, context: MetadataResolutionContext): String {
        if (template.isBlank()) return template
        return templatePattern.replace(template) { match ->
            val expression = match.groupValues[1].trim()
            // Unknown or unresolvable placeholders are left unchanged
            resolveExpression(expression, context) ?: match.value
        }
    }

    private fun resolveExpression(expr: String, context: MetadataResolutionContext): String? = when {
        // An unset environment variable returns null, so the placeholder is left as written.
        expr.startsWith("env:") -> System.getenv(expr.removePrefix("env:"))
        // Both prefixes read the same stored map, so {{metadata.k}} and {{meta.k}} resolve
        // identically, and a missing key keeps the placeholder.
        expr.startsWith(STORED_PREFIX) -> context.storedMetadata[expr.removePrefix(STORED_PREFIX)]
        expr.startsWith(STORED_ALT_PREFIX) -> context.storedMetadata[expr.removePrefix(STORED_ALT_PREFIX)]
        expr == "now_utc" -> context.now.toString()
        expr == "date_de" ->
            DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(context.zone).format(context.now)
        expr == "time_de" ->
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(context.zone).format(context.now)
        expr == "datetime_de" ->
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(context.zone).format(context.now)
        // If user.name is absent, this gives an empty string, so the placeholder is removed rather
        // than kept.
        expr == "user_id" -> System.getProperty("user.name") ?: ""
        expr == "workflow_id" -> context.workflowId
        expr == "workflow_title" -> context.workflowTitle
        expr == "run_id" -> context.runId
        expr == "input" || expr == "user_input" -> context.input
        else -> null
    }

    fun resolveFields(fields: List<MetadataField>, context: MetadataResolutionContext): Map<String, String> =
        fields
            .mapNotNull { field ->
                val key = field.key.trim()
                // Duplicate trimmed keys collapse in toMap, and the later field's value wins.
                if (key.isEmpty()) return@mapNotNull null
                key to resolveTemplate(field.value, context).trim()
            }
            .toMap()

    fun toJson(metadata: Map<String, String>): String =
        if (metadata.isEmpty()) "{}"
        else json.encodeToString<Map<String, String>>(metadata)
}
