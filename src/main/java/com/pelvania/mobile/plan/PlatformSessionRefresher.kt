/*
 * Refreshes a session by handing the snapshot to the platform auth client as a suspending call. It
 * returns the client's new snapshot without storing it.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class PlatformSessionRefresher(
    private val client: PlatformPelvaniaAuthClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot = client.refreshSession(snapshot)
}
