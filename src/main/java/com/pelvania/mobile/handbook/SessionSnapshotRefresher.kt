/*
 * Wraps the API client's refreshSession as a suspend function; the refreshed snapshot goes back to
 * the caller, which must persist it if needed.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionSnapshotRefresher(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        apiClient.refreshSession(snapshot)
}
