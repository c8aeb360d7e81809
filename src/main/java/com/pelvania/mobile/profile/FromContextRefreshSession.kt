/*
 * Adapts the auth client's refreshSession into a suspend function from one session snapshot to
 * another.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class FromContextRefreshSession(
    private val receiver: PlatformPelvaniaAuthClient,
) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    /**
     * The incoming snapshot is passed straight through, and the result is whatever the client
     * returns.
     */
    override suspend fun invoke(p1: NativeAuthSessionSnapshot) = receiver.refreshSession(p1)
}
