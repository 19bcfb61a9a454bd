package io.apis.ai.engine

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * A standard five-field cron evaluator - `minute hour day-of-month month day-of-week` - with `*`, `?`,
 * `,`, `-`, `/` and names-free numeric fields, Sunday = 0 (with 7 accepted as an alias). It answers one
 * question: when is the next minute after a given instant that the expression matches. No seconds,
 * no macros (`@daily`), no day/month names.
 *
 * Day matching follows the POSIX rule: when BOTH day-of-month and day-of-week are restricted, the job
 * fires when EITHER matches; when only one is restricted, that one alone matches. The search walks minute
 * by minute from the following minute and gives up after eight 366-day years of minutes, which bounds an
 * impossible expression instead of hanging.
 *
 * Pure and synchronous.
 */
object CronExpression {

    /** Eight 366-day years of minutes - the longest a walk may search before an expression is considered unsatisfiable. */
    private const val MAX_SEARCH_MINUTES = 4_216_320L

    /** True when [expression] parses as a five-field cron. */
    fun isValid(expression: String): Boolean = parse(expression) != null

    /**
     * The first whole minute after `fromEpochMillis` that matches [expression] in [zone], or null when the
     * expression is invalid or never fires within [MAX_SEARCH_MINUTES] (such as `0 0 30 2 *`).
     */
    fun nextAfter(expression: String, fromEpochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val parsed = parse(expression) ?: return null
        // Truncate, then add a minute, so the result is strictly after the start: from 10:00:00 or
        // 10:00:30 the first candidate is 10:01.
        var t = Instant.ofEpochMilli(fromEpochMillis).atZone(zone).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
        // 8 × 366 × 1440 = 4_216_320 minutes; an impossible expression costs that many match
        // checks before returning null.
        repeat(MAX_SEARCH_MINUTES.toInt()) {
            if (matches(parsed, t)) return t.toInstant().toEpochMilli()
            // plusMinutes follows the instant timeline, so local minutes skipped by a
            // daylight-saving gap are never tested and repeated ones are tested twice.
            t = t.plusMinutes(1)
        }
        return null
    }

    private class Parsed(
        val minute: CronField,
        val hour: CronField,
        val dayOfMonth: CronField,
        val month: CronField,
        val dayOfWeek: CronField,
    )

    private fun parse(expression: String): Parsed? {
        /**
         * Any run of whitespace separates fields; a blank expression splits into one empty field
         * and is rejected.
         */
        val fields = expression.trim().split(Regex("\\s+"))
        if (fields.size != 5) return null
        val minute = parseField(fields[0], min = 0, max = 59) ?: return null
        val hour = parseField(fields[1], min = 0, max = 23) ?: return null
        val dayOfMonth = parseField(fields[2], min = 1, max = 31) ?: return null
        val month = parseField(fields[3], min = 1, max = 12) ?: return null
        // Day-of-week accepts 0..7; 7 is folded onto 0 (Sunday) so both spellings test the same bit.
        val dayOfWeek = parseField(fields[4], min = 0, max = 6, tokenMax = 7, alias = { if (it == 7) 0 else it }) ?: return null
        return Parsed(minute, hour, dayOfMonth, month, dayOfWeek)
    }

    private fun matches(parsed: Parsed, t: ZonedDateTime): Boolean {
        if (!parsed.minute.contains(t.minute)) return false
        if (!parsed.hour.contains(t.hour)) return false
        if (!parsed.month.contains(t.monthValue)) return false
        val domMatches = parsed.dayOfMonth.contains(t.dayOfMonth)
        // 0 = Sunday in cron; Java's DayOfWeek is 1 = Monday..7 = Sunday.
        val dowMatches = parsed.dayOfWeek.contains(t.dayOfWeek.value % 7)
        return when {
            // When both are restricted either may match: `0 0 1 * 1` fires on the 1st and on every
            // Monday.
            parsed.dayOfMonth.isRestricted && parsed.dayOfWeek.isRestricted -> domMatches || dowMatches
            parsed.dayOfMonth.isRestricted -> domMatches
            parsed.dayOfWeek.isRestricted -> dowMatches
            else -> true
        }
    }

    /**
     * Parses one cron field into a value set. Grammar per comma-separated element: `*` (or `?`), a number,
     * `a-b`, or any of those with `/step`. [tokenMax] is the largest value the field's tokens may name
     * (7 for day-of-week) while [max] is the upper bound of the storage set - after [alias] folds 7 into 0
     * the two differ (day-of-week stores 0..6 but accepts 7). Returns null on malformed syntax or an
     * out-of-range value.
     */
    private fun parseField(
        raw: String,
        min: Int,
        max: Int,
        tokenMax: Int = max,
        alias: (Int) -> Int = { it },
    ): CronField? {
        val field = CronField(min, max, alias)
        var sawAny = false
        for (part in raw.split(",")) {
            val element = part.trim()
            // An empty element, as in `1,,2` or a trailing comma, makes the whole field invalid.
            if (element.isEmpty()) return null
            if (element == "*" || element == "?") {
                sawAny = true
                continue
            }
            // Split off an optional /step.
            val slash = element.indexOf('/')
            val step = if (slash >= 0) element.substring(slash + 1).toIntOrNull() ?: return null else 1
            val base = if (slash >= 0) element.substring(0, slash) else element
            val (from, to) = if (base == "*" || base == "?") {
                min to max
            } else {
                // A leading '-' leaves an empty start, so negative numbers are rejected.
                val dash = base.indexOf('-')
                if (dash >= 0) {
                    (base.substring(0, dash).toIntOrNull() ?: return null) to
                        (base.substring(dash + 1).toIntOrNull() ?: return null)
                } else {
                    val single = base.toIntOrNull() ?: return null
                    single to single
                }
            }
            // Checked against tokenMax so 7 passes for day-of-week. A zero step would loop
            // forever, and reversed ranges like `5-1` are rejected, not wrapped.
            if (step <= 0 || from !in min..tokenMax || to !in min..tokenMax || from > to) return null
            var value = from
            // Example: `10-30/7` adds 10, 17 and 24.
            while (value <= to) {
                field.add(value)
                value += step
            }
        }
        // A bare `*` or `?` anywhere in the list, as in `*,5`, triggers markAll after every
        // element has been added.
        if (sawAny) field.markAll()
        // A field that ended up holding no values is rejected.
        if (field.count == 0) return null
        return field
    }
}
