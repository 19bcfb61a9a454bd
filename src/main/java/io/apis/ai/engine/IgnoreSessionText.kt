/*
 * Defines a private suspending function that ignores its string argument and returns Unit.
 */
package io.apis.ai.engine

private suspend fun ignoreSessionText(value: String) = Unit
