/*
 * Suspend function value that forwards a session snapshot to the platform auth client's account
 * deletion request and returns no result.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient

internal class RequestAccountDeletion(
    private val receiver: PlatformPelvaniaAuthClient,
) : suspend (NativeAuthSessionSnapshot) -> Unit {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot) =
        receiver.requestAccountDeletion(snapshot)
}
