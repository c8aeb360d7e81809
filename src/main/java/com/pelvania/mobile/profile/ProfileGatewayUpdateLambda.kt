/*
 * Makes a profile update callable like a function, forwarding the display name, profile JSON,
 * avatar URL and avatar hash to the repository and returning the resulting snapshot.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ProfileGatewayUpdateLambda(
    private val repository: PelvaniaProductProfileRepository,
) {
    /**
     * Arguments are passed to update by position, so this order must match the order of its
     * parameters.
     */
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        displayName: String?,
        profileJson: String?,
        avatarUrl: String?,
        avatarHash: String?,
    ): NativeAuthSessionSnapshot {
        // The remaining update options keep their defaults.
        return repository.update(
            snapshot,
            displayName,
            profileJson,
            avatarUrl,
            avatarHash,
        )
    }
}
