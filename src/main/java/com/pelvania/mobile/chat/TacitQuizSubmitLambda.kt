/*
 * Submit handler that reads the current question's type and passes exactly one of the two answers
 * to onSubmitAnswer, with the other left null.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import kotlin.text.trim

internal class TacitQuizSubmitLambda(
    private val actorView: TacitQuizActorView,
    private val onSubmitAnswer: (String?, String?) -> Unit,
    private val selectedOptionId: MutableState<String?>,
    private val fillBlankAnswer: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val q = actorView.session.question
        // Fill-in questions send the typed answer; all others send the selected option.
        val isBlank = q?.type == TacitQuizQuestionType.GUESS_TARGET_FILL_BLANK
        onSubmitAnswer(
            if (isBlank) null else selectedOptionId.value,
            if (isBlank) fillBlankAnswer.value.trim() else null
        )
    }
}
