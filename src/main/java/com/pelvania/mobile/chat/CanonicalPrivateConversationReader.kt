/*
 * Exposes the store's canonical private lookup as a key-to-state function, passing its nullable
 * result through unchanged.
 */
package com.pelvania.mobile.chat

internal class CanonicalPrivateConversationReader(
    private val receiver: AiChatConversationStore,
) : (String) -> AiChatConversationState? {
    override fun invoke(key: String): AiChatConversationState? =
        receiver.readCanonicalPrivate(key)
}
