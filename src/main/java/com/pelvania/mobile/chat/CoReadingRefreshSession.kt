/*
 * Exposes NativeAuthApiClient.refreshSession as a suspend function value that takes a session
 * snapshot and returns the snapshot the client gives back.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CoReadingRefreshSession(
    private val client: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        client.refreshSession(snapshot)
}
