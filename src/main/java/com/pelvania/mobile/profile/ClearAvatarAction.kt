/*
 * Removes the account's avatar through the profile gateway, which receives the session snapshot
 * and returns the updated profile.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ClearAvatarAction(
    private val profileGateway: PelvaniaProfileGateway,
) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAccountProfile {
        return profileGateway.clearAvatar(snapshot)
    }
}
