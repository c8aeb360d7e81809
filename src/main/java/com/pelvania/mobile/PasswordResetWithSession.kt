/*
 * Resets the password through the auth view model, using the given session snapshot. On success it
 * clears the native session and returns the reset result. On any Exception it records pending
 * profile hydration and rethrows.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativePasswordResetResult

internal suspend fun MainActivity.resetPasswordWithSession(
    identifier: String,
    verificationCode: String,
    newPassword: String,
    confirmPassword: String,
    snapshot: NativeAuthSessionSnapshot
): NativePasswordResetResult {
    return try {
        // If the reset throws, the also block is skipped, so the session is cleared only after a
        // successful reset.
        authSessionViewModel
            .resetPasswordResult(identifier, verificationCode, newPassword, confirmPassword, snapshot)
            .also {
                // A reset password invalidates the current session, so the user has to sign in again.
                clearNativeAuthSession("密码已重置，请使用验证码重新登录。", "password_reset_requires_login")
            }
    } catch (err: Exception) {
        // The pending hydration is flagged before rethrowing, so the caller still receives the
        // original failure.
        markPendingProfileHydrationAfterAuthFailure(err)
        throw err
    }
}
