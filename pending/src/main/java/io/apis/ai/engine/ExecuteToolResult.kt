package io.apis.ai.engine

// Output callback that discards the text it is given.
internal suspend fun executeToolResult(text: String) {
}
