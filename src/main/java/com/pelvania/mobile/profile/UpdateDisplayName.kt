/*
 * Suspend function value that sends a session snapshot and the new display name to the profile
 * gateway, returning the profile the gateway yields.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class UpdateDisplayName(
    private val receiver: PelvaniaProfileGateway,
) : suspend (NativeAuthSessionSnapshot, String) -> NativeAccountProfile {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot, displayName: String): NativeAccountProfile =
        receiver.updateDisplayName(snapshot, displayName)
}
