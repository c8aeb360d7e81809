/*
 * Callback that closes the pair chat tool panels and switches the shared conversation mode state
 * to PAIR, but only when it was built for the active surface.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.PairChatRouteCommandPort

internal class CloseToolPanelsAndSetPair(
    private val isActiveSurface: Boolean,
    private val pairChatCommandPort: PairChatRouteCommandPort,
    private val chatConversationMode: MutableState<ChatConversationMode>,
) : () -> Unit {
    override fun invoke() {
        // isActiveSurface is fixed at construction, so an instance built for an inactive surface
        // ignores every call.
        if (isActiveSurface) {
            pairChatCommandPort.closeToolPanels()
            chatConversationMode.value = ChatConversationMode.PAIR
        }
    }
}
