/*
 * Passes a session snapshot to the API client's refreshSession and returns its result; nothing
 * here persists it, which PairChatSessionSaver does.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class PairChatRefreshSessionCall internal constructor(
    private val receiver: NativeAuthApiClient,
) {
    internal suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        receiver.refreshSession(snapshot)
}
