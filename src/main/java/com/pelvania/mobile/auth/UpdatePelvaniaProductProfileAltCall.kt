package com.pelvania.mobile.auth

private class UpdatePelvaniaProductProfileAltCall {
    /**
     * This uses the same operation name as UpdatePelvaniaProductProfileCall, but bio comes before
     * avatarUrl.
     */
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
        @Suppress("UNUSED_PARAMETER")
        nickname: String,
        @Suppress("UNUSED_PARAMETER")
        bio: String,
        @Suppress("UNUSED_PARAMETER")
        avatarUrl: String,
        @Suppress("UNUSED_PARAMETER")
        avatarInput: String,
    ): NativeAuthSessionSnapshot {
        return unsupported("updatePelvaniaProductProfile")
    }
}
