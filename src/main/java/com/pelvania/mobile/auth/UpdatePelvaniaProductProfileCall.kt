/*
 * Takes nickname, avatarUrl, bio and avatarFileToken, in that order, all unread, and returns the
 * snapshot from unsupported("updatePelvaniaProductProfile").
 */
package com.pelvania.mobile.auth

private class UpdatePelvaniaProductProfileCall {
    /**
     * All four profile fields are String, so positional callers must keep this exact order.
     */
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
        @Suppress("UNUSED_PARAMETER")
        nickname: String,
        @Suppress("UNUSED_PARAMETER")
        avatarUrl: String,
        @Suppress("UNUSED_PARAMETER")
        bio: String,
        @Suppress("UNUSED_PARAMETER")
        avatarFileToken: String,
    ): NativeAuthSessionSnapshot {
        return unsupported("updatePelvaniaProductProfile")
    }
}
