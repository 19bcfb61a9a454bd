/*
 * Checks CronExpression on five-field expressions in UTC. nextAfter returns the next matching
 * epoch millisecond strictly after the start, isValid rejects malformed fields, and nextAfter
 * gives null for an invalid expression.
 */
package io.apis.ai.engine

import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CronExpressionTest {
    private val utc = ZoneOffset.UTC
    /**
     * Converts a UTC wall-clock time to epoch milliseconds.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int, s: Int = 0) =
        LocalDateTime.of(y, mo, d, h, mi, s).toInstant(utc).toEpochMilli()

    @Test
    fun `next run is strictly after the start and follows steps`() {
        // A start that already matches is skipped, so 10:00 gives 10:15. From 10:14:59 the next
        // match is also 10:15.
        assertEquals(at(2026, 3, 4, 10, 15), CronExpression.nextAfter("*/15 * * * *", at(2026, 3, 4, 10, 0), utc))
        assertEquals(at(2026, 3, 4, 10, 15), CronExpression.nextAfter("*/15 * * * *", at(2026, 3, 4, 10, 14, 59), utc))
        // 10-30/7 gives 10, 17, 24
        assertEquals(at(2026, 3, 4, 11, 10), CronExpression.nextAfter("10-30/7 * * * *", at(2026, 3, 4, 10, 24), utc))
    }

    @Test
    fun `day of month and day of week both restricted fire on either`() {
        // 2026-03-04 is a Wednesday; next Monday is 03-09, the 1st is 04-01.
        assertEquals(at(2026, 3, 9, 0, 0), CronExpression.nextAfter("0 0 1 * 1", at(2026, 3, 4, 12, 0), utc))
        // Only day-of-week restricted: 7 means Sunday like 0.
        assertEquals(at(2026, 3, 8, 6, 30), CronExpression.nextAfter("30 6 * * 7", at(2026, 3, 4, 12, 0), utc))
    }

    @Test
    fun `malformed expressions are rejected`() {
        listOf("", "* * * *", "* * * * * *", "60 * * * *", "5-1 * * * *", "*/0 * * * *", "1,,2 * * * *", "-1 * * * *", "a * * * *")
            .forEach { assertFalse(CronExpression.isValid(it), it) }
        // "?" is accepted in a day field, and 7 is allowed at the top of the weekday range.
        assertTrue(CronExpression.isValid("*,5 0-23/2 ? 1-12 0-7"))
        assertNull(CronExpression.nextAfter("* * * *", at(2026, 1, 1, 0, 0), utc))
    }
}
