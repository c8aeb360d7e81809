/*
 * Adapts the mirror store into a snapshot callback that saves each snapshot under the account id
 * fixed at construction.
 */
package com.pelvania.mobile.chat

private class ChatMirrorSaver(
    private val chatMirrorStore: ChatMirrorStore,
    private val sessionBoundAccountId: String,
) : (ChatMirrorSnapshot) -> Unit {
    override fun invoke(snapshot: ChatMirrorSnapshot) {
        chatMirrorStore.saveForAccount(
            expectedAccountId = sessionBoundAccountId,
            value = snapshot,
        )
    }
}
