/*
 * Text-change handler that stores each edit of the candidate text in shared state, without
 * changing it.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

private class TonePromptCandidateEditLambda(
    private val editedCandidate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        editedCandidate.value = text
    }
}
