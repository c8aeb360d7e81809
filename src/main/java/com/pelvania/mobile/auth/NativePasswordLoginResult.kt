/*
 * Represents a password login result as either a Session holding a snapshot or a RequiresMfa
 * holding a NativeOtpChallenge.
 */
package com.pelvania.mobile.auth

sealed interface NativePasswordLoginResult {
    data class Session(val session: NativeAuthSessionSnapshot) : NativePasswordLoginResult

    data class RequiresMfa(val challenge: NativeOtpChallenge) : NativePasswordLoginResult
}
