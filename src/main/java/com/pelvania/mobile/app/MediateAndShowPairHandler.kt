/*
 * Only on the active surface, closes the tool panels, runs the MEDIATE command on the chat view
 * model, and then sets the conversation mode to PAIR. Otherwise invoke has no effect.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.ChatViewModel
import com.pelvania.mobile.chat.PairChatPelvaniaCommand
import com.pelvania.mobile.chat.PairChatRouteCommandPort

internal class MediateAndShowPairHandler(
    private val isActiveSurface: Boolean,
    private val pairChatCommandPort: PairChatRouteCommandPort,
    private val chatViewModelDelegate: Lazy<ChatViewModel>,
    private val chatConversationModeDelegate: MutableState<ChatConversationMode>
) : () -> Unit {
    override fun invoke() {
        // The Lazy view model is touched only inside this branch, so an inactive surface never
        // resolves it.
        if (isActiveSurface) {
            pairChatCommandPort.closeToolPanels()
            chatViewModelDelegate.value.runPelvaniaCommand(PairChatPelvaniaCommand.MEDIATE)
            chatConversationModeDelegate.value = ChatConversationMode.PAIR
        }
    }
}
