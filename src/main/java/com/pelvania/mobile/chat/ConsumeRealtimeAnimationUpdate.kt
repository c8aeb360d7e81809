/*
 * Adds the realtime animation keys to decisionWheelAnimationKeys when the state's thread matches
 * the merged thread, both ids trimmed; for another thread the state is unchanged.
 */
package com.pelvania.mobile.chat

internal class ConsumeRealtimeAnimationUpdate(
    private val mergedState: ChatThreadState,
    private val animationKeys: Set<String>
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        val isSameThread = state.threadId.trim() == mergedState.threadId.trim()
        return if (isSameThread) {
            state.copy(decisionWheelAnimationKeys = state.decisionWheelAnimationKeys + animationKeys)
        } else {
            state
        }
    }
}
