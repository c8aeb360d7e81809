package com.pelvania.mobile.chat

import kotlin.jvm.internal.Ref

/** Replaces the tone prompt only if it is still the expected one, recording the claim. */
internal class ChatViewModelClaimToneAction(
    private val expectedPrompt: TonePreSendPrompt,
    private val claimed: Ref.BooleanRef,
    private val nextPrompt: TonePreSendPrompt?,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        // A prompt already replaced leaves the state as is and claimed unset, telling the caller
        // it lost.
        if (state.tonePrompt != expectedPrompt) return state
        claimed.element = true
        return state.copy(tonePrompt = nextPrompt, errorMessage = null)
    }
}
