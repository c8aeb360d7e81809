/*
 * Represents a password reset result as either a Session with a snapshot or RequiresLogin, a
 * singleton that carries no data.
 */
package com.pelvania.mobile.auth

sealed interface NativePasswordResetResult {
    data object RequiresLogin : NativePasswordResetResult

    data class Session(val session: NativeAuthSessionSnapshot) : NativePasswordResetResult
}
