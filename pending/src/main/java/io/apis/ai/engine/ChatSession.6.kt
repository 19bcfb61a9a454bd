package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.RateLimitException
import io.apis.ai.llm.forRetryExhausted
import kotlinx.coroutines.delay

class ChatSession {

    // Runs a suspending block again after each rate-limit error, waiting the advised number of
    // seconds and reporting progress, until it succeeds or the retries are used up.
    private suspend fun <T> withRateLimitRetry(
        maxRetries: Int = 3,
        onRetry: () -> Unit = {},
        block: suspend () -> T,
    ): T {
        // With the default of 3, block runs up to four times; the fourth failure is rethrown.
        var attempts = 0
        while (true) {
            try {
                // Only rate-limit errors are retried; any other exception propagates immediately.
                return block()
            } catch (e: RateLimitException) {
                attempts++
                if (attempts > maxRetries) {
                    // Clear the countdown and attempt shown to the user before giving up, so no
                    // stale retry state stays visible.
                    setRateLimitRemaining(null)
                    setRateLimitAttempt(0)
                    log.error("API-Limit nach {} Versuchen erreicht, gebe auf", attempts)
                    throw e.forRetryExhausted(attempts)
                }
                setRateLimitAttempt(attempts)
                log.warn(
                    "API-Limit (429): warte {}s (Versuch {}/{})",
                    e.retryAfterSeconds, attempts, maxRetries,
                )
                setStatusText(I18n.strings.get("chat.statusRateLimit"))
                onRetry()
                // Count the wait down one second at a time so the remaining time can be shown.
                var remaining = e.retryAfterSeconds
                // A zero or negative advised wait retries at once.
                while (remaining > 0) {
                    setRateLimitRemaining(remaining)
                    delay(1_000)
                    remaining--
                }
                setRateLimitRemaining(null)
            }
        }
    }

}
