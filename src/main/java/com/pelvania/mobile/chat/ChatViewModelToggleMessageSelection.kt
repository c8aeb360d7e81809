/*
 * State updater that adds or removes one message key in the multi-select set. It does nothing
 * outside selection mode.
 */
package com.pelvania.mobile.chat

/** 在多选模式下勾选或取消勾选消息；一次最多选择 100 条。 */
class ChatViewModelToggleMessageSelection(
        private val messageKey: String,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        if (!state.selectionMode) {
            return state
        }
        val nextSelectedKeys =
                if (state.selectedMessageKeys.contains(messageKey)) {
                    state.selectedMessageKeys - messageKey
                } else {
                    // Removing a key is always allowed, but adding is refused at 100 keys. For
                    // example, a 101st selection leaves the set at 100 and shows a notice instead.
                    if (state.selectedMessageKeys.size >= 100) {
                        return state.copy(infoMessage = "一次最多选择 100 条消息。", errorMessage = null)
                    }
                    state.selectedMessageKeys + messageKey
                }
        return state.copy(selectedMessageKeys = nextSelectedKeys, infoMessage = null, errorMessage = null)
    }
}
