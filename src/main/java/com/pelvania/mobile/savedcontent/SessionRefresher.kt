/*
 * Refreshes a session through the platform auth client and returns the snapshot it gives back;
 * saving that snapshot is SessionSnapshotSaver's job.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class SessionRefresher(private val client: PlatformPelvaniaAuthClient) :
    suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        client.refreshSession(snapshot)
}
