package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable

/** One question of an ask_questions call: multiple choice plus the free-text "Custom answer". */
data class Question(
    val id: String,
    val question: String,
    val header: String,
    val multiple: Boolean = false,
    val options: List<QuestionOption> = emptyList(),
)

/** The user's answer to one [Question]: the chosen option labels and/or a custom text. */
@Serializable
data class QuestionAnswer(
    val questionId: String,
    val selected: List<String> = emptyList(),
    val customAnswer: String? = null,
)

/**
 * Questions waiting for the user. The asking tool call suspends on [deferred] until the answers
 * are submitted; [currentPage] is the question tab shown.
 */
class QuestionRequest(val questions: List<Question>) {
    val deferred = CompletableDeferred<List<QuestionAnswer>>()
    var currentPage by mutableStateOf(0)
}
