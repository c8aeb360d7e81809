/*
 * Adapts ChatMirrorStore.clear() into a no-argument Unit function for callers.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.chat.ChatMirrorStore

internal class FromContextClearChatMirror(
    private val store: ChatMirrorStore,
) : () -> Unit {
    override fun invoke() = store.clear()
}
