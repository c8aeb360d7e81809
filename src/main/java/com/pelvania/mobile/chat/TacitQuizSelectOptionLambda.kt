/*
 * Option-click handler that records the tapped option's id in the shared selection state,
 * replacing any earlier choice.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class TacitQuizSelectOptionLambda(
    private val selectedOptionId: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(optionId: String) {
        selectedOptionId.value = optionId
    }
}
