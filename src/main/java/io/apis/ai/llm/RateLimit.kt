package io.apis.ai.llm

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.HTTP")

/**
 * Wickelt eine RateLimitException in die endgültige Meldung ein, nachdem der
 * automatische Retry-Lauf ausgeschöpft wurde.
 */
fun RateLimitException.forRetryExhausted(retries: Int): RateLimitException =
    RateLimitException(
        retryAfterSeconds = retryAfterSeconds,
        message = "API-Limit erreicht - automatischer Neustart fehlgeschlagen " +
            "($retries Versuche). Bitte warte ${retryAfterSeconds}s und sende die " +
            "Nachricht erneut.",
    )

/**
 * Prüft eine HTTP-Antwort auf Rate-Limit-Verletzung (HTTP 429) und wirft dann
 * eine [RateLimitException] mit dem erwarteten Wartezeit-Hinweis.
 *
 * Sucht die Wartezeit an gängigen Stellen:
 *  - `Retry-After` Header (Sekunden oder Zeitdauer)
 *  - `x-ratelimit-reset` Header (Unix-Timestamp in Sekunden)
 *  - `x-ratelimit-reset-requests` / `x-ratelimit-reset-tokens` Header (Zeitdauer)
 *  - Sekundenangabe im Body, per Regex gesucht.
 * Ohne Angabe werden 30 Sekunden angenommen.
 */
suspend fun HttpResponse?.throwIfRateLimited() {
    if (this == null) return
    if (status.value != 429) return

    // Header order sets precedence: Retry-After wins over x-ratelimit-reset, which wins over the
    // reset-requests/-tokens headers, and the body is read only when no header applies.
    var waitSec: Long? = parseRetryAfterSeconds(this)

    // An unknown wait still yields 30 s in the exception, but the message then names no delay.
    throw RateLimitException(
        retryAfterSeconds = waitSec ?: 30L,
        message = buildString {
            append("API-Limit erreicht (429).")
            if (waitSec != null) append(" Erneuter Versuch in ${waitSec}s.")
        },
    )
}

/**
 * Prüft eine HTTP-Antwort auf einen Fehler-Status (nicht 2xx) und wirft dann
 * eine [ApiHttpException] mit deutscher, nutzerlesbarer Meldung.
 */
suspend fun HttpResponse?.throwIfHttpError() {
    if (this == null) return
    val code = status.value
    if (code in 200..299) return
    // A 429 goes through throwIfRateLimited, which always throws for it. The caller then gets a
    // RateLimitException carrying a wait time, not an ApiHttpException.
    if (status.value == 429) {
        throwIfRateLimited()
        return
    }
    // An unreadable body becomes empty, so the message simply carries no provider detail.
    val body = try {
        bodyAsText()
    } catch (_: Exception) {
        ""
    }
    throw httpErrorException(status.value, body)
}

/**
 * Baut eine sprechende [ApiHttpException] aus Status und Fehler-Body.
 *
 * Verbreitete Fälle: 401 = ungültiger/fehlender Key, 402 = kostenpflichtige Option,
 * 403 = fehlende Berechtigung, 404 = falscher Endpoint (Base URL),
 * 5xx = Provider-/Serverproblem. Die Original-
 * meldung des Providers (falls vorhanden) wird angehängt.
 */
fun httpErrorException(statusCode: Int, body: String): ApiHttpException {
    // Die Provider-Antwort (gekürzt) immer ins Log.
    log.warn("HTTP {} vom Provider, Antwort: {}", statusCode, body.take(300).ifBlank { "<leer>" })
    // Empty when the body yields no message, so the text then ends right after the status
    // sentence.
    val detail = providerErrorMessage(body)?.let { ": $it" } ?: ""
    val message = when (statusCode) {
        401 -> "Nicht autorisiert (401) - bitte den API-Key für diesen Provider prüfen.$detail"
        402 -> "Aktion erfordert ein kostenpflichtiges Abo (402) beim Provider.$detail"
        403 -> "Zugriff verweigert (403) - der API-Key hat keine Berechtigung für diese Ressource.$detail"
        404 -> "Endpoint nicht gefunden (404) - Base URL des Providers prüfen.$detail"
        in 500..599 -> "Serverfehler ($statusCode) beim Provider - bitte später erneut versuchen.$detail"
        else -> "Provider-Fehler (HTTP $statusCode).$detail"
    }
    return ApiHttpException(statusCode, message)
}

/**
 * Holt eine lesbare Fehlermeldung aus dem Provider-Body. Unterstützt
 * `{"error": {"message": ...}}` genauso wie eine
 * flache `{"message": ...}`- oder `{"error": "..."}`-Struktur.
 */
private fun providerErrorMessage(body: String): String? {
    if (body.isBlank()) return null
    return try {
        // Any failure lands in the catch and yields null, including jsonPrimitive on an object- or
        // array-valued message.
        val root = Json.parseToJsonElement(body)
        val msg = when (root) {
            is JsonObject -> {
                val error = root["error"]
                when {
                    error is JsonObject -> error["message"]?.jsonPrimitive?.contentOrNull
                    error is JsonPrimitive -> error.contentOrNull
                    else -> null
                } ?: root["message"]?.jsonPrimitive?.contentOrNull
            }
            is JsonPrimitive -> root.contentOrNull
            else -> null
        }
        // Messages longer than 160 chars are cut to 160 plus an ellipsis, e.g. 200 chars become
        // 161.
        msg?.takeIf { it.isNotBlank() }?.let {
            if (it.length > 160) it.take(160) + "…" else it
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Liest die Sekunden, nach denen wieder Requests erlaubt sind, aus den
 * Rate-Limit-Headern bzw. dem Body.
 */
suspend fun parseRetryAfterSeconds(response: HttpResponse): Long? {
    // Retry-After
    response.headers["Retry-After"]?.let { raw ->
        parseDuration(raw)?.let { return it }
    }
    // x-ratelimit-reset (Unix-Timestamp)
    response.headers["x-ratelimit-reset"]?.toLongOrNull()?.let { epoch ->
        val now = System.currentTimeMillis() / 1000
        // A reset time that is now or already past still gives 1 s, never zero or negative.
        return (epoch - now).coerceAtLeast(1L)
    }
    // x-ratelimit-reset-requests / -reset-tokens sind Zeitdauern
    response.headers["x-ratelimit-reset-requests"]?.let { raw ->
        parseDuration(raw)?.let { return it }
    }
    response.headers["x-ratelimit-reset-tokens"]?.let { raw ->
        parseDuration(raw)?.let { return it }
    }
    // Body-Parse (z.B. "Retry after 30 seconds")
    val body = try {
        response.bodyAsText()
    } catch (_: Exception) {
        // Without a readable body no wait is known, and throwIfRateLimited falls back to 30 s.
        return null
    }
    // Takes the first number followed by "second(s)" or "sekunden", e.g. "Retry after 30 seconds"
    // gives 30, and 0 becomes 1.
    Regex("(\\d+)\\s*(?:seconds?|sekunden)", RegexOption.IGNORE_CASE)
        .find(body)?.groupValues?.get(1)?.toLongOrNull()?.let { return it.coerceAtLeast(1L) }
    return null
}

/**
 * Parst Zeitdauern wie "1m23s", "60" oder "2h" in Sekunden.
 */
fun parseDuration(raw: String): Long? {
    // A bare number counts as seconds, with 0 or negative clamped to 1, e.g. "60" gives 60.
    val trimmed = raw.trim()
    // Reine Zahl -> direkt Sekunden
    trimmed.toLongOrNull()?.let { return it.coerceAtLeast(1L) }
    // Zeit-Kombinationen: 1m23s, 2h30m, ...
    val parts = Regex("(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?")
        .matchEntire(trimmed) ?: return null
    // Units must appear in d, h, m, s order and missing groups count as 0, e.g. "1m23s" gives 83
    // and "2h30m" gives 9000.
    val days = parts.groupValues[1].toLongOrNull() ?: 0
    val hours = parts.groupValues[2].toLongOrNull() ?: 0
    val minutes = parts.groupValues[3].toLongOrNull() ?: 0
    val seconds = parts.groupValues[4].toLongOrNull() ?: 0
    val total = days * 86400 + hours * 3600 + minutes * 60 + seconds
    // All-zero input such as "0s", or input without any unit, returns null rather than a
    // one-second wait.
    return if (days + hours + minutes + seconds != 0L) total.coerceAtLeast(1L) else null
}
