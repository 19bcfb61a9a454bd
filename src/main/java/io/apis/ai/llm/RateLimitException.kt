package io.apis.ai.llm

/** HTTP 429 eines Providers; [retryAfterSeconds] ist die Wartezeit bis zum nächsten Versuch. */
class RateLimitException(val retryAfterSeconds: Long, message: String) : Exception(message)
