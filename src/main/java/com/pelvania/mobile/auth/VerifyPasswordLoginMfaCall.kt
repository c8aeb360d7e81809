/*
 * Email, mfaToken, code and snapshot are all ignored, and unsupported("verifyPasswordLoginMfa")
 * alone supplies the returned snapshot.
 */
package com.pelvania.mobile.auth

private class VerifyPasswordLoginMfaCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        email: String,
        @Suppress("UNUSED_PARAMETER")
        mfaToken: String,
        @Suppress("UNUSED_PARAMETER")
        code: String,
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAuthSessionSnapshot {
        return unsupported("verifyPasswordLoginMfa")
    }
}
