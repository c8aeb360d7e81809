/*
 * Reads the chat mirror afresh on every call and returns its thread id.
 */
package com.pelvania.mobile.chat

internal class PairChatCurrentThreadIdReader internal constructor(
    private val chatMirrorStore: ChatMirrorStore,
) {
    internal operator fun invoke(): String = chatMirrorStore.read().threadId
}
