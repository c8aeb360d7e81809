/*
 * Private no-argument function object that marks the chat tab as opened on MainActivity.
 */
package com.pelvania.mobile

private class MarkChatTabOpenedReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.markChatTabOpened()
    }
}
