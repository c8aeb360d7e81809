package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ProfileGatewayDisplayNameUpdate(
    private val repository: PelvaniaProductProfileRepository,
) {
    /**
     * Resends the snapshot's own display name, so setting clearAvatar leaves the name unchanged.
     */
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot {
        // Resends the current display name with the third value explicitly null and the first flag set.
        return repository.update(
            snapshot,
            snapshot.displayName,
            null,
            clearAvatar = true,
        )
    }
}
