/*
 * Snapshot callback that discards every mirror snapshot it receives.
 */
package com.pelvania.mobile.chat

internal object IgnoreChatMirrorSnapshot : (ChatMirrorSnapshot) -> Unit {
    override fun invoke(snapshot: ChatMirrorSnapshot) = Unit
}
