/*
 * Hands a session snapshot straight to the auth session store's save, with no result returned to
 * the caller.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class PairChatSessionSaver internal constructor(
    private val receiver: NativeAuthSessionStore,
) {
    internal operator fun invoke(snapshot: NativeAuthSessionSnapshot) {
        receiver.save(snapshot)
    }
}
