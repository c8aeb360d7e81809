/*
 * Suspend function value that passes a session snapshot to the platform auth client's refresh call
 * and returns whatever snapshot that call gives back.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class RefreshSession(
    private val receiver: PlatformPelvaniaAuthClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot =
        receiver.refreshSession(snapshot)
}
