package io.apis.ai.llm

/** Fehlerantwort eines Providers; [statusCode] 0 heißt: keine HTTP-Antwort (Verbindungs- oder Stream-Fehler). */
class ApiHttpException(val statusCode: Int, message: String) : Exception(message)
