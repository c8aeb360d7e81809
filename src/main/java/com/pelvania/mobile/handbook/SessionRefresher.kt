/*
 * Delegates session refresh to the API client as a suspend function, taking a snapshot and
 * returning the client's new snapshot without storing it itself.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class SessionRefresher(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        apiClient.refreshSession(snapshot)
}
