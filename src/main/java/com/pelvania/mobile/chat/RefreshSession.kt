/*
 * Wraps the API client's session refresh as a suspend function from one snapshot to another.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class RefreshSession(
    private val client: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    /**
     * Returns whatever snapshot the client gives back for the one passed in, without saving it
     * anywhere.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot = client.refreshSession(snapshot)
}
