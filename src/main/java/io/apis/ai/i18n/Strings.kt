package io.apis.ai.i18n

/**
 * One language's worth of localized strings. Reads are keyed lookups
 * against a flat map; missing keys return a recognizable placeholder
 * `<key>` instead of throwing.
 *
 * Placeholders use `{0}`, `{1}`, ... - no MessageFormat tricks, no
 * locale-specific number formatting.
 */
class Strings(private val map: Map<String, String>) {
    /** Plain lookup; returns the key in angle brackets if missing. */
    operator fun get(key: String): String = map[key] ?: "<$key>"

    /** Substitutes positional placeholders `{0}`, `{1}`, ... with [args]. */
    fun format(key: String, vararg args: Any): String {
        val template = map[key] ?: return "<$key>"
        // With no args the template is returned untouched, and any "{0}" stays literal.
        if (args.isEmpty()) return template
        // An index with no matching arg keeps its placeholder text: with two args, "{2}" stays
        // "{2}".
        return PLACEHOLDER.replace(template) { match ->
            args.getOrNull(match.groupValues[1].toInt())?.toString() ?: match.value
        }
    }

    /**
     * Picks between a singular and a plural template based on [count]
     * and substitutes the placeholders. [count] is appended after [args],
     * so it is available as the placeholder with index `args.size`.
     */
    fun plural(keyOne: String, keyOther: String, count: Int, vararg args: Any): String {
        // Only count == 1 picks keyOne, so 0 uses keyOther. plural("a", "b", 3, "x") formats "b"
        // with {0}="x" and {1}=3.
        return format(if (count == 1) keyOne else keyOther, *args, count)
    }

    private companion object {
        val PLACEHOLDER = Regex("""\{(\d+)}""")
    }
}
