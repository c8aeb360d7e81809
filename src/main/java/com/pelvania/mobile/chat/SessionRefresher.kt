/*
 * Suspends while the auth API client refreshes the given session snapshot, then returns the
 * snapshot the client gives back.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionRefresher(
    private val receiver: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot {
        // Nothing here catches errors, so any exception from refreshSession reaches the caller
        // unchanged.
        return receiver.refreshSession(snapshot)
    }
}
