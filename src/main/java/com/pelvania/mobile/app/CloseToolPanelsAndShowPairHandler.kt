/*
 * Only on the active surface, closes the pair chat's tool panels and then sets the conversation
 * mode state to PAIR. On an inactive surface, invoke does nothing.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.PairChatRouteCommandPort

private class CloseToolPanelsAndShowPairHandler(
    private val isActiveSurface: Boolean,
    private val pairChatCommandPort: PairChatRouteCommandPort,
    private val chatConversationModeDelegate: MutableState<ChatConversationMode>
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            pairChatCommandPort.closeToolPanels()
            chatConversationModeDelegate.value = ChatConversationMode.PAIR
        }
    }
}
