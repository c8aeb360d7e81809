/*
 * Asks the API client to refresh the given session and returns the snapshot it hands back. Callers
 * should continue with that snapshot.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RefreshSessionRef(
    private val apiClient: NativeAuthApiClient,
) {
    suspend operator fun invoke(
        session: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot {
        return apiClient.refreshSession(session)
    }
}
