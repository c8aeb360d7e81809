/*
 * Converts the rendered pair chat state into a MobileVisibleChatState and publishes it to the
 * coordinator. When there is no coordinator, each call does nothing.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.chat.RenderedPairChatState

internal class VisibleChatPublisher(
    private val visibleChatCoordinator: MobileChatRefreshCoordinator?,
) : (RenderedPairChatState?) -> Unit {
    override fun invoke(state: RenderedPairChatState?) {
        // A null state is still published, with no thread id, a visible flag of false and an empty
        // list of message ids.
        visibleChatCoordinator?.publishVisibleChat(
            MobileVisibleChatState(
                state?.threadId,
                state != null,
                state?.messageIds.orEmpty(),
            ),
        )
    }
}
