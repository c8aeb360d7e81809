/*
 * Takes a target, a reset token, new and confirm passwords and a snapshot, reads none of them, and
 * returns whatever unsupported("resetPassword") yields.
 */
package com.pelvania.mobile.auth

private class ResetPasswordCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        target: String,
        @Suppress("UNUSED_PARAMETER")
        resetToken: String,
        @Suppress("UNUSED_PARAMETER")
        newPassword: String,
        @Suppress("UNUSED_PARAMETER")
        confirmPassword: String,
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot {
        return unsupported("resetPassword")
    }
}
