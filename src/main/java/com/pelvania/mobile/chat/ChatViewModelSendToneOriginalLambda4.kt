/*
 * State reducer that clears the tone prompt only while it still has this prompt's intentId and its
 * in-flight action is "send_original". When it does, it sets resolved so the caller can tell it
 * applied.
 */
package com.pelvania.mobile.chat

import kotlin.jvm.internal.Ref

internal class ChatViewModelSendToneOriginalLambda4(
    private val prompt: TonePreSendPrompt,
    private val resolved: Ref.BooleanRef,
) : Function1<ChatUiState, ChatUiState> {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        if (latestState.tonePrompt?.intentId != prompt.intentId ||
            latestState.tonePrompt?.actionInFlight != "send_original"
        ) {
            return latestState
        }
        resolved.element = true
        return latestState.copy(tonePrompt = null)
    }
}
