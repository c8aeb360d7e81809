/*
 * Suspend function value that loads an account profile for a session snapshot by delegating
 * straight to the profile gateway.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class LoadAccountProfile(
    private val receiver: PelvaniaProfileGateway,
) : suspend (NativeAuthSessionSnapshot) -> NativeAccountProfile {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAccountProfile =
        receiver.load(snapshot)
}
