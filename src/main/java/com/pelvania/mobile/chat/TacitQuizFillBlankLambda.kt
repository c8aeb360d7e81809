/*
 * Text-change handler that writes typed input into the shared fill-in answer state, truncating
 * long input instead of rejecting it.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import kotlin.text.take

internal class TacitQuizFillBlankLambda(
    private val fillBlankAnswer: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Fill-in answers are capped at 50 characters.
        fillBlankAnswer.value = it.take(50)
    }
}
