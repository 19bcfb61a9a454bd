package io.apis.ai.engine

/**
 * Checks a compression report (see [ChatEngine.summarize]): all [CompressionHeadings] present,
 * in order, each section with content. A report that deviates but still carries content
 * ([Result.hasSubstance]) may still be used; [Result.score] picks the better of two attempts.
 */
object SummaryValidator {

    data class Result(
        val missingHeadings: List<String>,
        val emptySections: List<String>,
        val outOfOrder: Boolean,
        val hasSubstance: Boolean,
    ) {
        val valid: Boolean get() = missingHeadings.isEmpty() && emptySections.isEmpty() && !outOfOrder && hasSubstance

        /** Headings found count twice, filled sections once; wrong order and no substance cost. */
        val score: Int get() = -2 * missingHeadings.size - emptySections.size -
            (if (outOfOrder) 1 else 0) - (if (hasSubstance) 0 else 10)
    }

    /**
     * [anchor] is the user's own text (e.g. the last request); a report that only repeats it has
     * no substance of its own.
     */
    fun validate(report: String, headings: List<String>, anchor: String?): Result {
        val lines = report.lines()
        // Line index of each heading: a line that, without markdown marks, starts with it.
        val positions = headings.associateWith { heading ->
            val key = normalize(heading)
            lines.indexOfFirst { key.isNotEmpty() && normalize(it).startsWith(key) }
        }
        val found = positions.filterValues { it >= 0 }
        val missing = headings.filter { positions[it]!! < 0 }
        val order = headings.mapNotNull { h -> found[h] }
        val outOfOrder = order.zipWithNext().any { (a, b) -> b <= a }
        val starts = found.values.sorted()
        val empty = found.filter { (heading, start) ->
            val end = starts.firstOrNull { it > start } ?: lines.size
            // Text on the heading line after the heading counts as section content.
            val sameLine = normalize(lines[start]).removePrefix(normalize(heading)).trim(' ', ':', '-')
            sameLine.isEmpty() && lines.subList(start + 1, end).none { normalize(it).isNotEmpty() }
        }.keys.toList()
        val headingLines = found.values.toSet()
        var body = lines.filterIndexed { i, _ -> i !in headingLines }.joinToString("\n")
        if (!anchor.isNullOrBlank()) body = body.replace(anchor.trim(), "")
        val hasSubstance = body.count { it.isLetterOrDigit() } > 0
        return Result(missing, empty, outOfOrder, hasSubstance)
    }

    private fun normalize(line: String): String =
        line.trim().trimStart('#', '*', '_', ' ', '-').replace("*", "").replace("_", "").trim()
}
